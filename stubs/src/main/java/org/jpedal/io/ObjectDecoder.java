/*
 * Stand-in for the PDF engine's object decoder (org.jpedal.io.ObjectDecoder): makes sure an object read
 * lazily is filled in. PDFBox resolves objects when they are read, so checkResolved has nothing left to do.
 */
package org.jpedal.io;

import org.jpedal.objects.raw.PdfObject;

public class ObjectDecoder {

    public ObjectDecoder(final PdfFileReader objectReader) {
    }

    public void checkResolved(final PdfObject pdfObject) {
    }
}
