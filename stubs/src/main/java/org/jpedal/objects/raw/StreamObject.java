/*
 * Stand-in for the PDF engine's stream object (org.jpedal.objects.raw.StreamObject): a PDF stream named by
 * its reference, empty until PdfObjectReader.readObject fills it from the file.
 */
package org.jpedal.objects.raw;

import org.apache.pdfbox.cos.COSStream;

public class StreamObject extends PdfObject {

    /** an empty stream with the reference ref ("num gen R") */
    public StreamObject(final String ref) {
        super(new COSStream(), parseRef(ref));
    }
}
