/*
 * Builds the image of one XFA field. It sizes an ARGB image from the appearance object and the
 * scale, then hands that image to the painter chosen by the subtype, which draws into it directly.
 * The image is returned whichever painter ran.
 */
package org.jpedal.objects.raw.xfa;

import java.awt.image.BufferedImage;

import org.jpedal.objects.raw.FormAppearanceObject;

/**
 * Turns the appearance state of an XFA field (built by the XFA layer's setupAppearances) into an image:
 * the painter of the field's kind draws its background and border into an image of the field's size.
 */
public class XFAFormStream {

    /**
     * The image is the appearance's width and height times scale, transparent where the painter draws
     * nothing. Combo boxes (subtype 2) go to ComboAP, radio buttons and check boxes (8, 9) to
     * CheckBoxAP (with the rollover border on the down states), the text-entry fields (numeric or date 3,
     * text 5, password 6) to MultiLineTextAP; other kinds get no background.
     */
    public static BufferedImage decodeApperanceObject(final FormAppearanceObject appearanceObject, final float scale) {

        // BufferedImage refuses a zero width or height, so each size is at least 1. A width of 0.4
        // at scale 2 truncates to 0 and becomes 1.
        final int w = Math.max(1, (int) (appearanceObject.getWidth() * scale));
        final int h = Math.max(1, (int) (appearanceObject.getHeight() * scale));
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        switch (appearanceObject.getSubtype()) {
            case 2:
                ComboAP.draw(image, appearanceObject);
                break;
            case 8:
            case 9:
                CheckBoxAP.draw(image, appearanceObject);
                if (appearanceObject.isRollover()) {
                    // Runs after the base drawing, so the rollover border lies on top of it.
                    CheckBoxAP.drawRollover(image, appearanceObject);
                }
                break;
            case 3:
            case 5:
            case 6:
                MultiLineTextAP.draw(image, appearanceObject);
                break;
            default:
                break;
        }

        return image;
    }
}
