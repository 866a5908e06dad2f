/*
 * Stand-in for the PDF engine's plain colour (org.jpedal.color.PdfColor).
 */
package org.jpedal.color;

import java.awt.Color;

public class PdfColor extends PdfPaint {

    public PdfColor(final int r, final int g, final int b) {
        super(new Color(r, g, b));
    }

    public PdfColor(final Color color) {
        super(color);
    }

    public int getRed() {
        return ((Color) getPaint()).getRed();
    }

    public int getGreen() {
        return ((Color) getPaint()).getGreen();
    }

    public int getBlue() {
        return ((Color) getPaint()).getBlue();
    }
}
