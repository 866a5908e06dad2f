/*
 * Stand-in for the PDF engine's low-level file reader (org.jpedal.io.PdfFileReader): gives the file ID
 * from the PDF trailer.
 */
package org.jpedal.io;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfFileReader {

    private final PDDocument document;

    PdfFileReader(final PDDocument document) {
        this.document = document;
    }

    /** first entry of the trailer's /ID, or null when the file has none */
    public byte[] getID() {
        final COSArray id = document.getDocument().getDocumentID();
        if (id != null && id.size() > 0 && id.getObject(0) instanceof COSString) {
            return ((COSString) id.getObject(0)).getBytes();
        }
        return null;
    }
}
