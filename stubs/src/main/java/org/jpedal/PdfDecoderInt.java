/*
 * Stand-in for the PDF engine's decoder interface (org.jpedal.PdfDecoderInt): the calls the converter
 * makes on the decoder. PdfDecoderServer implements it over PDFBox.
 */
package org.jpedal;

import java.io.InputStream;

import org.jpedal.exception.PdfException;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.Javascript;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.AcroRenderer;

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

    void setEncryptTempFiles();

    /** type: 3 form factory, 5 action handler, 20 display (DynamicVectorRenderer), 31 ErrorTracker */
    void addExternalHandler(Object handler, int type);

    AcroRenderer getFormRenderer();

    Javascript getJavaScript();

    PdfObjectReader getIO();

    /** the catalog's /ViewerPreferences as Map<String, String> (name -> value, names without slash); empty when none */
    Object getViewerPreferences();

    /** the outline as XML, see PdfDecoderServer.getOutlineAsXML */
    org.w3c.dom.Document getOutlineAsXML();

    /** the document information as Map<String, String> (Title, Author, ...; only entries present) */
    Object getFileInformationData();

    void decodePage(int page) throws PdfException;

    /** key 2: all images of the last decoded page were decoded */
    boolean getPageDecodeStatus(int key);

    void flushObjectValues(boolean reset);

    boolean isForm();

    ObjectStore getObjectStore();
}
