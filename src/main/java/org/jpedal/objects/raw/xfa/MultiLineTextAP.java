/*
 * Paints a multi-line text field background for border style 6 only; other styles leave the image
 * untouched. The frame is layered black, medium grey and light grey like the combo box frame, with
 * a fixed pale blue fill. Two small light grey triangles blend the top-right and bottom-left
 * corners.
 */
package org.jpedal.objects.raw.xfa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.objects.raw.FormAppearanceObject;

public class MultiLineTextAP {

    /**
     * draw field
     */
    public static void draw(BufferedImage image, FormAppearanceObject appearanceObject) {

        //border style of the field
        switch (appearanceObject.getBorderStroke()) {
            case 6:
                drawMultiLineField(image);
                break;
            default:
                break;
        }

    }

    /**
     * multi-line field style
     */
    private static void drawMultiLineField(BufferedImage image) {

        int h = image.getHeight();
        int w = image.getWidth();

        Graphics2D g2 = image.createGraphics();

        final Color mediumGrey =new Color(128,128,128);
        final Color lightGrey = new Color(212, 208, 200);
        final Color fieldFillColor = new Color(222,229,255);

        g2.setColor(Color.BLACK);
        g2.fill(new Rectangle2D.Double(0, 0, w, h));

        g2.setColor(mediumGrey);
        g2.fill(new Rectangle2D.Double(2, 2, w-4, h-4));

        g2.setColor(lightGrey);
        g2.fill(new Rectangle2D.Double(4, 4, w-6, h-6));

        g2.setColor(fieldFillColor);
        g2.fill(new Rectangle2D.Double(4, 4, w - 8, h - 8));

        //ADJ TRIANGLE BORDER
        g2.setColor(lightGrey);
        // Covers (w-4,4), (w-2,2), (w-2,4), where the grey and light grey bands meet at the top
        // right.
        int[] xPoints2 = {w - 4, w - 2, w - 2};
        int[] yPoints2 = {4, 2, 4};
        Polygon polygon2 = new Polygon(xPoints2, yPoints2, 3);
        g2.fillPolygon(polygon2);

        //BTM BORDER
        g2.setColor(lightGrey);
        int[] xPoints5 = {2,4, 4};
        int[] yPoints5 = {h-2, h-2, h-4};
        Polygon polygon5 = new Polygon(xPoints5, yPoints5, 3);
        g2.fillPolygon(polygon5);

    }


}
