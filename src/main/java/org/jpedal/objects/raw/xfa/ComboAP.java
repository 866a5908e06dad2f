/*
 * Paints a combo box background onto an image. A non-null matte border array takes priority: the
 * image is filled with the shared colour, and a 1-pixel black line is drawn for each non-zero
 * entry, with indices 0 to 3 being top, right, bottom and left. Otherwise border style 0 draws a
 * bevelled frame, and any other style leaves the image untouched.
 */
package org.jpedal.objects.raw.xfa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.objects.raw.FormAppearanceObject;

public class ComboAP {

    /**
     * Fixed when the class loads, from a static flag of XFAFormStream.
     */
    private static Color acrobatColor=com.fenrevia.pdf.acroforms.xfa.XFAFormStream.acrobatProMode ? new Color(215, 215, 219) : new Color(0xff,0xff,0xff);

    /**
     * draw field
     */
    public static void draw(BufferedImage image, FormAppearanceObject appearanceObject) {

        int[] matteBorderDetails = appearanceObject.getMatteBorderDetails();

        if (matteBorderDetails != null) {
            drawMattedComboBox(image, matteBorderDetails);
        } else {
            switch (appearanceObject.getBorderStroke()) {
                case 0:
                    drawComboBox(image);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * combo box styles
     */
    private static void drawMattedComboBox(BufferedImage image, int[] matteBorderDetails) {
        int h = image.getHeight();
        int w = image.getWidth();

        Graphics2D g2 = image.createGraphics();

        g2.setColor(acrobatColor);

        g2.fill(new Rectangle2D.Double(0, 0, w, h));


            g2.setColor(Color.BLACK);

            // Entries past index 3 match no case and are ignored; an empty array leaves only the
            // fill.
            for (int i = 0; i < matteBorderDetails.length; i++) {
                if (matteBorderDetails[i] != 0) {
                    switch (i) {
                        case 0:
                            g2.drawLine(0, 0, w, 0);
                            break;

                        case 1:
                            // The last column and row sit at w-1 and h-1, so these lines stay
                            // inside the image.
                            g2.drawLine(w - 1, 0, w - 1, h);
                            break;
                        case 2:
                            //bottom must go backwards
                            g2.drawLine(w, h - 1, 0, h - 1);
                            break;
                        case 3:
                            g2.drawLine(0, h, 0, 0);
                            break;
                    }
                }
            }

    }

    /**
     * combo box styles
     */
    private static void drawComboBox(BufferedImage image) {

        int h = image.getHeight();
        int w = image.getWidth();

        Graphics2D g2 = image.createGraphics();

        final Color mediumGrey =new Color(128,128,128);
        final Color lightGrey = new Color(212, 208, 200);

        g2.setColor(Color.BLACK);
        // Layers are black, then medium grey inset by 2, then light grey from 4 reaching w-2, then
        // the fill from 4 reaching w-4. For w=100 that leaves grey at x 2 to 3 and light grey at x
        // 96 to 97.
        g2.fill(new Rectangle2D.Double(0, 0, w, h));

        g2.setColor(mediumGrey);
        g2.fill(new Rectangle2D.Double(2, 2, w-4, h-4));

        g2.setColor(lightGrey);
        g2.fill(new Rectangle2D.Double(4, 4, w-6, h-6));

        g2.setColor(acrobatColor);
        g2.fill(new Rectangle2D.Double(4, 4, w - 8, h - 8));



    }

}
