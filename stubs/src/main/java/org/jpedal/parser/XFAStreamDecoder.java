/*
 * Stand-in for the PDF engine's content decoder for XFA forms (org.jpedal.parser.XFAStreamDecoder): a
 * content decoder bound to no page whose fonts are those of the form's default resources (AcroForm DR),
 * listed by base font name (subset prefix removed) and read into PdfFonts when first asked for.
 */
package org.jpedal.parser;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.objects.raw.PdfObject;

public class XFAStreamDecoder extends PdfStreamDecoder {

    /**
     * In this stub, currentPdfFile, renderPage and errorTracker are ignored and fonts come only
     * from the form's default resources; the engine's decoder reads objects through
     * currentPdfFile.
     */
    public XFAStreamDecoder(final PdfObjectReader currentPdfFile, final boolean renderPage, final Object errorTracker, final AcroRenderer acroRenderer) {
        super(new DocumentCache(), null);
        final PdfObject dr = (PdfObject) acroRenderer.getFormResources()[0];
        final COSDictionary fonts = dr == null ? null : dr.getCOSObject().getCOSDictionary(COSName.FONT);
        if (fonts != null) {
            for (final COSName key : fonts.keySet()) {
                final COSBase font = fonts.getDictionaryObject(key);
                if (font instanceof COSDictionary) {
                    String name = ((COSDictionary) font).getNameAsString(COSName.BASE_FONT);
                    if (name != null) {
                        name = name.length() > 7 && name.charAt(6) == '+' ? name.substring(7) : name;
                        getObjectCache().unresolvedFonts.put(name, font);
                    }
                }
            }
        }
    }
}
