/*
 * Wraps one decoder per instance. openPDFFile must run before getPageCount, and closePDFfile ends
 * the use of the file. The file name is fixed at construction, so each instance serves one file.
 */
package org.jpedal.examples;

import org.jpedal.PdfDecoderInt;
import org.jpedal.PdfDecoderServer;
import org.jpedal.exception.PdfException;

/**
 * Opens a PDF file through the decoder to answer questions about it, such as its page count.
 */
public class PdfUtilities {

    private final String fileName;

    private final PdfDecoderInt decoder = new PdfDecoderServer(true);

    /**
     * @param fileName path of the PDF file to open
     */
    public PdfUtilities(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * Opens the file.
     *
     * @throws PdfException if the file cannot be read, or needs a password to be read
     */
    public void openPDFFile() throws PdfException {
        decoder.openPdfFile(fileName);
        // A file can open and still not be readable when it needs a password. That case becomes a
        // PdfException, so callers have one failure path to handle.
        if (!decoder.isFileViewable()) {
            throw new PdfException("Unable to open " + fileName + " without a password");
        }
    }

    /**
     * @return the number of pages of the open file (0 when no file is open)
     */
    public int getPageCount() {
        return decoder.getPageCount();
    }

    /**
     * Closes the file and releases what the decoder holds for it.
     */
    public void closePDFfile() {
        decoder.closePdfFile();
    }
}
