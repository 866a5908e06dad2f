/*
 * Stand-in for the PDF engine's image down-sampling setting (org.jpedal.images.SamplingFactory). The stand-in
 * decoder hands every image to the display at its full size, so the mode changes nothing.
 */
package org.jpedal.images;

public final class SamplingFactory {

    private SamplingFactory() {
    }

    public static void setDownsampleMode(final int mode) {
    }
}
