/*
 * Stand-in for the PDF engine's colour-space constants (org.jpedal.color.ColorSpaces): only the
 * rendering hints used when images are transformed.
 */
package org.jpedal.color;

import java.awt.RenderingHints;

public final class ColorSpaces {

    /** bilinear, quality-first hints for image transforms */
    public static final RenderingHints hints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    static {
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    }

    private ColorSpaces() {
    }
}
