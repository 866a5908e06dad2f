/*
 * Stand-in for the PDF engine's font dictionary object (org.jpedal.objects.raw.FontObject): a font
 * dictionary, read or built by the code, that the font factory turns into a PdfFont.
 */
package org.jpedal.objects.raw;

import org.apache.pdfbox.cos.COSDictionary;

public class FontObject extends PdfObject {

    /** an empty font dictionary with the reference ref ("num gen R") */
    public FontObject(final String ref) {
        super(new COSDictionary(), parseRef(ref));
    }
}
