/*
 * Turns a GraphicsState into the fill, stroke and blend values of an SVG shape's class, as
 * strings. from() reads the fill type first: fill values are set only when filling, and stroke
 * values are worked out only when stroking. The other values keep fixed defaults, so two unstroked
 * styles compare equal whatever their stroke state holds. The fields are final, and equals() and
 * hashCode() cover all eleven values.
 */
package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.util.Locale;
import java.util.Objects;

import org.jpedal.objects.GraphicsState;

/**
 * The paint of an SVG shape as the CSS values its class is written with. Values equal to the SVG
 * default are given as SVGBuilder expects them: fill "#000000" (or "none"), a null fill opacity
 * when it is 1, a null stroke colour when the shape is not stroked, a null dash array for a solid
 * line and a null blend mode for normal blending.
 */
public final class ShapeStyle {

    private final String fillColor;
    private final String fillOpacity;
    private final String strokeColor;
    private final String strokeWidth;
    private final String strokeDashArray;
    private final String strokeDashPhase;
    private final String strokeLineCap;
    private final String strokeLineJoin;
    private final String strokeMiterLimit;
    private final String strokeOpacity;
    private final String blendMode;

    private ShapeStyle(final String fillColor, final String fillOpacity, final String strokeColor, final String strokeWidth,
                       final String strokeDashArray, final String strokeDashPhase, final String strokeLineCap, final String strokeLineJoin,
                       final String strokeMiterLimit, final String strokeOpacity, final String blendMode) {
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.strokeDashArray = strokeDashArray;
        this.strokeDashPhase = strokeDashPhase;
        this.strokeLineCap = strokeLineCap;
        this.strokeLineJoin = strokeLineJoin;
        this.strokeMiterLimit = strokeMiterLimit;
        this.strokeOpacity = strokeOpacity;
        this.blendMode = blendMode;
    }

    /**
     * @param gs      state of the shape: fill type, colours, alphas, stroke and blend mode
     * @param scaling page scaling, applied to stroke widths and dashes
     */
    public static ShapeStyle from(final GraphicsState gs, final float scaling) {
        final int fillType = gs.getFillType();
        // FILLSTROKE counts as both; any other fill type gives neither, leaving fill "none" and
        // the stroke defaults.
        final boolean isFilled = fillType == GraphicsState.FILL || fillType == GraphicsState.FILLSTROKE;
        final boolean isStroked = fillType == GraphicsState.STROKE || fillType == GraphicsState.FILLSTROKE;

        final String fillColor = isFilled ? toHex(gs.getNonstrokeColor().getRGB()) : "none";
        // The opacity is compared after rounding, so a fill opacity whose rounded text is "1" is
        // given as null.
        final String fillOpacity = isFilled ? nullIfOne(OutputUtils.round2DP(gs.getAlpha(GraphicsState.FILL))) : null;

        String strokeColor = null;
        String strokeWidth = "1";
        String dashArray = null;
        String dashPhase = "0";
        String lineCap = "butt";
        String lineJoin = "miter";
        String miterLimit = "4";
        String strokeOpacity = "1";

        if (isStroked) {
            // A stroke that is not a BasicStroke is replaced by a plain one of the line width,
            // which has no dashes and the default cap, join and miter limit.
            final BasicStroke stroke = gs.getStroke() instanceof BasicStroke ? (BasicStroke) gs.getStroke() : new BasicStroke(gs.getLineWidth());
            final float lineWidth = gs.getLineWidth();
            // the factor the CTM scales lengths by, taken from the line width when there is one
            final float ctmScale = lineWidth != 0 ? gs.getCTMAdjustedLineWidth() / lineWidth
                    : (float) Math.sqrt(Math.abs(gs.CTM[0][0] * gs.CTM[1][1] - gs.CTM[0][1] * gs.CTM[1][0]));
            // Example: a line width of 2 that the CTM makes 4, with scaling 1.5, gives width 6;
            // ctmScale is 4 / 2 = 2, so a dash of 3 becomes 3 × 2 × 1.5 = 9.
            final float width = gs.getCTMAdjustedLineWidth() * scaling;
            // a width of 0 is the thinnest line that can be drawn
            strokeWidth = width > 0 ? OutputUtils.round3DP(width) : "1";

            final float[] dashes = stroke.getDashArray();
            if (dashes != null && dashes.length > 0) {
                final StringBuilder sb = new StringBuilder();
                for (final float dash : dashes) {
                    // Each dash length is scaled like the width and joined with commas; the phase
                    // below uses the same factor.
                    sb.append(sb.length() == 0 ? "" : ",").append(OutputUtils.round2DP(dash * ctmScale * scaling));
                }
                dashArray = sb.toString();
                dashPhase = OutputUtils.round2DP(stroke.getDashPhase() * ctmScale * scaling);
            }
            lineCap = OutputUtils.determineLineCap(stroke);
            lineJoin = OutputUtils.determineLineJoin(stroke);
            miterLimit = OutputUtils.round3DP(stroke.getMiterLimit());
            // The stroke colour is set only here, so it stays null for any shape that is not
            // stroked.
            strokeColor = toHex(gs.getStrokeColor().getRGB());
            // Unlike the fill opacity, this is kept even when it is 1.
            strokeOpacity = OutputUtils.round2DP(gs.getAlpha(GraphicsState.STROKE));
        }

        final int bm = gs.getBMValue();
        // BM_NORMAL and the other value tested here give null; any other mode is converted to its
        // name.
        final String blendMode = bm == GraphicsState.BM_NORMAL || bm == 1987215544 ? null : OutputUtils.convertBlendModeToString(bm);

        return new ShapeStyle(fillColor, fillOpacity, strokeColor, strokeWidth, dashArray, dashPhase, lineCap, lineJoin, miterLimit, strokeOpacity, blendMode);
    }

    private static String toHex(final int rgb) {
        // The mask drops the alpha byte, e.g. 0xFF336699 gives "#336699".
        return String.format(Locale.US, "#%06X", rgb & 0xFFFFFF);
    }

    private static String nullIfOne(final String value) {
        return "1".equals(value) ? null : value;
    }

    public String getFillColor() {
        return fillColor;
    }

    public String getFillOpacity() {
        return fillOpacity;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public String getStrokeWidth() {
        return strokeWidth;
    }

    public String getStrokeDashArray() {
        return strokeDashArray;
    }

    public String getStrokeDashPhase() {
        return strokeDashPhase;
    }

    public String getStrokeLineCap() {
        return strokeLineCap;
    }

    public String getStrokeLineJoin() {
        return strokeLineJoin;
    }

    public String getStrokeMiterLimit() {
        return strokeMiterLimit;
    }

    public String getStrokeOpacity() {
        return strokeOpacity;
    }

    public String getBlendMode() {
        return blendMode;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShapeStyle)) {
            return false;
        }
        final ShapeStyle s = (ShapeStyle) o;
        // Values that from() always gives a default are compared directly. The ones that may be
        // null (fill opacity, stroke colour, dash array, blend mode) go through Objects.equals.
        return fillColor.equals(s.fillColor) && Objects.equals(fillOpacity, s.fillOpacity) && Objects.equals(strokeColor, s.strokeColor)
                && strokeWidth.equals(s.strokeWidth) && Objects.equals(strokeDashArray, s.strokeDashArray) && strokeDashPhase.equals(s.strokeDashPhase)
                && strokeLineCap.equals(s.strokeLineCap) && strokeLineJoin.equals(s.strokeLineJoin) && strokeMiterLimit.equals(s.strokeMiterLimit)
                && strokeOpacity.equals(s.strokeOpacity) && Objects.equals(blendMode, s.blendMode);
    }

    @Override
    public int hashCode() {
        // Uses the same eleven values as equals(), so equal styles hash alike.
        return Objects.hash(fillColor, fillOpacity, strokeColor, strokeWidth, strokeDashArray, strokeDashPhase, strokeLineCap, strokeLineJoin,
                strokeMiterLimit, strokeOpacity, blendMode);
    }
}
