/*
 * Stateless; every call builds and returns a new three-byte array.
 */
package com.fenrevia.image.jpeg2000;

/** Converts colours of an enumerated colour space to RGB. */
public class EnumeratedSpace {

    /**
     * CMYK to RGB: each ink (0 none, 255 full) takes away its share of the light, black from all
     * three.
     *
     * @return red, green and blue
     */
    public byte[] getRGB(final byte c, final byte m, final byte y, final byte k) {
        // The light left after black: k 0 leaves 255 and k 128 leaves 127. Each channel is (255 -
        // ink) * white / 255 in integer arithmetic, so c 0, m 255, y 0, k 128 gives 127, 0, 127.
        final int white = 255 - (k & 0xFF);
        return new byte[]{
                (byte) ((255 - (c & 0xFF)) * white / 255),
                (byte) ((255 - (m & 0xFF)) * white / 255),
                (byte) ((255 - (y & 0xFF)) * white / 255)};
    }
}
