/*
 * Stand-in for the image library's BMP decoder (com.fenrevia.image.bmp.BmpDecoder): only the member
 * IcoDecoder calls. javax.imageio decodes the BMP file.
 */
package com.fenrevia.image.bmp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class BmpDecoder {

    public BufferedImage read(final byte[] data) throws IOException {
        final BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) {
            throw new IOException("Not a valid BMP image");
        }
        return img;
    }
}
