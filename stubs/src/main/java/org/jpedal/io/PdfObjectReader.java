/*
 * Stand-in for the PDF engine's object reader (org.jpedal.io.PdfObjectReader): the open document as the
 * form code reads it. PDFBox resolves objects when they are read, so checkResolved has nothing left to do.
 */
package org.jpedal.io;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.utils.LogWriter;

public class PdfObjectReader {

    private final PDDocument document;
    private final PdfFileReader objectReader;

    public PdfObjectReader(final PDDocument document) {
        this.document = document;
        this.objectReader = new PdfFileReader(document);
    }

    public PDDocument getDocument() {
        return document;
    }

    public PdfFileReader getObjectReader() {
        return objectReader;
    }

    public void checkResolved(final PdfObject pdfObject) {
    }

    /** the page labels (String[], entry i for page i + 1), or null when the document has none */
    public Object getPageLabels() {
        try {
            final PDPageLabels labels = document.getDocumentCatalog().getPageLabels();
            return labels == null ? null : labels.getLabelsByPageIndices();
        } catch (final IOException e) {
            LogWriter.writeLog(e);
            return null;
        }
    }
}
