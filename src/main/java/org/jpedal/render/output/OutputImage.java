/*
 * Pairs a rendered image with a transparency flag, so a writer can pick a file type without
 * scanning the pixels again.
 */
package org.jpedal.render.output;

import java.awt.image.BufferedImage;

/**
 * An image ready to be written into the output, with whether any of its visible pixels is not
 * fully opaque (such an image needs a file type with alpha).
 */
public class OutputImage {

    private final BufferedImage image;
    private final boolean hasTransparency;

    /**
     * The flag is stored as given and not checked against the image.
     */
    public OutputImage(final BufferedImage image, final boolean hasTransparency) {
        this.image = image;
        this.hasTransparency = hasTransparency;
    }

    public BufferedImage getImage() {
        return image;
    }

    public boolean hasTransparency() {
        return hasTransparency;
    }
}
