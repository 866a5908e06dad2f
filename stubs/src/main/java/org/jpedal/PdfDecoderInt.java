/*
 * Stand-in for the PDF engine's decoder interface (org.jpedal.PdfDecoderInt): the calls the converter
 * makes on the decoder. PdfDecoderServer implements it over PDFBox.
 */
package org.jpedal;

import java.io.InputStream;

import org.jpedal.exception.PdfException;
import org.jpedal.objects.PdfPageData;

public interface PdfDecoderInt {

    void openPdfFile(String path) throws PdfException;

    void openPdfFile(String path, String password) throws PdfException;

    void openPdfArray(byte[] data) throws PdfException;

    void openPdfArray(byte[] data, String password) throws PdfException;

    void openPdfFileFromInputStream(InputStream stream, boolean keepOpen) throws PdfException;

    void openPdfFileFromInputStream(InputStream stream, boolean keepOpen, String password) throws PdfException;

    boolean isEncrypted();

    boolean isFileViewable();

    boolean isPasswordSupplied();

    boolean isExtractionAllowed();

    int getPageCount();

    PdfPageData getPdfPageData();

    void closePdfFile();
}
