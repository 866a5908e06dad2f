/*
 * Stand-in for the PDF engine's form object (org.jpedal.objects.raw.FormObject): one annotation or form
 * widget of a page, as the engine hands it to the form factory. Its appearance (AP) and appearance
 * characteristics (MK) dictionaries are never null: an empty one stands in for a missing one.
 */
package org.jpedal.objects.raw;

import java.awt.Rectangle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class FormObject extends PdfObject {

    private static final int AP = 4384, MK = 7451;
    private static final Pattern FONT_SIZE = Pattern.compile("([0-9.]+)\\s+Tf");

    private final int pageNumber;
    private boolean addedToHTML;

    public FormObject(final COSDictionary dictionary, final COSObjectKey ref, final int pageNumber) {
        super(dictionary, ref);
        this.pageNumber = pageNumber;
    }

    @Override
    public PdfObject getDictionary(final int key) {
        final PdfObject value = super.getDictionary(key);
        if (value == null && (key == AP || key == MK)) {
            return new PdfObject(new COSDictionary(), null);
        }
        return value;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setAddedToHTML(final boolean added) {
        addedToHTML = added;
    }

    /** the Rect entry in PDF units, corners in any order */
    public Rectangle getBoundingRectangle() {
        final PDRectangle r = getRect(getCOSObject());
        final int x = Math.round(r.getLowerLeftX()), y = Math.round(r.getLowerLeftY());
        return new Rectangle(x, y, Math.round(r.getUpperRightX()) - x, Math.round(r.getUpperRightY()) - y);
    }

    private static PDRectangle getRect(final COSDictionary dic) {
        final org.apache.pdfbox.cos.COSArray rect = dic.getCOSArray(COSName.RECT);
        return rect == null ? new PDRectangle() : new PDRectangle(rect);
    }

    /** font size of the default appearance (DA, inherited from parent fields), 0 when none or auto */
    public int getTextSize() {
        for (COSDictionary d = getCOSObject(); d != null; d = d.getCOSDictionary(COSName.PARENT)) {
            final String da = d.getString(COSName.DA);
            if (da != null) {
                final Matcher m = FONT_SIZE.matcher(da);
                return m.find() ? Math.round(Float.parseFloat(m.group(1))) : 0;
            }
        }
        return 0;
    }
}
