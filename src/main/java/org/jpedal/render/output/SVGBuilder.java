/*
 * Collects the SVG markup for one page. Drawing calls go to the current SVGDomBuilder, while text
 * and shape styles are deduplicated into stores and later written out as CSS classes. startXForm
 * pushes the current builder onto a stack and starts a fresh one, and endXForm pops it back and
 * draws the nested builder into it as a group, so the two calls must be paired. Every builder
 * shares one insertion-ordered clip map, which getClips turns into clipPath definitions.
 * writeOutTextBlock turns a text block into a <text> element with position, spacing, style class,
 * direction and optional extraction mappings before drawing it.
 */
package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.jpedal.objects.GraphicsState;

public class SVGBuilder {

    /**
     * Suspended parent builders; push and pop on a LinkedList both act at the head, so the most
     * recently suspended builder is restored first.
     */
    private final LinkedList<SVGDomBuilder> svgDomBuilderStack = new LinkedList<>();

    /**
     * The builder that receives all drawing calls; it is swapped out while a form is being drawn.
     */
    private SVGDomBuilder svgDomBuilder;

    /**
     * Path definitions from addShapeTextDefinition accumulate here and are handed out as this same
     * live builder.
     */
    private final StringBuilder shapeTextDefinitions = new StringBuilder();

    private final ShapeStyleStore svgShapeStyleStore = new ShapeStyleStore();

    private final TextStyleStore svgTextStyleStore = new TextStyleStore();

    /**
     * A LinkedHashMap, so getClips emits clips in the order they were registered; every builder
     * created here gets this same map, so clips used inside forms land here too, keyed by clip
     * with its id as the value.
     */
    private final HashMap<OutputClip, String> clipPaths = new LinkedHashMap<>();

    private final String cssSuffix;

    private final FontHelper fontHelper;

    /**
     * Scale for text font sizes, text stroke widths and word spacing; shape and rasterized-text
     * drawing take their own scaling argument instead.
     */
    private final float scaling;

    SVGBuilder(String cssSuffix, FontHelper fontHelper, float scaling) {
        this.cssSuffix = cssSuffix;
        this.fontHelper = fontHelper;
        this.scaling = scaling;
        svgDomBuilder = new SVGDomBuilder(cssSuffix, clipPaths);
    }

    /**
     * The new builder gets the same suffix and clip map, so its class names and clip ids stay
     * consistent with the page.
     */
    public void startXForm() {
        // Preserve the output state.
        svgDomBuilderStack.push(svgDomBuilder);
        svgDomBuilder = new SVGDomBuilder(cssSuffix, clipPaths);
    }

    /**
     * LinkedList.pop throws NoSuchElementException if no startXForm came before this call.
     */
    public void endXForm(float alpha, int blendMode) {
        SVGDomBuilder xForm = svgDomBuilder;
        // Restore the output state.
        svgDomBuilder = svgDomBuilderStack.pop();
        // The finished nested builder is drawn into the restored parent as a single group carrying
        // the form's alpha and blend mode.
        svgDomBuilder.drawGroup(xForm, alpha, blendMode);
    }

    public void drawImage(String image, OutputClip clipPath, String blendMode) {
        svgDomBuilder.drawImage(image, clipPath, blendMode);
    }

    public void drawText(String textElement, OutputClip clipPath, boolean isSimpleText) {
        svgDomBuilder.drawText(textElement, clipPath, isSimpleText);
    }

    void drawShape(int cmd, float scaling, Shape shape, GraphicsState gs, Rectangle2D cropBox, int pageRotation) {
        // Shape styles are registered in the shared store so that getSvgShapeCssStyles can later
        // emit a class for each one.
        svgDomBuilder.drawShape(cmd, scaling, shape, gs, cropBox, pageRotation, svgShapeStyleStore);
    }

    void drawRasterizedText(String shapeId, float[][] Trm, GraphicsState gs, float scaling) {
        svgDomBuilder.drawRasterizedText(shapeId, Trm, gs, scaling);
    }

    void drawClip(OutputClip clip) {
        svgDomBuilder.drawClip(clip);
    }

    public void finishPage() {
        // Only the current builder is finalized, so this belongs after every form has been closed.
        svgDomBuilder.finalizeDom();
    }

    public String getClips() {
        StringBuilder clips = new StringBuilder();
        for (Map.Entry<OutputClip, String> clipPath : clipPaths.entrySet()) {
            // A nonzero winding rule leaves SVG's default nonzero fill rule in place.
            clips.append("<clipPath id=\"").append(clipPath.getValue()).append("\"><path ");
            // An even-odd winding rule is written as fill-rule="evenodd".
            if (clipPath.getKey().getWindingRule() == PathIterator.WIND_EVEN_ODD)
                clips.append("fill-rule=\"evenodd\" ");
            clips.append("d=\"").append(clipPath.getKey().getPath()).append("\"/></clipPath>\n");
        }

        return clips.toString();
    }

    @Override
    public String toString() {
        return svgDomBuilder.toString();
    }

    public StringBuilder getOutput() {
        return svgDomBuilder.getOutput();
    }

    public void writeOutTextBlock(TextBlock textBlock, float[][] Trm,
                                  boolean addMappings, boolean convertSpacesTonbsp,
                                  boolean isRealText) {

        float fontSize = textBlock.getFontSize();

        // Build the element containing formatting info

        StringBuilder textElement = new StringBuilder();

        // Text counts as simple when the matrix has positive scales, no skew and equal x and y
        // scales after rounding to two places relative to the font size. For example, with font
        // size 12, Trm[0][0]=12 and Trm[1][1]=12.004 both give 1.0, so the text is simple;
        // Trm[1][1]=13 gives 1.08 and is not.
        boolean isSimpleText = Trm[0][0] > 0 && Trm[1][1] > 0 && Trm[0][1] == 0 && Trm[1][0] == 0 &&
                (int)((Trm[0][0] / fontSize) * 100 + 0.5f) / 100f ==
                (int)((Trm[1][1] / fontSize) * 100 + 0.5f) / 100f;

        // The CSS class already carries the font size, so simple text needs only an x and y
        // position.
        if (isSimpleText) {
            textElement.append("x=\"").append(OutputUtils.round1DP(Trm[2][0])).append('"');
            textElement.append(" y=\"").append(OutputUtils.round1DP(Trm[2][1])).append('"');
        } else {
            // Divide the font size out of the matrix for the <text> element
            textElement.append("transform=\"matrix(").
                    append(OutputUtils.round2DP(Trm[0][0] / fontSize)).append(',').
                    append(OutputUtils.round2DP(Trm[0][1] / fontSize)).append(',').
                    append(OutputUtils.round2DP(Trm[1][0] / fontSize)).append(',').
                    append(OutputUtils.round2DP(Trm[1][1] / fontSize)).append(',').
                    append(OutputUtils.round1DP(Trm[2][0])).append(',').
                    append(OutputUtils.round1DP(Trm[2][1])).append(")\"");
        }

        boolean isRtl = textBlock.isRtl();
        // Right-to-left text gets neither word-spacing nor per-glyph dx offsets.
        if (!isRtl) {
            if (textBlock.containsMarkCharacter()) {
                // With mark characters present, one word spacing, taken from the first entry and
                // scaled, replaces the per-glyph offsets; it is left out when it rounds to "0".
                String wordSpacingAsString = OutputUtils.round2DP(textBlock.getWordSpacing(0) * scaling);
                if (!"0".equals(wordSpacingAsString))
                    textElement.append(" word-spacing=\"").append(wordSpacingAsString).append('"');
            } else {
                // Horizontal shifts of all glyphs ('character advance')
                textElement.append(OutputUtils.getTextDxParameter(textBlock.getSpacingValues(), scaling));
            }
        }

        // Get the SVG class for the text style
        textElement.append(" class=\"").append(getSvgTextStyleClass(textBlock, isRealText)).append('"');

        // Get the raw text, adding a trailing space if the block needs one
        String text = textBlock.getOutputString(true);
        // The space is added before any reversal, so for right-to-left text it ends up at the
        // start of the string.
        if (textBlock.needsTrailingSpace())
            text += ' ';

        // The string is reversed and bidi-override is set so the renderer keeps the given order;
        // text-anchor end aligns the text's end to the x position.
        if (isRtl) {
            // Reverse the string
            text = new StringBuilder(text).reverse().toString();
            textElement.append(" direction=\"rtl\" unicode-bidi=\"bidi-override\" text-anchor=\"end\"");
        }

        // Escape XML and HTML special characters to create a safe string
        text = OutputUtils.htmlEncodeTextForElement(text, convertSpacesTonbsp);

        // Stays empty when mappings are off or none exist, so nothing extra goes into the element.
        String mappings = "";
        if (addMappings) {
            // Build the mapping info containing the raw extracted text represented by this glyph
            mappings = OutputUtils.getExtractionMappings(textBlock.getOutputGlyphs());
            // Wrapped as an array in a single-quoted attribute.
            if (!mappings.isEmpty())
                mappings = " data-mappings='[" + mappings + "]'";
        }

        // Append the element close including the mappings, the text string and the text element close
        textElement.append(mappings).append('>').append(text).append("</text>");

        // Draw the text
        drawText(textElement.toString(), textBlock.getClipPath(), isSimpleText);
    }

    /**
     * Builds the style key for a text block, registers it and returns its class name. Locale.US
     * keeps a '.' decimal separator whatever the default locale is; for example, size 12 at
     * scaling 1.5 gives "18.00".
     */
    private String getSvgTextStyleClass(TextBlock textBlock, boolean isRealText) {

        String fontSize = String.format(Locale.US, "%.02f", textBlock.getFontSize() * scaling);

        FontMapper fontMapper = textBlock.getFontMapper();
        String fontWeight = fontMapper.getWeight();
        String fontStyle = fontMapper.getStyle();
        String fontFamily = fontMapper.getFont(textBlock, fontHelper);

        // Records the family so the font helper knows it is in use on this output.
        fontHelper.markFontUsed(fontFamily);

        int fillColor, strokeArgb;
        if (isRealText) {
            // Use full RGBA colors
            fillColor = textBlock.getFillColor();
            strokeArgb = textBlock.getStrokeColor();
        } else {
            // Background text
            fillColor = 0x00ffffff; // Alpha 0, white
            strokeArgb = 0x00ffffff;
        }

        int[] rgba = OutputUtils.argbToIntArray(strokeArgb);

        String strokeColor = null;
        String strokeWidth = null;

        // Index 3 of the converted array is the alpha, so a fully transparent stroke gets no
        // stroke properties.
        if (rgba[3] != 0) {
            // Has a stroke
            BasicStroke stroke = (BasicStroke) textBlock.getStroke();

            // The width is the stroke's line width times the font size times the scaling; the cast
            // assumes the block's stroke is a BasicStroke.
            strokeWidth = OutputUtils.round1DP(stroke.getLineWidth() * textBlock.getFontSize() * scaling);
            // A width that rounds to "0" is dropped along with the colour, so no stroke is
            // written.
            if ("0".equals(strokeWidth)) {
                strokeWidth = null;
            } else {

                // A partly transparent stroke is written as rgba with alpha/255, for example alpha
                // 128 gives about 0.5; an opaque stroke uses a hex colour.
                if (rgba[3] < 255) {
                    strokeColor = "rgba(" + rgba[0] + ", " + rgba[1] + ", " + rgba[2] + ", " + OutputUtils.round2DP(rgba[3] / 255f) + ')';
                } else {
                    strokeColor = OutputUtils.convertRGBtoHex(strokeArgb);
                }
            }
        }

        // Equal combinations of these values map to the same id, so identical text shares one CSS
        // class.
        int id = svgTextStyleStore.getStyleId(fontSize, fontFamily, fillColor, fontWeight, fontStyle, strokeColor, strokeWidth);
        return formatClassName(id, cssSuffix);
    }

    /**
     * Writes one CSS rule per registered text style. Weight and style are left out when they are
     * "normal", and stroke lines appear only when the stroke values are non-null.
     */
    public StringBuilder getSvgTextCssStyles() {

        StringBuilder textCSS = new StringBuilder();

        for (Map.Entry<TextStyleStore.Style, Integer> styleEntry : svgTextStyleStore.getStyles().entrySet()) {

            TextStyleStore.Style style = styleEntry.getKey();
            String fontSize = style.getFontSize();
            String fontFamily = style.getFontFamily();
            int fontColor = style.getFontColor();
            String fontWeight = style.getFontWeight();
            String fontStyle = style.getFontStyle();
            String strokeColor = style.getStrokeColor();
            String strokeWidth = style.getStrokeWidth();

            String className = formatClassName(styleEntry.getValue(), cssSuffix);

            textCSS.append("\n.").append(className).append('{');
            textCSS.append("\nfont-size: ").append(fontSize).append("px").append(';');

            if (!"normal".equals(fontWeight))
                textCSS.append("\nfont-weight: ").append(fontWeight).append(';');

            if (!"normal".equals(fontStyle))
                textCSS.append("\nfont-style: ").append(fontStyle).append(';');

            textCSS.append("\nfont-family: ").append(fontFamily).append(';');
            textCSS.append("\nfill: ").append(OutputUtils.fontColorToSvgFill(fontColor)).append(';');

            if (strokeColor != null)
                textCSS.append("\nstroke: ").append(strokeColor).append(';');

            if (strokeWidth != null)
                textCSS.append("\nstroke-width: ").append(strokeWidth).append(';');

            textCSS.append("\n}");
        }
        return textCSS;
    }

    /**
     * Writes one CSS rule per registered shape style, leaving out values that match the SVG
     * defaults.
     */
    public StringBuilder getSvgShapeCssStyles() {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<ShapeStyle, Integer> styleEntry : svgShapeStyleStore.getStyles().entrySet()) {

            ShapeStyle style = styleEntry.getKey();

            String fillColor = style.getFillColor();
            String fillOpacity = style.getFillOpacity();
            String strokeColor = style.getStrokeColor();
            String strokeDashArray = style.getStrokeDashArray();
            String strokeDashPhase = style.getStrokeDashPhase();
            String strokeLineCap = style.getStrokeLineCap();
            String strokeLineJoin = style.getStrokeLineJoin();
            String strokeMiterLimit = style.getStrokeMiterLimit();
            String strokeOpacity = style.getStrokeOpacity();
            String strokeWidth = style.getStrokeWidth();
            String blendMode = style.getBlendMode();

            String className = SVGShape.formatClassName(styleEntry.getValue(), cssSuffix);

            // Omit default style
            if (!("#000000".equals(fillColor) && fillOpacity == null &&
                    strokeColor == null && blendMode == null)) {
                sb.append("\n.").append(className).append('{');

                // Filled shape and not black?
                if (!"#000000".equals(fillColor))
                    sb.append("\nfill: ").append(fillColor).append(';');

                if (fillOpacity != null && !"1".equals(fillOpacity)) {
                    sb.append("\nfill-opacity: ").append(fillOpacity).append(';');
                }

                // Stroked shape?
                if (strokeColor != null) {
                    sb.append("\nstroke: ").append(strokeColor).append(';');
                    sb.append("\nstroke-width: ").append(strokeWidth).append(';');
                    if (!"butt".equals(strokeLineCap))
                        sb.append("\nstroke-linecap: ").append(strokeLineCap).append(';');
                    if (!"miter".equals(strokeLineJoin))
                        sb.append("\nstroke-linejoin: ").append(strokeLineJoin).append(';');
                    // A miter limit is written only when it differs from 4 and the join is miter,
                    // since it only affects miter joins.
                    if (!"4".equals(strokeMiterLimit) && "miter".equals(strokeLineJoin))
                        sb.append("\nstroke-miterlimit: ").append(strokeMiterLimit).append(';');
                    if (!"1".equals(strokeOpacity))
                        sb.append("\nstroke-opacity: ").append(strokeOpacity).append(';');
                    if (strokeDashArray != null)
                        sb.append("\nstroke-dasharray: ").append(strokeDashArray).append(';');
                    if (!"0".equals(strokeDashPhase))
                        sb.append("\nstroke-dashoffset: ").append(strokeDashPhase).append(';');
                }

                if (blendMode != null)
                    sb.append("\nmix-blend-mode: ").append(blendMode).append(';');

                sb.append("\n}");
            }
        }
        return sb;
    }

    /**
     * Adds a reusable path with the given id; scale(scale,-scale) flips the y axis while scaling.
     */
    public void addShapeTextDefinition(String id, OutputShape outputShape, float scale) {
        String windingRule;

        if (outputShape.getWindingRule() == PathIterator.WIND_EVEN_ODD)
            windingRule = "fill-rule=\"evenodd\" ";
        else
            windingRule = "";

        // Store the path data
        shapeTextDefinitions.append("<path ").append(windingRule).append("d=\"").
                append(outputShape.getPath()).append('"').
                append("\nid=\"").append(id).append("\"\n").
                append("transform=\"scale(").append(scale).append(',').append(-scale).
                append(")\"/>\n\n");
    }


    /**
     * Returns the live builder, so later definitions also appear in any copy the caller keeps.
     */
    public StringBuilder getShapeTextDefinitions() {
        return shapeTextDefinitions;
    }

    /**
     * The id is written in base 36, so 35 becomes "sz" and 36 becomes "s10", followed by the
     * suffix.
     */
    public static String formatClassName(int id, String cssSuffix) {
        return 's' + Integer.toString(id, 36) + cssSuffix;
    }
}
