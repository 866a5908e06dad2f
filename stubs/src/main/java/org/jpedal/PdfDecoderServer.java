/*
 * Stand-in for the PDF engine's decoder (org.jpedal.PdfDecoderServer): opens a PDF with PDFBox and
 * answers the calls the converter makes. showExpiry() is a plain stand-in that checks nothing.
 */
package org.jpedal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.jpedal.exception.PdfException;
import org.jpedal.objects.PdfPageData;

public class PdfDecoderServer implements PdfDecoderInt {

    private PDDocument document;
    private boolean encrypted;
    private boolean viewable;
    private boolean passwordSupplied;
    private final PdfPageData pageData = new PdfPageData();

    public PdfDecoderServer(final boolean useServerMode) {
    }

    public static void showExpiry() {
    }

    private interface Opener {
        PDDocument open(String password) throws IOException;
    }

    private void open(final Opener opener, final String password) throws PdfException {
        closePdfFile();
        passwordSupplied = password != null && !password.isEmpty();
        try {
            document = opener.open(password == null ? "" : password);
            encrypted = document.isEncrypted();
            viewable = true;
        } catch (final InvalidPasswordException e) {
            encrypted = true;
            viewable = false;
            return;
        } catch (final IOException e) {
            throw new PdfException(e.getMessage(), e);
        }
        int page = 1;
        for (final PDPage p : document.getPages()) {
            final PDRectangle crop = p.getCropBox();
            pageData.setPage(page++, new float[]{crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(), crop.getHeight()}, p.getRotation());
        }
    }

    public PDDocument getDocument() {
        return document;
    }

    @Override
    public void openPdfFile(final String path) throws PdfException {
        openPdfFile(path, null);
    }

    @Override
    public void openPdfFile(final String path, final String password) throws PdfException {
        open(pw -> Loader.loadPDF(new File(path), pw), password);
    }

    @Override
    public void openPdfArray(final byte[] data) throws PdfException {
        openPdfArray(data, null);
    }

    @Override
    public void openPdfArray(final byte[] data, final String password) throws PdfException {
        open(pw -> Loader.loadPDF(data, pw), password);
    }

    @Override
    public void openPdfFileFromInputStream(final InputStream stream, final boolean keepOpen) throws PdfException {
        openPdfFileFromInputStream(stream, keepOpen, null);
    }

    @Override
    public void openPdfFileFromInputStream(final InputStream stream, final boolean keepOpen, final String password) throws PdfException {
        open(pw -> Loader.loadPDF(new RandomAccessReadBuffer(stream), pw), password);
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean isFileViewable() {
        return viewable;
    }

    @Override
    public boolean isPasswordSupplied() {
        return passwordSupplied;
    }

    @Override
    public boolean isExtractionAllowed() {
        return document != null && document.getCurrentAccessPermission().canExtractContent();
    }

    @Override
    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    @Override
    public PdfPageData getPdfPageData() {
        return pageData;
    }

    @Override
    public void closePdfFile() {
        if (document != null) {
            try {
                document.close();
            } catch (final IOException e) {
                org.jpedal.utils.LogWriter.writeLog(e);
            }
            document = null;
        }
    }
}
