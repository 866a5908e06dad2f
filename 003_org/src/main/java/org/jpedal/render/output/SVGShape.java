/*
 * Builds one SVG path element as a list of string fragments in pathCommands. beginShape opens the
 * element with the shape's winding rule. The move, line, curve and close callbacks append path
 * commands, keeping the current point in lastX/lastY so each command can be written in relative or
 * absolute form, whichever is shorter. applyGraphicsStateToPath closes the d attribute, then
 * either wraps the path in a clipPath element or attaches a style class obtained from the shared
 * SVGShapeStyleStore. getContent joins every fragment; getPathCommands joins all but the first.
 */
package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import org.jpedal.objects.GraphicsState;
import org.jpedal.render.ShapeFactory;
import org.jpedal.utils.LogWriter;

public class SVGShape extends OutputShape implements ShapeFactory {

    private String clipId = "";
    private int windingRule = PathIterator.WIND_NON_ZERO;
    private final float lineWidth;

    /**
     * lastX/lastY hold the current pen point after crop-box offset removal; pathStartX/pathStartY
     * hold the start of the current subpath so that closePath can restore it.
     */
    private double lastX, lastY, pathStartX, pathStartY;
    private boolean shapeContainsDrawCommand, lastCmdWasMoveTo;
    private final SVGShapeStyleStore svgShapeStyleStore;

    public SVGShape(int pageNumber, float pow, final Shape shape, final GraphicsState currentGraphicsState, final Rectangle2D cropBox, final int pageRotation, final int cmd, final String clipId, final Integer tr, final SVGShapeStyleStore svgShapeStyleStore) {
        super(pageNumber, pow, shape, cropBox, pageRotation, cmd, tr);

        // Line width and winding rule are stored before generateShapeFromG2Data runs, since lineTo
        // reads lineWidth and beginShape reads windingRule.
        this.lineWidth = currentGraphicsState.getLineWidth();
        windingRule = shape.getPathIterator(null).getWindingRule();
        this.clipId = clipId;
        this.svgShapeStyleStore = svgShapeStyleStore;
        generateShapeFromG2Data(currentGraphicsState);
    }

    protected void beginShape() {
        if (windingRule == PathIterator.WIND_EVEN_ODD) {
            pathCommands.add("<path fill-rule=\"evenodd\" d=\"");
        } else {
            pathCommands.add("<path d=\"");
        }

    }

    /**
     * Offsets coords from the current point. When pow is non-zero, both points are truncated to a
     * pow grid first, so rounding matches the emitted text. For example, with pow 10, lastX 10.26
     * and x 12.37, the values become 102 and 123, giving 2.1.
     */
    private double[] getRelativeCoords(double[] coords) {
        if (pow == 0.0) {
            final double[] relativePathCoords = new double[coords.length];
            for (int i = 0; i < coords.length; i += 2) {
                relativePathCoords[i] = coords[i] - lastX;
                relativePathCoords[i + 1] = coords[i + 1] - lastY;
            }
            return relativePathCoords;
        }

        final double[] relativePathCoords = new double[coords.length];
        final int lastXScaled = (int) (lastX * pow);
        final int lastYScaled = (int) (lastY * pow);
        for (int i = 0; i < coords.length; i += 2) {
            relativePathCoords[i] = (((int) (coords[i] * pow) - lastXScaled) / pow);
            relativePathCoords[i + 1] = (((int) (coords[i + 1] * pow) - lastYScaled) / pow);
        }
        return relativePathCoords;
    }

    protected void lineTo(double coords[]) {

        coords = this.removeCropboxOffset(coords, 2);

        final double[] relativePathCoords = getRelativeCoords(coords);

        final String absoluteCoordsStr = convertCoordsToOutputString(coords);
        final String relativeCoordsStr = convertCoordsToOutputString(relativePathCoords);

        // A segment that does not move the pen is dropped, unless it directly follows a moveTo
        // with a line width of at least 1, so a zero-length stroke after a move is still drawn.
        if ((lastCmdWasMoveTo && lineWidth >= 1.0f) || lastX != coords[0] || lastY != coords[1]) {
            if (relativeCoordsStr.length() < absoluteCoordsStr.length()) {
                pathCommands.add('l' + relativeCoordsStr);
            } else {
                pathCommands.add('L' + absoluteCoordsStr);
            }
            shapeContainsDrawCommand = true;
            lastX = coords[0];
            lastY = coords[1];
            lastCmdWasMoveTo = false;
        }
    }

    protected void bezierCurveTo(double[] points) {
        if (points.length == 6) {
            final double[] rawPoints = points;
            // rawPoints keeps the offset-free input because lineTo removes the crop-box offset
            // itself; passing the adjusted points would subtract it twice.
            points = this.removeCropboxOffset(points, 6);

            final double[] relativePathCoords = getRelativeCoords(points);

            if (relativePathCoords[0] == 0 && relativePathCoords[1] == 0 && relativePathCoords[2] == 0 && relativePathCoords[3] == 0) {
                // both control points sit on the current point, so the curve is a straight line to its end point
                if (relativePathCoords[4] != 0 || relativePathCoords[5] != 0) {
                    lineTo(new double[]{rawPoints[4], rawPoints[5]});
                }
                return;
            }
            String absoluteCoordsStr = convertCoordsToOutputString(points);
            String relativeCoordsStr = convertCoordsToOutputString(relativePathCoords);
            if (relativeCoordsStr.length() < absoluteCoordsStr.length()) {
                pathCommands.add('c' + relativeCoordsStr);
            } else {
                pathCommands.add('C' + absoluteCoordsStr);
            }
            shapeContainsDrawCommand = true;
            lastX = points[4];
            lastY = points[5];
            lastCmdWasMoveTo = false;
        } else if (LogWriter.isRunningFromIDE) {
            System.err.println("Bezier curve support for "
                    + points.length + " coords currently not supported.");
        }
    }

    protected void quadraticCurveTo(double[] coords) {
        coords = this.removeCropboxOffset(coords, 4);

        final String absoluteCoordsStr = convertCoordsToOutputString(coords);

        // Quadratic segments are always written in absolute form.
        pathCommands.add('Q' + absoluteCoordsStr);
        shapeContainsDrawCommand = true;
        lastX = coords[2];
        lastY = coords[3];
        lastCmdWasMoveTo = false;
    }

    protected void moveTo(double[] coords) {
        coords = this.removeCropboxOffset(coords, 2);

        final double[] relativePathCoords = getRelativeCoords(coords);

        final String absoluteCoordsStr = convertCoordsToOutputString(coords);
        final String relativeCoordsStr = convertCoordsToOutputString(relativePathCoords);

        boolean removedLastPathCmd = false;
        // A move straight after another move replaces it. The absolute form is then forced,
        // because the relative offset was measured from the discarded point rather than from the
        // pen's real position.
        if (lastCmdWasMoveTo) {
            pathCommands.remove(pathCommands.size() - 1);
            removedLastPathCmd = true;
        }
        if (removedLastPathCmd || relativeCoordsStr.length() >= absoluteCoordsStr.length()) {
            pathCommands.add('M' + absoluteCoordsStr);
        } else {
            pathCommands.add('m' + relativeCoordsStr);
        }
        lastX = coords[0];
        lastY = coords[1];
        pathStartX = lastX;
        pathStartY = lastY;
        lastCmdWasMoveTo = true;
    }

    protected void closePath() {
        // Z is written only if something was drawn since the last move, so an empty subpath is not
        // closed.
        if (!lastCmdWasMoveTo) {
            pathCommands.add("Z");
            lastCmdWasMoveTo = false;
            // reset lastXY to the start position so following relative coords stay correct
            lastX = pathStartX;
            lastY = pathStartY;
        }

    }

    protected void applyGraphicsStateToPath(final GraphicsState currentGraphicsState) {
        // A trailing moveTo draws nothing, so it is removed before the d attribute is closed.
        if (lastCmdWasMoveTo) {
            pathCommands.remove(pathCommands.size() - 1);

        }
        pathCommands.add("\" ");

        // For cmd 110 the path becomes a clipPath definition identified by clipId. For cmd 21610
        // no attributes and no closing "/>" are added.
        if (cmd == 110) {

            pathCommands.add(0, "<clipPath id=\"" + this.clipId + "\">");
            pathCommands.add("/>");
            pathCommands.add("</clipPath>");
        } else if (cmd != 21610) {

            //required for fill (if fill)
            String fillCol = null;
            String opacity = null; // alpha

            int fillType = currentGraphicsState.getFillType();

            if (fillType == GraphicsState.FILL || fillType == GraphicsState.FILLSTROKE) {

                fillCol = convertRGBtoHex(currentGraphicsState.getNonstrokeColor().getRGB());

                opacity = String.valueOf(currentGraphicsState.getAlpha(GraphicsState.FILL));

            } else {
                fillCol = "none";

            }

            //required for stroke (if stroke)
            String strokeWidth = null;
            String strokeCol = null;
            String strokeOpacity = null;
            String border = null;
            String borderPattern = null;
            String strokeLineCap = null;
            String strokeLineJoin = null;

            if (fillType == GraphicsState.STROKE || fillType == GraphicsState.FILLSTROKE) {

                BasicStroke shapeBorder = (BasicStroke) currentGraphicsState.getStroke();

                //get stroke patterns
                if (shapeBorder.getDashArray() != null) {

                    StringBuilder pattern = new StringBuilder();

                    for (float len : shapeBorder.getDashArray()) {
                        // Each dash length is scaled and rounded up by adding 0.99 and truncating.
                        // For example, 3 at scaling 1.5 gives 4.5 + 0.99 = 5.49, which becomes 5;
                        // the trailing comma is cut afterwards.
                        pattern.append((int) ((len * scaling) + 0.99)).append(',');
                    }

                    borderPattern = pattern.toString().substring(0, pattern.length() - 1);
                }

                strokeWidth = String.valueOf(currentGraphicsState.getOutputLineWidth());
                border = String.valueOf((double) shapeBorder.getMiterLimit());
                strokeLineCap = determineLineCap(shapeBorder);

                strokeLineJoin = determineLineJoin(shapeBorder);

                strokeCol = convertRGBtoHex(currentGraphicsState.getStrokeColor().getRGB());
                strokeOpacity = String.valueOf(currentGraphicsState.getAlpha(GraphicsState.STROKE));
            }

            // Removes a trailing ".0" so that whole numbers are written short, for example "1.0"
            // becomes "1".
            if (opacity != null && opacity.endsWith(".0")) {
                opacity = opacity.substring(0, opacity.length() - 2);
            }

            if (border != null && border.endsWith(".0")) {
                border = border.substring(0, border.length() - 2);
            }

            if (strokeOpacity != null && strokeOpacity.endsWith(".0")) {
                strokeOpacity = strokeOpacity.substring(0, strokeOpacity.length() - 2);
            }

            // Identical style combinations on a page map to one shared class in the store, instead
            // of inline attributes on each path.
            String mappedClass = svgShapeStyleStore.getStyleClass(fillCol, opacity, strokeCol, borderPattern, strokeLineCap, strokeLineJoin, border, strokeOpacity, strokeWidth, pageNumber);
            pathCommands.add("class=\"" + mappedClass + "\" ");
            pathCommands.add("/>");
        }
    }

    @Override
    public boolean containsDrawCommands() {
        return shapeContainsDrawCommand;
    }

    private static String convertRGBtoHex(final int rgb) {
        // The mask drops the alpha byte, so 0xFF336699 gives "#336699"; opacity is written
        // separately.
        return String.format("#%06X", 0xffffff & rgb);
    }

    @Override
    public String getContent() {
        final int size = pathCommands.size();
        // The initial capacity assumes about 15 characters per fragment, to limit buffer growth.
        final StringBuilder svgPathCmds = new StringBuilder(size * 15);
        for (final String cmd : pathCommands) {
            svgPathCmds.append(cmd);
        }
        return svgPathCmds.toString();
    }

    @Override
    public String getPathCommands() {
        final int size = pathCommands.size();
        final StringBuilder svgPathCmds = new StringBuilder(size * 15);
        // The first fragment in the list is skipped: the path opener, or the clipPath opener when
        // cmd 110 inserted one at index 0.
        boolean skipFirst = false;
        for (final String cmd : pathCommands) {
            if (skipFirst) {
                svgPathCmds.append(cmd);
            } else {
                skipFirst = true;
            }
        }
        return svgPathCmds.toString();
    }
}
