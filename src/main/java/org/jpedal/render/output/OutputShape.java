/*
 * Builds compact SVG path data from a Java2D shape by running its path iterator through a fixed
 * transform to output pixels, rounding each coordinate and choosing for each command between
 * relative and absolute form. The constructor fixes the transform, precision and line width, then
 * feeds the first shape through appendShape(). Shapes appended later continue the same path from
 * the same current point. The private writers share the current point, the subpath start and a
 * record of the pending move, so a move can be replaced or removed after it was written.
 */
package org.jpedal.render.output;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * A shape as SVG path data in output coordinates. With a crop box the shape is taken from PDF user
 * space onto the page: the crop box origin is removed, y is turned to run down, the page rotation
 * is applied and the result is scaled. Without one the coordinates are only scaled (glyph
 * outlines). Each command is written in its shorter relative or absolute form; a run of moves keeps
 * only the last one, a move at the end is dropped, a curve whose control points sit on its start
 * becomes a line, and a line that does not move is dropped unless it follows a move and the line
 * width is at least 1 (it is then a dot).
 */
public abstract class OutputShape {

    protected final int cmd;
    protected int windingRule;
    protected final float scaling;

    /**
     * Built once, so every shape appended later uses the same page geometry.
     */
    private final AffineTransform toOutput;
    /**
     * 10 to the power of the decimal places, e.g. 100 for 2 places, so round() keeps two decimals.
     */
    private final double pow;
    private final float lineWidth;
    private final StringBuilder path = new StringBuilder();

    /**
     * lastX and lastY are the current point after rounding; startX and startY are the start of the
     * current subpath, where Z returns.
     */
    private double lastX, lastY, startX, startY;
    /**
     * The current point from before the pending run of moves, restored when that run is removed.
     */
    private double moveFromX, moveFromY;
    private boolean lastCmdWasMoveTo;
    /**
     * Index in path where the pending move's text begins, so setLength can cut it off.
     */
    private int moveToStart;
    /**
     * Set by any draw command written; a path of moves alone counts as empty.
     */
    private boolean hasDrawCommand;

    /**
     * @param cmd           the PDF operator that painted the shape
     * @param shape         the shape, in PDF user space when a crop box is given
     * @param scaling       page scaling
     * @param cropBox       the page's crop box in PDF user space, or null to only scale
     * @param pageRotation  page rotation in degrees clockwise
     * @param decimalPlaces decimal places the coordinates are written with
     * @param lineWidth     line width of the shape
     */
    protected OutputShape(final int cmd, final Shape shape, final float scaling, final Rectangle2D cropBox, final int pageRotation,
                          final int decimalPlaces, final float lineWidth) {
        this.cmd = cmd;
        this.scaling = scaling;
        this.lineWidth = lineWidth;
        this.pow = Math.pow(10, decimalPlaces);
        this.toOutput = cropBox == null ? AffineTransform.getScaleInstance(scaling, scaling) : getPageTransform(cropBox, pageRotation, scaling);
        // The winding rule comes from the first shape only; shapes appended later do not change
        // it.
        this.windingRule = shape.getPathIterator(null).getWindingRule();
        // Must come last, because appendShape uses toOutput and pow, which are set above.
        appendShape(shape);
    }

    /**
     * @return the transform from PDF user space to output pixels (origin top left, y down)
     */
    static AffineTransform getPageTransform(final Rectangle2D cropBox, final int pageRotation, final float scaling) {
        // The transforms act right to left: first the crop-box shift and y flip, then rotation,
        // then scaling. Example with crop box (0,0,600,800), no rotation and scaling 1: point
        // (100,700) becomes (100,100).
        final double w = cropBox.getWidth();
        final double h = cropBox.getHeight();
        final AffineTransform at = AffineTransform.getScaleInstance(scaling, scaling);
        switch (pageRotation) {
            case 90:
                // After the flip, a point (x,y) goes to (h - y, x), so the page becomes h wide and
                // w tall.
                at.concatenate(new AffineTransform(0, 1, -1, 0, h, 0));
                break;
            case 180:
                // A point goes to (w - x, h - y).
                at.concatenate(new AffineTransform(-1, 0, 0, -1, w, h));
                break;
            case 270:
                // A point goes to (y, w - x); any rotation other than 90, 180 or 270 gets no
                // rotation.
                at.concatenate(new AffineTransform(0, -1, 1, 0, 0, w));
                break;
            default:
                break;
        }
        at.concatenate(new AffineTransform(1, 0, 0, -1, -cropBox.getX(), h + cropBox.getY()));
        return at;
    }

    /**
     * Adds the outline of another shape to the path.
     */
    public void appendShape(final Shape shape) {
        final double[] coords = new double[6];
        // The iterator applies toOutput, so coordinates are in output pixels before rounding.
        for (final PathIterator it = shape.getPathIterator(toOutput); !it.isDone(); it.next()) {
            switch (it.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    moveTo(round(coords[0]), round(coords[1]));
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo(round(coords[0]), round(coords[1]));
                    break;
                case PathIterator.SEG_QUADTO:
                    // Quadratic segments are written as they come, without the degenerate-curve
                    // checks that cubic ones get.
                    write('Q', round(coords[0]), round(coords[1]), round(coords[2]), round(coords[3]));
                    break;
                case PathIterator.SEG_CUBICTO:
                    curveTo(round(coords[0]), round(coords[1]), round(coords[2]), round(coords[3]), round(coords[4]), round(coords[5]));
                    break;
                case PathIterator.SEG_CLOSE:
                    closePath();
                    break;
                default:
                    break;
            }
        }
        // A move left pending at the end draws nothing, so its text is removed and the current
        // point is restored; a later appendShape then starts from the last drawn point.
        if (lastCmdWasMoveTo) {
            path.setLength(moveToStart);
            lastX = moveFromX;
            lastY = moveFromY;
            lastCmdWasMoveTo = false;
        }
    }

    private double round(final double value) {
        // Rounds half up to pow's precision, e.g. with 2 places 12.3456 becomes 12.35.
        return Math.round(value * pow) / pow;
    }

    private void moveTo(final double x, final double y) {
        // A move straight after a move replaces it at moveToStart, while moveFromX and moveFromY
        // keep the point from before the first move of the run.
        final boolean replacing = lastCmdWasMoveTo;
        if (replacing) {
            path.setLength(moveToStart);
        } else {
            moveFromX = lastX;
            moveFromY = lastY;
        }
        moveToStart = path.length();
        // A replacing move, or the first command of the path, is written absolute, since a
        // relative form would be measured from a point that is not the true previous one.
        if (replacing || path.length() == 0) {
            path.append('M').append(format(new double[]{x, y}));
        } else {
            appendShorter('M', new double[]{x, y});
        }
        // The move becomes both the current point and the subpath start for a later Z.
        lastX = startX = x;
        lastY = startY = y;
        lastCmdWasMoveTo = true;
    }

    private void lineTo(final double x, final double y) {
        // A zero-length line is kept only straight after a move with width at least 1, where it
        // draws a dot. Example: M10,10 then L10,10 stays with width 2 and is dropped with width
        // 0.5.
        if ((lastCmdWasMoveTo && lineWidth >= 1) || x != lastX || y != lastY) {
            write('L', x, y);
        }
    }

    private void curveTo(final double x1, final double y1, final double x2, final double y2, final double x3, final double y3) {
        // When both control points sit on the current point, the curve is a straight line to its
        // end; if the end is there too, nothing is written.
        if (x1 == lastX && y1 == lastY && x2 == lastX && y2 == lastY) {
            if (x3 != lastX || y3 != lastY) {
                write('L', x3, y3);
            }
        } else {
            write('C', x1, y1, x2, y2, x3, y3);
        }
    }

    private void closePath() {
        // Z straight after a move is skipped: there is nothing to close, and the move stays
        // pending.
        if (!lastCmdWasMoveTo) {
            path.append('Z');
            // The next relative command is measured from the subpath start.
            lastX = startX;
            lastY = startY;
        }
    }

    private void write(final char command, final double... coords) {
        appendShorter(command, coords);
        // The last pair is the end point, so control points never become the current point.
        lastX = coords[coords.length - 2];
        lastY = coords[coords.length - 1];
        lastCmdWasMoveTo = false;
        hasDrawCommand = true;
    }

    private void appendShorter(final char command, final double[] coords) {
        final double[] relative = new double[coords.length];
        for (int i = 0; i < coords.length; i += 2) {
            // Relative values are rounded again, because subtracting rounded values can leave
            // binary noise, e.g. 0.3 - 0.1 gives 0.19999999999999998.
            relative[i] = round(coords[i] - lastX);
            relative[i + 1] = round(coords[i + 1] - lastY);
        }
        final String absolute = format(coords);
        final String rel = format(relative);
        // A tie goes to absolute. Example: from (100,100), a line to (101.5,100) is written
        // "l1.5,0" instead of "L101.5,100".
        if (rel.length() < absolute.length()) {
            path.append(Character.toLowerCase(command)).append(rel);
        } else {
            path.append(command).append(absolute);
        }
    }

    /**
     * Numbers are written without trailing zeros or a leading zero ("0.5" as ".5"); a comma
     * separates them unless the next one starts with '-'.
     */
    private static String format(final double[] values) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            final String number = formatNumber(values[i]);
            // SVG reads '-' as the start of a new number, so no comma is needed: {3,-4} gives
            // "3-4".
            if (i > 0 && number.charAt(0) != '-') {
                sb.append(',');
            }
            sb.append(number);
        }
        return sb.toString();
    }

    private static String formatNumber(final double value) {
        // Whole numbers skip BigDecimal, e.g. 5.0 gives "5" and -0.0 gives "0".
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        // toPlainString avoids exponent notation, e.g. 1.0E-4 gives "0.0001", which then becomes
        // ".0001".
        String number = java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        if (number.startsWith("0.")) {
            number = number.substring(1);
        } else if (number.startsWith("-0.")) {
            // -0.25 becomes "-.25".
            number = '-' + number.substring(2);
        }
        return number;
    }

    /**
     * @return the SVG path data
     */
    public String getPath() {
        return path.toString();
    }

    /**
     * @return true when the path draws nothing
     */
    public boolean isEmpty() {
        return !hasDrawCommand;
    }

    /**
     * @return the winding rule: 0 even-odd, 1 non-zero
     */
    public int getWindingRule() {
        return windingRule;
    }
}
