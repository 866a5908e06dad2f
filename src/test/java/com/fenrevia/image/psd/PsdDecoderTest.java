/*
 * Writes minimal 8-bit PSD files with a helper and checks PsdDecoder on an RGB file with
 * run-length rows read from disk, CMYK and grey images from bytes, and three kinds of rejected
 * input with their exact messages.
 */
package com.fenrevia.image.psd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PsdDecoderTest {

    /**
     * An 8-bit PSD of one row per channel row: header, no colour mode data, one image resource of
     * odd length, no layers, then the channels raw (compression 0) or as PackBits literals (1).
     */
    private static byte[] psd(final int version, final int mode, final int width, final int compression,
                              final int[][] channels) throws IOException {
        // Each channel array holds every pixel row after row, so e.g. six samples at width 3 give
        // height 2.
        final int height = channels[0].length / width;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("8BPS");
        out.writeShort(version);
        out.write(new byte[6]);
        out.writeShort(channels.length);
        out.writeInt(height);
        out.writeInt(width);
        // Depth 8, then the colour mode: the tests use 1 for grey, 3 for RGB and 4 for CMYK, as
        // the PSD format numbers them.
        out.writeShort(8);
        out.writeShort(mode);
        out.writeInt(0);
        // Resource section length 14: signature 4, id 2, empty padded name 2, size 4, and the one
        // data byte 0x7F padded to 2; the layer and mask section after it is empty.
        out.writeInt(14);
        out.writeBytes("8BIM");
        out.writeShort(1005);
        out.writeShort(0);
        out.writeInt(1);
        out.writeShort(0x7F00);
        out.writeInt(0);
        out.writeShort(compression);
        if (compression == 1) {
            // With compression 1 a table of two-byte counts comes first, one per row per channel,
            // each width + 1: the PackBits header plus width literal bytes.
            for (int i = 0; i < channels.length * height; i++) {
                out.writeShort(width + 1);
            }
        }
        for (final int[] channel : channels) {
            for (int i = 0; i < channel.length; i++) {
                if (compression == 1 && i % width == 0) {
                    // A PackBits header n means n + 1 literal bytes follow, so width - 1 covers
                    // the row, e.g. 2 before three samples.
                    out.write(width - 1);
                }
                out.write(channel[i]);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void decodesRunLengthRgbFile(@TempDir final Path dir) throws Exception {
        final File file = dir.resolve("rgb.psd").toFile();
        Files.write(file.toPath(), psd(1, 3, 3, 1, new int[][]{
                {255, 0, 0, 10, 20, 30}, {0, 255, 0, 40, 50, 60}, {0, 0, 255, 70, 80, 90}}));

        final BufferedImage img = new PsdDecoder().read(file);

        assertEquals(3, img.getWidth());
        assertEquals(2, img.getHeight());
        // Each pixel packs the three channel samples at its index, e.g. pixel 3 is 10, 40, 70,
        // giving 0xFF0A2846.
        final int[] expected = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF0A2846, 0xFF143250, 0xFF1E3C5A};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], img.getRGB(i % 3, i / 3), "pixel " + i);
        }
    }

    @Test
    void decodesCmykStoredAsInvertedInk() throws Exception {
        // no ink, full cyan, full black, half magenta
        final BufferedImage img = new PsdDecoder().read(psd(1, 4, 4, 0, new int[][]{
                {255, 0, 255, 255}, {255, 255, 255, 127}, {255, 255, 255, 255}, {255, 255, 0, 255}}));

        assertEquals(4, img.getWidth());
        assertEquals(1, img.getHeight());
        // CMYK samples are stored as 255 minus the ink, so 255 everywhere is white and 0 is full
        // ink; half magenta at 127 leaves green at 0x7F.
        assertEquals(0xFFFFFFFF, img.getRGB(0, 0));
        assertEquals(0xFF00FFFF, img.getRGB(1, 0));
        assertEquals(0xFF000000, img.getRGB(2, 0));
        assertEquals(0xFFFF7FFF, img.getRGB(3, 0));
    }

    @Test
    void greyWithAnAlphaChannelKeepsTheGrey() throws Exception {
        // The second channel differs at every pixel, so band 0 matching 10, 20, 30 shows it does
        // not change the grey.
        final BufferedImage img = new PsdDecoder().read(psd(1, 1, 3, 0, new int[][]{{10, 20, 30}, {255, 0, 128}}));

        assertEquals(3, img.getWidth());
        for (int x = 0; x < 3; x++) {
            assertEquals(10 * (x + 1), img.getRaster().getSample(x, 0, 0), "pixel " + x);
        }
    }

    @Test
    void refusesWhatItCannotRead() {
        final int[][] grey = {{1, 2, 3, 4}};
        assertEquals("Not a valid PSD File", assertThrows(IOException.class,
                () -> new PsdDecoder().read("GIF89a, not a PSD at all".getBytes())).getMessage());
        assertEquals("Invalid PSD version found", assertThrows(IOException.class,
                () -> new PsdDecoder().read(psd(2, 1, 2, 0, grey))).getMessage());
        assertEquals("Unsupported PSD compression", assertThrows(IOException.class,
                () -> new PsdDecoder().read(psd(1, 1, 2, 2, grey))).getMessage());
    }
}
