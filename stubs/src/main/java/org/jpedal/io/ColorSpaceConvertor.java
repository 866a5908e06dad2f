/*
 * Stand-in for the PDF engine's colour-space converter (org.jpedal.io.ColorSpaceConvertor).
 */
package org.jpedal.io;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class ColorSpaceConvertor {

    private ColorSpaceConvertor() {
    }

    /** the image as TYPE_INT_ARGB (the same object when it already is one) */
    public static BufferedImage convertToARGB(final BufferedImage image) {
        if (image == null || image.getType() == BufferedImage.TYPE_INT_ARGB) {
            return image;
        }
        final BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = argb.createGraphics();
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        return argb;
    }
}
