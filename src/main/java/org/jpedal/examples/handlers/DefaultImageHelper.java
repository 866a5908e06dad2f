/*
 * Decodes image bytes held in memory through javax.imageio, without writing a file.
 */
package org.jpedal.examples.handlers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads the images that form data carries as bytes (PNG, JPEG, GIF, BMP, TIFF...) with javax.imageio.
 */
public class DefaultImageHelper {

    private DefaultImageHelper() {
    }

    /**
     * The decoded image, or null when no reader knows the data.
     */
    public static BufferedImage read(final byte[] data) throws IOException {
        // ImageIO chooses the reader by looking at the data itself, and returns null when no
        // reader accepts it.
        return ImageIO.read(new ByteArrayInputStream(data));
    }
}
