/*
 * Stand-in for the PDF engine's colour space (org.jpedal.color.GenericColorSpace): here the colour space of
 * a graphics state, holding the colour last set in it.
 */
package org.jpedal.color;

public class GenericColorSpace {

    private PdfPaint color;

    public void setColor(final PdfPaint color) {
        this.color = color;
    }

    /** the colour set last, or null */
    public PdfPaint getColor() {
        return color;
    }
}
