package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import org.jpedal.color.PdfPaint;
import org.jpedal.objects.GraphicsState;
import org.jpedal.utils.LogWriter;

/**
 <p>This class generates the text that should be included in the SVG file
 to describe a single shape. This shape could be a glyph, if the corresponding
 SVG option has been set.</p>
 */
public class SVGShape extends OutputShape {

    /**
     * Written into the clipPath id attribute only when cmd is 110; other shapes never read it.
     */
    private String clipId = "";

    /**
     * Replaced in the constructor by the winding rule of the shape's own path iterator, so this
     * initial value never reaches beginShape.
     */
    private int windingRule = Path2D.WIND_NON_ZERO;

    /**
     Keep track of the most recent x-coord.
     */
    private double lastX;

    /**
     Keep track of the most recent y-coord.
     */
    private double lastY;

    /**
     Keep track of the x-coord of the start of this path.
     */
    private double pathStartX;

    /**
     Keep track of the y-coord of the start of this path.
     */
    private double pathStartY;

    /**
     * Set only when a line or curve segment is actually written. A shape made only of moves and
     * closes reports no drawing.
     */
    private boolean shapeContainsDrawCommand;

    /**
     * True while the last entry of pathCommands is a moveTo. moveTo and applyGraphicsStateToPath
     * remove that entry on this flag, so every method that appends a drawing command must clear
     * it.
     */
    private boolean lastCmdWasMoveTo;

    private final float lineWidth;

    private final SVGShapeStyleStore svgShapeStyleStore;

    /**
     * Disable pixel perfect fix for SVG glyphs.
     * Will not just affect SVG glyphs.
     */
    private final boolean disablePixelPerfectFix;

    /**
     @param cmd The command that represents the last item to be
     appended to this shape.
     @param scaling A scale factor to apply to all x- and y-coords.
     @param currentShape The shape being converted to SVG text content.
     @param currentGraphicsState The graphics state used to generate this shape.
     @param cropBox The cropBox for this page.
     @param pageRotation The angle of rotation.
     @param pageNumber The page number we are processing. Used for naming SVG CSS classes.
     @param clipId Any ID to be applied if this shape is a clip.
     @param decimalsAllowed The precision of floating point coords.
     @param svgShapeStyleStore Used to generate CSS class styles for each set of 'unique' svg params.
     @param disablePixelPerfectFix disable pixel perfect fix
     */
    public SVGShape(final int cmd, final float scaling, final Shape currentShape,
                    final GraphicsState currentGraphicsState, final Rectangle2D cropBox,
                    final int pageRotation, final int pageNumber, final String clipId,
                    final Integer decimalsAllowed,
                    final SVGShapeStyleStore svgShapeStyleStore, final boolean disablePixelPerfectFix) {

        super(cmd, scaling, currentShape, cropBox, pageRotation, pageNumber, decimalsAllowed, disablePixelPerfectFix);

        this.disablePixelPerfectFix = disablePixelPerfectFix;

        //capture this before we are called back further down the line.
        this.lineWidth = currentGraphicsState.getLineWidth();

        this.windingRule = currentShape.getPathIterator(null).getWindingRule();

        this.clipId = clipId;

        this.svgShapeStyleStore = svgShapeStyleStore;

        // Must stay last. This call drives beginShape, moveTo, lineTo and the rest, which read
        // lineWidth, windingRule, clipId and svgShapeStyleStore, so all of them have to be
        // assigned before it.
        generateShapeFromG2Data(currentGraphicsState);
    }

    @Override
    protected void beginShape() {
        // Only even-odd needs an attribute, since SVG fills with the non-zero rule when fill-rule
        // is absent.
        if (this.windingRule == PathIterator.WIND_EVEN_ODD) {
            this.pathCommands.add("<path fill-rule=\"evenodd\" d=\"");
        } else {
            this.pathCommands.add("<path d=\"");
        }
    }

    /**
     * Offsets every x,y pair from the current point (lastX, lastY). This matches SVG lowercase
     * commands, where all points of one command, curve control points included, are relative to
     * the point before the command. Expects an even-length array.
     */
    private double[] getRelativeCoords(final double[] absoluteCoords) {

        if (pow == 0) {
            final double[] relativeCoords = new double[absoluteCoords.length];

            for (int i = 0; i < absoluteCoords.length; i = i + 2) {
                relativeCoords[i] = absoluteCoords[i] - this.lastX;

                relativeCoords[i + 1] = absoluteCoords[i + 1] - this.lastY;
            }

            return relativeCoords;
        } else {

            // When pow is non-zero, the point and the current point are both multiplied by pow and
            // truncated toward zero before subtracting, so the offset is taken between truncated
            // values. For example, with pow 100, lastX 1.237 becomes 123.
            final double[] relativeCoords = new double[absoluteCoords.length];

            final int lastX = (int) (this.lastX * pow);
            final int lastY = (int) (this.lastY * pow);

            for (int i = 0; i < absoluteCoords.length; i = i + 2) {

                relativeCoords[i] = (((int) (absoluteCoords[i] * pow)) - lastX) / pow;

                relativeCoords[i + 1] = (((int) (absoluteCoords[i + 1] * pow)) - lastY) / pow;
            }

            return relativeCoords;
        }
    }

    @Override
    protected void lineTo(double[] absoluteCoords) {

        // Coordinates are only comparable with lastX and lastY after the cropbox offset is
        // removed.
        absoluteCoords = removeCropboxOffset(absoluteCoords, 2);

        final double[] relativeCoords = getRelativeCoords(absoluteCoords);

        final String absolute = convertCoordsToOutputString(absoluteCoords);

        final String relative = convertCoordsToOutputString(relativeCoords);

        // A segment that does not move the current point is dropped. The one exception is a
        // segment directly after a moveTo with a captured line width of at least 1, which is kept.
        if ((this.lastCmdWasMoveTo && lineWidth >= 1.0f) || this.lastX != absoluteCoords[0] || this.lastY != absoluteCoords[1]) {

            // Whichever form gives the shorter text is written; on a tie the absolute form wins.
            if (relative.length() < absolute.length()) {
                this.pathCommands.add('l' + relative);
            } else {
                this.pathCommands.add('L' + absolute);
            }

            this.shapeContainsDrawCommand = true;

            this.lastX = absoluteCoords[0];

            this.lastY = absoluteCoords[1];

            this.lastCmdWasMoveTo = false;
        }
    }

    @Override
    protected void bezierCurveTo(final double[] originalAbsoluteCoords) {

        // Only cubic curves given as three points are written. Any other length emits nothing and
        // is reported on stderr only when running from an IDE.
        if (originalAbsoluteCoords.length == 6) {

            final double[] absoluteCoords = removeCropboxOffset(originalAbsoluteCoords, 6);

            final double[] relativeCoords = getRelativeCoords(absoluteCoords);

            // Both control points sit on the current point, so the curve is drawn as a straight
            // segment to its end point, or dropped if the end point is there too.
            if ((relativeCoords[0] == 0d) && (relativeCoords[1] == 0d) && (relativeCoords[2] == 0d) && (relativeCoords[3] == 0d)) {

                // lineTo applies removeCropboxOffset itself, so it is handed the coords as
                // received.
                if ((relativeCoords[4] != 0d) || (relativeCoords[5] != 0d)) {

                    //in fact this is just a line, so use the original coords we were given
                    this.lineTo(new double[]{originalAbsoluteCoords[4], originalAbsoluteCoords[5]});
                } else {
                    // skip degenerate curves (where all coords are the same).
                }
            } else {

                final String absolute = convertCoordsToOutputString(absoluteCoords);

                final String relative = convertCoordsToOutputString(relativeCoords);

                if (relative.length() < absolute.length()) {
                    this.pathCommands.add('c' + relative);
                } else {
                    this.pathCommands.add('C' + absolute);
                }

                this.shapeContainsDrawCommand = true;

                // The curve's end point becomes the current point for the next relative command.
                this.lastX = absoluteCoords[4];

                this.lastY = absoluteCoords[5];

                this.lastCmdWasMoveTo = false;
            }

        } else {
            if (LogWriter.isRunningFromIDE) {
                System.err.println("Bezier curve support for " + originalAbsoluteCoords.length + " coords currently not supported.");
            }
        }
    }

    @Override
    protected void quadraticCurveTo(double[] absoluteCoords) {

        absoluteCoords = removeCropboxOffset(absoluteCoords, 4);

        final String absolute = convertCoordsToOutputString(absoluteCoords);

        // Always written in absolute form; no relative variant is tried here.
        this.pathCommands.add('Q' + absolute);

        this.shapeContainsDrawCommand = true;

        this.lastX = absoluteCoords[2];

        this.lastY = absoluteCoords[3];

        this.lastCmdWasMoveTo = false;
    }

    @Override
    protected void moveTo(double[] absoluteCoords) {

        absoluteCoords = removeCropboxOffset(absoluteCoords, 2);

        final double[] relativeCoords = getRelativeCoords(absoluteCoords);

        final String absolute = convertCoordsToOutputString(absoluteCoords);

        final String relative = convertCoordsToOutputString(relativeCoords);

        boolean forceAbsolute = false;
        if (lastCmdWasMoveTo) {//we have multiple moveto's, so we only need the latest
            // Replaces the previous moveTo, since only the latest of consecutive moves has any
            // effect.
            this.pathCommands.remove(this.pathCommands.size() - 1);
            forceAbsolute = true;
        }

        // Absolute is forced after a replacement because the relative offset was measured from the
        // removed point, which no longer appears in the path.
        if (!forceAbsolute
                && relative.length() < absolute.length()) {
            this.pathCommands.add('m' + relative);
        } else {
            this.pathCommands.add('M' + absolute);
        }

        this.lastX = absoluteCoords[0];

        this.lastY = absoluteCoords[1];

        // Remembered so closePath can reset the current point, since SVG's Z returns to the start
        // of the subpath.
        this.pathStartX = this.lastX;

        this.pathStartY = this.lastY;

        this.lastCmdWasMoveTo = true;
    }

    @Override
    protected void closePath() {

        // A close directly after a moveTo is dropped because that subpath has no segments.
        if (!this.lastCmdWasMoveTo) {

            this.pathCommands.add("Z");

            this.lastCmdWasMoveTo = false;

            this.lastX = this.pathStartX;

            this.lastY = this.pathStartY;
        }
    }

    @Override
    protected void applyGraphicsStateToPath(final GraphicsState currentGraphicsState) {

        // A trailing moveTo draws nothing, so it is removed before the d attribute is closed.
        if (this.lastCmdWasMoveTo) {
            this.pathCommands.remove(this.pathCommands.size() - 1);
        }

        // Closes the d attribute; every later entry is an attribute or tag that follows it.
        this.pathCommands.add("\" ");

        if (this.cmd == 110) {

            // Inserted at index 0, ahead of the path open tag. For clip shapes, getPathCommands
            // therefore skips this tag and keeps the path open tag.
            this.pathCommands.add(0, "<clipPath id=\"" + this.clipId + "\">");

            this.pathCommands.add("/>");

            this.pathCommands.add("</clipPath>");

        } else if (this.cmd != 21610) {

            // Attributes still null when passed to the style store are grouped as their own absent
            // value.
            String fillColor = null;
            String fillOpacity = null;
            String strokeColor = null;
            String strokeDashArray = null;
            String strokeLineCap = null;
            String strokeLineJoin = null;
            String strokeMiterLimit = null;
            String strokeOpacity = null;
            String strokeWidth = null;

            final int fillType = currentGraphicsState.getFillType();

            //Fill is not set to none
            if (fillType == GraphicsState.FILL || fillType == GraphicsState.FILLSTROKE) {

                fillColor = convertRGBtoHex(currentGraphicsState.getNonstrokeColor().getRGB());
                fillOpacity  = String.valueOf(currentGraphicsState.getAlpha(GraphicsState.FILL));

            } else {//If the paint is not required, this tag should be set to none
                fillColor = "none";
            }

            // Without a stroke, every stroke value stays null; getSvgCssStyles writes no stroke
            // properties for a null color.
            if (fillType == GraphicsState.STROKE || fillType == GraphicsState.FILLSTROKE) {

                // Assumes the stroke is a BasicStroke; any other Stroke type throws
                // ClassCastException here.
                final BasicStroke stroke = (BasicStroke) currentGraphicsState.getStroke();
                if (stroke.getDashArray() != null) {
                    final float[] iDashArray = stroke.getDashArray();

                    final StringBuilder sDashArray = new StringBuilder();
                    for (float i : iDashArray) {
                        // Each dash is scaled, then rounded up unless its fraction is below 0.01.
                        // For example, 3 * 1.5 = 4.5 becomes 5, while 2 * 1.0 stays 2.
                        sDashArray.append((int) ((i * scaling) + 0.99)).append(',');
                    }
                    // Drops the trailing comma.
                    strokeDashArray = sDashArray.toString().substring(0, sDashArray.length() - 1);
                }


                final String lineWidthAsString;

                if (disablePixelPerfectFix) {
                    // The CTM-adjusted width is clamped to at least 0.1 before scaling, e.g. 0.05
                    // with scaling 2 gives 0.2.
                    float lineWidth = currentGraphicsState.getCTMAdjustedLineWidth();

                    if (lineWidth < 0.1f) {
                        lineWidth = 0.1f;
                    }

                    lineWidth *= scaling;
                    lineWidthAsString = String.valueOf(lineWidth);
                } else {
                    lineWidthAsString = String.valueOf(currentGraphicsState.getOutputLineWidth());
                }

                strokeWidth = lineWidthAsString;

                strokeMiterLimit = String.valueOf((double) stroke.getMiterLimit());

                strokeLineCap = determineLineCap(stroke);

                strokeLineJoin = determineLineJoin(stroke);

                strokeColor = convertRGBtoHex(currentGraphicsState.getStrokeColor().getRGB());

                strokeOpacity = String.valueOf(currentGraphicsState.getAlpha(GraphicsState.STROKE));
            }

            // String.valueOf(1.0f) gives "1.0". Trimming to "1" makes 1 and 1.0 share one style
            // and lets getSvgCssStyles recognise the values it omits: "1" for opacity and "10" for
            // the miter limit.
            if (fillOpacity != null && fillOpacity.endsWith(".0")) {
                fillOpacity = fillOpacity.substring(0, fillOpacity.length() - 2);
            }

            if (strokeMiterLimit != null && strokeMiterLimit.endsWith(".0")) {
                strokeMiterLimit = strokeMiterLimit.substring(0, strokeMiterLimit.length() - 2);
            }

            if (strokeOpacity != null && strokeOpacity.endsWith(".0")) {
                strokeOpacity = strokeOpacity.substring(0, strokeOpacity.length() - 2);
            }

            // Argument order must match getStyleClass's parameter list, not the order the values
            // were built in.
            final String styleClass = svgShapeStyleStore.getStyleClass(fillColor, fillOpacity, strokeColor, strokeDashArray, strokeLineCap,
                    strokeLineJoin, strokeMiterLimit, strokeOpacity, strokeWidth, this.pageNumber);

            this.pathCommands.add("class=\"" + styleClass + "\" ");

            this.pathCommands.add("/>");
        }
    }

    /**
     Get a flag indicating whether this shape should be displayed, or not.
     @return True if this shape includes some drawing requests.
     */
    @Override
    public boolean containsDrawCommands() {
        return this.shapeContainsDrawCommand;
    }

    private static String convertRGBtoHex(final int rgb) {
        // Drops the alpha byte and pads to six hex digits, e.g. 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", 0xFFFFFF & rgb);
    }

    /**
     <p>Get the text values for all commands and coords required to add this shape
     to an SVG file.</p>
     <p>This is similar to the {@link #getPathCommands()} method, except
     that it includes the opening path tag, which may carry the evenodd fill rule.</p>
     @return The text that represents this shape in an SVG file.
     */
    public String getContent() {

        final int size = this.pathCommands.size();

        final StringBuilder result = new StringBuilder(size * 15);

        for (final String s : this.pathCommands) {
            result.append(s);
        }

        return result.toString();
    }

    /**
     <p>Get the text values for all commands and coords required to add this shape
     to an SVG file, minus the first entry (the path open tag, e.g.: &lt;path d=").</p>
     @return The data text for this shape within an SVG file.
     */
    public String getPathCommands() {

        final int size = this.pathCommands.size();

        final StringBuilder result = new StringBuilder(size * 15);

        // The first entry is skipped whatever it holds; for clip shapes that is the clipPath tag.
        boolean firstSkipped = false;
        for (final String s : this.pathCommands) {
            if (firstSkipped) {
                result.append(s);
            } else {
                firstSkipped = true;
            }
        }

        return result.toString();
    }

    /**
     Get the attributes describing the color and stroke etc for
     the provided current graphics state.
     @param currentGraphicsState The current graphics state, as defined
     in a PDF page content stream.
     @param scaling The real scaling factor to be applied when viewing
     this SVG output on-screen.
     @return The attributes to be added to the SVG fragment that
     represents this shape. e.g.: 'fill="#FF0000" stroke-width="2"'
     */
    public static String getSVGShapeTextStyle(final GraphicsState currentGraphicsState, final float scaling) {

        // Builds inline attributes directly and never touches a style store.
        final StringBuilder style = new StringBuilder();

        final int fillType = currentGraphicsState.getFillType();

        //Fill is not set to none
        if (fillType == GraphicsState.FILL || fillType == GraphicsState.FILLSTROKE) {

            final PdfPaint col = currentGraphicsState.getNonstrokeColor();

            style.append("fill=\"").append(convertRGBtoHex(col.getRGB())).append("\" ");

            final float fillOpacity = currentGraphicsState.getAlpha(GraphicsState.FILL);

            if (fillOpacity != 1) {
                // Fill opacity is rounded via round2DP, while stroke opacity below is written
                // unrounded.
                style.append("fill-opacity=\"").append(OutputUtils.round2DP(fillOpacity)).append("\" ");
            }

        } else {//If the paint is not required, this tag should be set to none
            style.append("fill=\"none\" ");
        }

        if (fillType == GraphicsState.STROKE || fillType == GraphicsState.FILLSTROKE) {

            final BasicStroke stroke = (BasicStroke) currentGraphicsState.getStroke();

            final double finalLineWidth = stroke.getLineWidth() * scaling;

            // Only black strokes that scale below 0.1 are widened to 1; other colours keep their
            // tiny width.
            if (finalLineWidth < 0.1 && currentGraphicsState.getStrokeColor().getRGB() == Color.BLACK.getRGB()) {
                style.append("stroke-width=\"1\" ");
            } else {
                style.append("stroke-width=\"").append(finalLineWidth).append("\" ");
            }

            // A miter limit of 10 is left out, as are opacities of exactly 1 below.
            if (stroke.getMiterLimit() != 10f) {
                style.append("stroke-miterlimit=\"").append((double) stroke.getMiterLimit()).append("\" ");
            }

            final PdfPaint col = currentGraphicsState.getStrokeColor();
            style.append("stroke=\"").append(convertRGBtoHex(col.getRGB())).append("\" ");

            final float strokeOpacity = currentGraphicsState.getAlpha(GraphicsState.STROKE);

            if (strokeOpacity != 1) {
                style.append("stroke-opacity=\"").append(strokeOpacity).append("\" ");
            }
        }

        return style.toString();
    }
}
