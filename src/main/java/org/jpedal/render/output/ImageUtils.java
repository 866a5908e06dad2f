/*
 * Static pixel helpers that return new ARGB images for placing page images: a mirror across the
 * anti-diagonal and a turn by a quarter, half or three-quarter turn. The source image is never
 * modified.
 */
package org.jpedal.render.output;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Image turns the output needs.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Mirrors an image in its anti-diagonal: pixel (x, y) of the result is pixel
     * (w - 1 - y, h - 1 - x) of the source, so a w x h image becomes h x w. This is how an image
     * drawn with a matrix of [0 w h 0] appears on the page.
     */
    public static BufferedImage invertImage(final BufferedImage image) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        // Width and height swap, and the result is always ARGB whatever the source type.
        final BufferedImage result = new BufferedImage(h, w, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < h; x++) {
                // Example: a 3x2 source (w 3, h 2) gives a 2x3 result, and result pixel (0,0)
                // takes source pixel (2,1), the bottom-right corner.
                result.setRGB(x, y, image.getRGB(w - 1 - y, h - 1 - x));
            }
        }
        return result;
    }

    /**
     * @param degrees clockwise turn: 90, 180 or 270 (any other value returns the image)
     */
    public static BufferedImage rotateImage(final BufferedImage image, final int degrees) {
        // Normalizes any int, negatives included: -90 gives 270 and 450 gives 90.
        final int turn = ((degrees % 360) + 360) % 360;
        if (turn != 90 && turn != 180 && turn != 270) {
            return image;
        }
        final int w = image.getWidth();
        final int h = image.getHeight();
        // Only a half turn keeps the source's width and height.
        final boolean swap = turn != 180;
        final BufferedImage result = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_ARGB);
        final AffineTransform at = new AffineTransform();
        // The transform is applied right to left: move the source centre to the origin, turn, then
        // move to the result's centre, so the turned image fills the result exactly.
        at.translate(result.getWidth() / 2.0, result.getHeight() / 2.0);
        at.rotate(Math.toRadians(turn));
        at.translate(-w / 2.0, -h / 2.0);
        final Graphics2D g2 = result.createGraphics();
        g2.drawImage(image, at, null);
        g2.dispose();
        return result;
    }
}
