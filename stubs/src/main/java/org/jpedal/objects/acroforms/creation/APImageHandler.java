/*
 * Stand-in for the PDF engine's appearance-image walker (org.jpedal.objects.acroforms.creation.APImageHandler):
 * setAPImages goes through a widget's appearance dictionary (AP) and hands each appearance stream to the hook
 * of its kind, which a subclass implements to draw and write it: the normal ones (N: a single stream as "Off",
 * or the Off and on states, the current state last) to setUpImage, the down ones (D) to setDownImage (a single
 * stream to setDownImageForNoOff), the rollover ones (R) to setRolloverImage. Without a normal appearance a
 * note or file attachment gets its default icon (setUpImageToFallbackAppearance); without a down appearance
 * setNoDownIcon is called. completeAPImages ends the walk with the names the hooks returned.
 */
package org.jpedal.objects.acroforms.creation;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;

public abstract class APImageHandler {

    private static final int AP = 4384, N = 30, D = 20, R = 34, AS = 4387, SUBTYPE = 1147962727;
    private static final int TEXT = 607471684, FILE_ATTACHMENT = -1113876231;

    /** set when an appearance stream was used for the widget */
    protected boolean appearancesUsed;

    protected PdfObjectReader currentPdfFile;

    public void setAPImages(final FormObject form, final int textPosition) {
        final int subtype = form.getNameAsConstant(SUBTYPE);
        final PdfObject ap = form.getDictionary(AP);
        final String current = form.getName(AS);

        String off = null, on = null, downOff = null, downOn = null, rollOff = null, rollOn = null;

        // normal appearances: the state shown now goes last, so its image is the one that stays
        final PdfObject[] normal = getStates(ap, N);
        if (normal != null) {
            appearancesUsed = true;
            final boolean onIsCurrent = current != null && !"Off".equals(current);
            if (onIsCurrent && normal[0] != null) {
                off = setUpImage(form, normal[0], textPosition, subtype, "Off");
            }
            if (normal[1] != null) {
                on = setUpImage(form, normal[1], textPosition, subtype, "On");
            }
            if (!onIsCurrent && normal[0] != null) {
                off = setUpImage(form, normal[0], textPosition, subtype, "Off");
            }
        } else if (subtype == TEXT || subtype == FILE_ATTACHMENT) {
            off = setUpImageToFallbackAppearance(form, textPosition);
        }

        final PdfObject[] down = getStates(ap, D);
        if (down == null) {
            setNoDownIcon();
        } else if (down[2] != null) {
            downOff = setDownImageForNoOff(form, subtype, down[2], 0);
        } else {
            if (down[0] != null) {
                downOff = setDownImage(form, subtype, down[0], 0, "DownOff");
            }
            if (down[1] != null) {
                downOn = setDownImage(form, subtype, down[1], 0, "DownOn");
            }
        }

        final PdfObject[] rollover = getStates(ap, R);
        if (rollover != null) {
            if (rollover[0] != null) {
                rollOff = setRolloverImage(form, subtype, rollover[0], "RollOff");
            }
            if (rollover[1] != null) {
                rollOn = setRolloverImage(form, subtype, rollover[1], "RollOn");
            }
        }

        completeAPImages(form, off, on, downOff, downOn, rollOff, rollOn);
    }

    /**
     * @return null when the appearance is missing, else {Off stream, on-state stream, the single stream};
     *         a single stream stands in the first and third place
     */
    private static PdfObject[] getStates(final PdfObject ap, final int key) {
        final PdfObject entry = ap.getDictionary(key);
        if (entry == null) {
            return null;
        }
        if (entry.getCOSObject() instanceof COSStream) {
            return new PdfObject[]{entry, null, entry};
        }
        PdfObject off = null, on = null;
        for (final COSName state : entry.getCOSObject().keySet()) {
            final PdfObject stream = entry.getDictionary(PdfDictionary.getIntKey(state.getName()));
            if (stream != null && stream.getCOSObject() instanceof COSStream) {
                if ("Off".equals(state.getName())) {
                    off = stream;
                } else if (on == null) {
                    on = stream;
                }
            }
        }
        return off == null && on == null ? null : new PdfObject[]{off, on, null};
    }

    /** a rollover appearance (key RollOff or RollOn); returns the name it was written under */
    public abstract String setRolloverImage(FormObject form, int subtype, PdfObject dic, String key);

    /** the default icon of a widget without a normal appearance; returns the name it was written under */
    public abstract String setUpImageToFallbackAppearance(FormObject form, int textPosition);

    /** the widget has no down appearance */
    public abstract void setNoDownIcon();

    /** called last with the names the hooks returned (null for a state without an appearance) */
    public abstract void completeAPImages(FormObject form, String offName, String onName, String downOffName, String downOnName,
                                          String rollOffName, String rollOnName);

    /** a down appearance (key DownOff or DownOn); downStyle 0 */
    protected abstract String setDownImage(FormObject form, int subtype, PdfObject dic, int downStyle, String key);

    /** the one down appearance of a widget whose down appearance has no states */
    public abstract String setDownImageForNoOff(FormObject form, int subtype, PdfObject dic, int downStyle);

    /** a normal appearance (onOffState Off or On) */
    public abstract String setUpImage(FormObject form, PdfObject dic, int textPosition, int subtype, String onOffState);
}
