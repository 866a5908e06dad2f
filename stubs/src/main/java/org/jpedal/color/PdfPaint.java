/*
 * Stand-in for the PDF engine's paint type (org.jpedal.color.PdfPaint): a fill or stroke paint. It wraps a
 * java.awt.Paint; getRGB() gives the colour as ARGB (the first colour of a gradient).
 */
package org.jpedal.color;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;

public class PdfPaint {

    private final Paint paint;

    public PdfPaint(final Paint paint) {
        this.paint = paint;
    }

    public Paint getPaint() {
        return paint;
    }

    public int getRGB() {
        if (paint instanceof Color) {
            return ((Color) paint).getRGB();
        } else if (paint instanceof GradientPaint) {
            return ((GradientPaint) paint).getColor1().getRGB();
        } else if (paint instanceof MultipleGradientPaint) {
            return ((MultipleGradientPaint) paint).getColors()[0].getRGB();
        }
        return Color.BLACK.getRGB();
    }
}
