/*
 * Holder of parsed header values, with package-private fields set directly. imageResources is
 * final and created empty with the object, so callers add to it rather than replace it.
 */
package com.fenrevia.image.psd;

import java.util.ArrayList;
import java.util.List;

/** What the PSD header, colour mode data and image resources say about the image. */
class Info {

    /** number of channels */
    int nComp;
    int height;
    int width;

    /** bits per channel */
    int bps;

    /** 1 grey, 2 indexed, 3 RGB, 4 CMYK */
    int colorMode;

    /** colour mode data: the palette of an indexed image */
    byte[] colorData;

    final List<ImageResource> imageResources = new ArrayList<>();
}
