/*
 * Builds ICO files in memory from images that javax.imageio encodes, one entry a PNG and one a BMP
 * reshaped into an ICO bitmap entry, and checks that IcoDecoder reads both, from bytes and from a
 * file, and refuses bad input with exact messages. Entry numbers passed to read start at 1.
 */
package com.fenrevia.image.ico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcoDecoderTest {

    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    /** 3 x 2: red top left, blue bottom right, the rest the type's default */
    private static BufferedImage picture(final int type) {
        // Pixels not set keep the type's zero value, transparent black in TYPE_INT_ARGB, which the
        // PNG alpha check relies on.
        final BufferedImage img = new BufferedImage(3, 2, type);
        img.setRGB(0, 0, RED);
        img.setRGB(2, 1, BLUE);
        return img;
    }

    private static byte[] encode(final BufferedImage img, final String format) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** a BMP file as an ICO entry: no file header, height counting the AND mask, the mask appended */
    private static byte[] dib(final byte[] bmp, final int height) {
        // Copying past the end pads with zeros: the 14-byte BMP file header is dropped and 4 bytes
        // per row are appended as the AND mask, since 3 one-bit pixels round up to one 32-bit row;
        // zero mask bits leave every pixel shown.
        final byte[] dib = Arrays.copyOfRange(bmp, 14, bmp.length + 4 * height);
        // Offset 8 of the BITMAPINFOHEADER is the height, which an ICO entry counts for both the
        // colour rows and the mask rows, e.g. 2 becomes 4.
        ByteBuffer.wrap(dib).order(ByteOrder.LITTLE_ENDIAN).putInt(8, 2 * height);
        return dib;
    }

    private static byte[] ico(final byte[]... entries) {
        int size = 6 + 16 * entries.length;
        for (final byte[] entry : entries) {
            size += entry.length;
        }
        final ByteBuffer ico = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        ico.putShort((short) 0).putShort((short) 1).putShort((short) entries.length);
        // Image data starts right after the 6-byte header and the 16-byte directory entries, e.g.
        // 6 + 16 * 2 = 38 for two entries, and each entry follows the one before.
        int offset = 6 + 16 * entries.length;
        for (final byte[] entry : entries) {
            // Directory entry: width 3, height 2, colour count and reserved bytes 0, one plane, 32
            // bits per pixel, then the data size and offset.
            ico.put((byte) 3).put((byte) 2).putShort((short) 0).putShort((short) 1).putShort((short) 32);
            ico.putInt(entry.length).putInt(offset);
            offset += entry.length;
        }
        for (final byte[] entry : entries) {
            ico.put(entry);
        }
        return ico.array();
    }

    private static byte[] twoEntryIco() throws IOException {
        return ico(encode(picture(BufferedImage.TYPE_INT_ARGB), "png"),
                dib(encode(picture(BufferedImage.TYPE_BYTE_INDEXED), "bmp"), 2));
    }

    @Test
    void decodesPngEntryAndPalettedBmpEntry(@TempDir final Path dir) throws Exception {
        final byte[] data = twoEntryIco();
        final File file = dir.resolve("two.ico").toFile();
        Files.write(file.toPath(), data);

        final BufferedImage png = new IcoDecoder().read(data, 1);
        final BufferedImage bmp = new IcoDecoder().read(file, 2);

        assertEquals(0, png.getRGB(1, 0) >>> 24, "PNG transparency kept");
        for (final BufferedImage img : new BufferedImage[]{png, bmp}) {
            assertEquals(3, img.getWidth());
            assertEquals(2, img.getHeight());
            assertEquals(RED, img.getRGB(0, 0));
            assertEquals(BLUE, img.getRGB(2, 1));
        }
    }

    @Test
    void refusesWhatItCannotRead() throws Exception {
        final byte[] data = twoEntryIco();
        final IcoDecoder decoder = new IcoDecoder();
        assertEquals("Not a valid ICO image", assertThrows(IOException.class,
                () -> decoder.read(encode(picture(BufferedImage.TYPE_INT_RGB), "png"), 1)).getMessage());
        assertEquals("image number should start from 1",
                assertThrows(IOException.class, () -> decoder.read(data, 0)).getMessage());
        assertEquals(" Cannot decode 3th image as file contains only 2 images",
                assertThrows(IOException.class, () -> decoder.read(data, 3)).getMessage());
        // Dropping one byte leaves the last entry's declared data running past the end of the
        // data.
        assertEquals("Image data lies outside the ICO data", assertThrows(IOException.class,
                () -> decoder.read(Arrays.copyOf(data, data.length - 1), 2)).getMessage());
    }
}
