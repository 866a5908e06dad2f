/*
 * Stand-in for the image library's PNG decoder (com.fenrevia.image.png.PngDecoder): only the member
 * IcoDecoder calls. javax.imageio decodes the PNG data.
 */
package com.fenrevia.image.png;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PngDecoder {

    public BufferedImage read(final byte[] data) throws IOException {
        final BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) {
            throw new IOException("Not a valid PNG image");
        }
        return img;
    }
}
