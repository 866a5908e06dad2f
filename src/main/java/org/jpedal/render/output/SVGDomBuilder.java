/*
 * Builds SVG markup for a page or a nested group by recording drawn items in call order, then
 * merging neighbouring items that share a clip path into shared output. Shapes collect in one
 * pending SVGShape that takes in compatible later shapes. Any other draw call, drawGroup or
 * finalizeDom first flushes that shape into the element list. finalizeDom walks the list, starts a
 * new Group whenever an element cannot join the current one, and appends each group's text to
 * output. A child builder becomes a GroupElement through toGroup, which finalizes it, so the child
 * must be fully drawn before it is passed to drawGroup.
 */
package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

import org.jpedal.color.PdfPaint;
import org.jpedal.objects.GraphicsState;

/**
 * Collects SVG elements and groups them for output.
 * Wrapping Classes can use this to write out SVG
 */

public class SVGDomBuilder {
    /**
     * Supplied by the caller and filled lazily by getClipId, so builders given the same map write
     * the same id for equal clips.
     */
    private final HashMap<OutputClip, String> clipPaths;
    private final String cssSuffix;
    /**
     * Finalized markup; only finalizeDom appends to it, and toString, getOutput and toGroup read
     * it.
     */
    private final StringBuilder output = new StringBuilder();
    /**
     * Items in draw order; the pending shape is not in this list until flushShape adds it.
     */
    private final ArrayList<SVGElement> elements = new ArrayList<>();

    /**
     * Set by drawClip and applied to later shapes, rasterized text and nested groups; images and
     * text take their clip as an argument instead.
     */
    private OutputClip currentClipPath;

    /**
     * Pending shape that later compatible shapes are merged into; null when nothing is pending.
     */
    private SVGShape currentShape;

    SVGDomBuilder(final String cssSuffix, final HashMap<OutputClip, String> clipPaths) {
        this.cssSuffix = cssSuffix;
        this.clipPaths = clipPaths;
    }

    private enum Type {
        Group("g"), Image("image"), Text("text"), RasterizedText("use"), Shape("path");

        private final String tagName;

        Type(final String name) {
            this.tagName = name;
        }
    }

    private class SVGElement {
        private final Type type;
        final String value;
        final OutputClip clipPath;
        final String blendMode;

        private SVGElement(Type type, String value, OutputClip clipPath, String blendMode) {
            this.type = type;
            this.value = value;
            this.clipPath = clipPath;
            // An empty blend mode is stored as null, so the null checks in Group.append and
            // GroupElement treat it as no blend.
            this.blendMode = blendMode != null && !blendMode.isEmpty() ? blendMode : null;
        }

        /**
         * Writes only the opening tag name and optional clip-path; the value must carry the
         * remaining attributes and the element's own closing, e.g. a rasterized-text value ending
         * in "/>".
         */
        String toString(boolean applyClip) {
            String clip = "";
            if (applyClip && clipPath != null)
                clip = " clip-path=\"url(#" + getClipId(clipPath) + ")\"";
            return '<' + type.tagName + clip + ' ' + value;
        }

        public String toString() {
            return toString(false);
        }

    }

    private final class RasterizedTextElement extends SVGElement {
        /**
         * Attribute text for the enclosing <g>; consecutive rasterized text is grouped only while
         * this string is equal.
         */
        private final String groupData;

        private RasterizedTextElement(String value, String groupData) {
            super(Type.RasterizedText, value, null, null);
            this.groupData = groupData;
        }
    }

    private final class TextElement extends SVGElement {
        /**
         * Decides in Group.toString whether a lone clipped text element can carry clip-path itself
         * or must be wrapped in a clipped <g>.
         */
        private final boolean isSimpleText;

        private TextElement(String value, OutputClip clipPath, boolean isSimpleText) {
            super(Type.Text, value, clipPath, null);
            this.isSimpleText = isSimpleText;
        }
    }

    private final class GroupElement extends SVGElement {
        final String alpha;
        /**
         * The child builder's element list, kept so toString can check whether any child carries a
         * blend mode.
         */
        final ArrayList<SVGElement> children;

        private GroupElement(String value, OutputClip clipPath, String blendMode, String alpha, ArrayList<SVGElement> children) {
            super(Type.Group, value, clipPath, blendMode);
            this.alpha = alpha;
            this.children = children;
        }

        /**
         * True when the child builder wrote no markup; drawGroup then drops the group.
         */
        private boolean isEmpty(){
            return value.isEmpty();
        }

        @Override
        protected String toString(boolean applyClip) {
            if (value.isEmpty())
                return "";
            String attributes = "";
            // Alpha arrives as the rounded string from toGroup, and "1" needs no opacity
            // attribute.
            if (!"1".equals(alpha))
                attributes += " opacity=\"" + alpha + '"';
            if (blendMode != null)
                attributes += " style=\"mix-blend-mode: " + blendMode + ";\"";
            // we can reuse the string value if no new attributes are added and no children have blend modes
            if (!applyClip && attributes.isEmpty()) {
                boolean canMerge = true;
                for (SVGElement element : children)
                    if (element.blendMode != null) {
                        canMerge = false;
                        break;
                    }
                // The child's output always ends with the newline that Group.toString writes; it
                // is trimmed because the enclosing Group adds a newline after every element.
                if (canMerge)
                    return value.substring(0, value.length() - 1);
            }

            String clip = "";
            if (applyClip && clipPath != null)
                clip = " clip-path=\"url(#" + getClipId(clipPath) + ")\"";

            // Otherwise the child markup is wrapped in a fresh <g> carrying the clip and any
            // opacity or blend style.
            return "<g" + clip + attributes + ">\n" + value + "</g>";
        }
    }

    /**
     * A run of consecutive elements written together under one shared clip <g> or one
     * rasterized-text <g>.
     */
    private final class Group {
        private final ArrayList<SVGElement> elements = new ArrayList<>();
        private final OutputClip clipPath;
        private final boolean isRasterisedText;
        private final String rasterisedTextGroup;
        private final String blendMode;

        private Group(SVGElement element) {
            this.clipPath = element.clipPath;
            this.blendMode = element.blendMode;
            this.isRasterisedText = element.type == Type.RasterizedText;
            this.rasterisedTextGroup = isRasterisedText ? ((RasterizedTextElement) element).groupData : null;
            elements.add(element);
        }

        private boolean append(SVGElement element) {
            // Any blend mode keeps an element in a group of its own, since the blend must stay on
            // that element.
            if (blendMode != null || element.blendMode != null)
                return false;

            if (isRasterisedText != (element.type == Type.RasterizedText))
                return false;

            if (isRasterisedText && !rasterisedTextGroup.equals(((RasterizedTextElement) element).groupData))
                return false;

            // Clips must both be absent or be equal; e.g. A(c1), B(c1) join, while a following C
            // with no clip starts a new group.
            if ((clipPath == null) != (element.clipPath == null))
                return false;

            if (clipPath != null && !clipPath.equals(element.clipPath))
                return false;

            elements.add(element);
            return true;
        }

        public String toString() {
            // A single clipped element takes clip-path directly instead of a wrapping <g>, except
            // text that is not simple; rasterized text never reaches this branch because its clip
            // is always null.
            if (elements.size() == 1 &&
                    clipPath != null &&
                    (elements.get(0).type != Type.Text || ((TextElement) elements.get(0)).isSimpleText))
                return elements.get(0).toString(true) + '\n';

            StringBuilder output = new StringBuilder();
            if (isRasterisedText)
                output.append("<g ").append(rasterisedTextGroup).append(">\n");
            else if (clipPath != null)
                output.append("<g clip-path=\"url(#").append(getClipId(clipPath)).append(")\">\n");

            // Children use toString(false), so a clip already on the enclosing <g> is not
            // repeated.
            for (SVGElement element : elements)
                output.append(element).append('\n');

            if (isRasterisedText || clipPath != null)
                output.append("</g>\n");
            return output.toString();
        }
    }

    public void drawGroup(SVGDomBuilder svgDomBuilder, float alpha, int blendMode) {
        // The child gets this builder's current clip; toGroup finalizes the child, so its output
        // is complete here.
        GroupElement groupElement = svgDomBuilder.toGroup(alpha, blendMode, currentClipPath);
        flushShape();
        if(!groupElement.isEmpty())
            elements.add(groupElement);
    }

    public void drawImage(String image, OutputClip clipPath, String blendMode) {
        // Flushing first keeps the pending shape ahead of this image, matching call order.
        flushShape();
        elements.add(new SVGElement(Type.Image, image, clipPath, blendMode));
    }

    public void drawText(String textElement, OutputClip clipPath, boolean isSimpleText) {
        flushShape();
        elements.add(new TextElement(textElement, clipPath, isSimpleText));
    }

    /**
     * Only records the clip; it affects later drawShape, drawRasterizedText and drawGroup calls.
     */
    void drawClip(OutputClip clip) {
        currentClipPath = clip;
    }

    public void finalizeDom() {
        // The pending shape must be flushed or it would be missing from output.
        flushShape();
        Group currentGroup = null;
        for (SVGElement element : elements) {
            if (currentGroup == null)
                currentGroup = new Group(element);
            else if (!currentGroup.append(element)) {
                output.append(currentGroup);
                currentGroup = new Group(element);
            }
        }
        // Skipped when no elements were drawn, leaving output unchanged.
        if (currentGroup != null)
            output.append(currentGroup);
    }

    /**
     * Finalizes this builder and wraps its output; the element list is passed so the parent can
     * inspect child blend modes.
     */
    private GroupElement toGroup(float alpha, int blendMode, OutputClip clipPath) {
        flushShape();
        finalizeDom();
        String alphaAsString = OutputUtils.round2DP(alpha);
        String blendAsString = "";
        // Any blend mode other than normal becomes a mix-blend-mode.
        if (blendMode != GraphicsState.BM_NORMAL)
            blendAsString = OutputUtils.convertBlendModeToString(blendMode);
        return new GroupElement(output.toString(), clipPath, blendAsString, alphaAsString, elements);
    }

    /**
     * Compares only bounding boxes, each widened by the line width on every side, against the crop
     * box narrowed to the clip bounds. E.g. shape x 0..10 with width 2 spans -2..12; a crop box
     * starting at x 20 gives 12 < 20, so true. True means surely invisible; false may still be
     * invisible.
     */
    private static boolean isShapeOutsideClip(Rectangle2D cropBox, Shape clipShape, Shape shape, float lineWidth) {
        Rectangle2D shapebounds = shape.getBounds2D();
        float minX = (float) shapebounds.getMinX() - lineWidth;
        float minY = (float) shapebounds.getMinY() - lineWidth;
        float maxX = (float) shapebounds.getMaxX() + lineWidth;
        float maxY = (float) shapebounds.getMaxY() + lineWidth;

        double minX2 = cropBox.getMinX();
        double maxX2 = cropBox.getMaxX();
        double minY2 = cropBox.getMinY();
        double maxY2 = cropBox.getMaxY();

        if (clipShape != null) {
            Rectangle2D clipBounds = clipShape.getBounds2D();
            if (minX2 < clipBounds.getMinX())
                minX2 = clipBounds.getMinX();
            if (maxX2 > clipBounds.getMaxX())
                maxX2 = clipBounds.getMaxX();
            if (minY2 < clipBounds.getMinY())
                minY2 = clipBounds.getMinY();
            if (maxY2 > clipBounds.getMaxY())
                maxY2 = clipBounds.getMaxY();
        }

        return maxX < minX2 || minX > maxX2 || maxY < minY2 || minY > maxY2;
    }

    void drawShape(int cmd, float scaling, Shape shape, GraphicsState gs, Rectangle2D cropBox, int pageRotation, ShapeStyleStore svgShapeStyleStore) {
        Shape clipShape = gs.getClippingShape();
        if (isShapeOutsideClip(cropBox, clipShape, shape, gs.getCTMAdjustedLineWidth()))
            return;

        // A clip is needed only when one is set and the shape is not found inside the
        // graphics-state clipping shape, or that state has no clipping shape.
        boolean needsClip = currentClipPath != null && (clipShape == null || !ShapeUtils.isShapeInsideClip(shape, clipShape));
        // Compatible shapes merge into one pending path; otherwise the pending one is flushed and
        // a new shape starts.
        if(currentShape != null && currentShape.canAppendShape(shape, gs, currentClipPath, needsClip)) {
            currentShape.appendShape(shape);
            // If a merged-in shape needs the clip, the pending shape is given the clip with the
            // flag set.
            if(needsClip)
                currentShape.setClipPath(currentClipPath, true);
        } else {
            flushShape();
            currentShape = new SVGShape(cmd, scaling, shape, gs, cropBox, pageRotation, svgShapeStyleStore, 1, cssSuffix);
            currentShape.setClipPath(currentClipPath, needsClip);
        }
    }

    /**
     * Empty shapes are dropped; the pending shape is cleared either way so it cannot be flushed
     * twice.
     */
    private void flushShape() {
        if(currentShape != null){
            if(!currentShape.isEmpty())
                elements.add(new SVGElement(Type.Shape, currentShape.getContent(), currentShape.getClipPath(), currentShape.getBlendMode()));
            currentShape = null;
        }
    }

    /**
     * Trm holds the linear part in [0][0], [0][1], [1][0], [1][1] and the translation in [2][0],
     * [2][1], matching SVG's matrix(a,b,c,d,e,f).
     */
    void drawRasterizedText(String shapeId, float[][] Trm, GraphicsState gs, float scaling) {
        flushShape();

        // Always false here, so the transform goes on the use element and the group string holds
        // only style and clip.
        boolean putTransformInGroup = false;

        //output transformed image
        String tx = OutputUtils.round1DP(Trm[2][0]);
        String ty = OutputUtils.round1DP(Trm[2][1]);
        String transform = "matrix(" +
                OutputUtils.round1DP(Trm[0][0]) + ',' + OutputUtils.round1DP(Trm[0][1]) +
                ',' + OutputUtils.round1DP(Trm[1][0]) + ',' +  OutputUtils.round1DP(Trm[1][1]) + ',' + tx + ',' + ty + ')';

        // use the shorter translate/scale form when there is no rotation or skew
        if (Trm[0][1] == 0 && Trm[1][0] == 0) {
            String alternativeTransform;
            // Unequal x and y scales need both values; equal scales are written once. The shorter
            // of this form and the matrix form is kept.
            if (Trm[0][0] != Trm[1][1])
                alternativeTransform = "translate(" + tx + ',' + ty + ") scale(" + OutputUtils.round1DP(Trm[0][0]) + ',' + OutputUtils.round1DP(Trm[1][1]) + ')';
            else
                alternativeTransform = "translate(" + tx + ',' + ty + ") scale(" + OutputUtils.round1DP(Trm[0][0]) + ')';
            if (alternativeTransform.length() < transform.length())
                transform = alternativeTransform;
        }
        transform = "transform=\"" + transform + '"';

        String style = getSVGShapeTextStyle(gs, scaling);
        String positionOrTransform = transform;
        String clipPath = "";
        // The clip goes into the group data, not the element's clip field, so Group.append groups
        // rasterized text by style plus clip.
        if (currentClipPath != null)
            clipPath = " clip-path=\"url(#" + getClipId(currentClipPath) + ")\"";
        String rasterizedTextGroup = (putTransformInGroup ? "<g " + transform + '>' : "") + style + "" + clipPath;
        // Becomes <use xlink:href="#id" transform="..."/> once SVGElement.toString adds the tag
        // name.
        String elementAsString = "xlink:href=\"#" + shapeId + "\" " + positionOrTransform + "/>";

        elements.add(new RasterizedTextElement(elementAsString, rasterizedTextGroup));
    }

    private String getClipId(OutputClip clipPath) {
        // Ids come from the map size in base 36 before insertion; e.g. with 36 entries a new clip
        // gets "c10" plus the suffix.
        return clipPaths.computeIfAbsent(clipPath, k -> 'c' + Integer.toString(clipPaths.size(), 36) + cssSuffix);
    }

    /**
     * Builds an attribute string with a trailing space after each attribute, and leaves out SVG
     * defaults such as opacity 1, butt caps, miter joins and a miter limit of 4.
     */
    public static String getSVGShapeTextStyle(GraphicsState gs, float scaling) {
        StringBuilder style = new StringBuilder();
        int fillType = gs.getFillType();

        // Only include fill if it's FILL or FILLSTROKE
        if (fillType == GraphicsState.FILL || fillType == GraphicsState.FILLSTROKE) {
            PdfPaint col = gs.getNonstrokeColor();
            style.append("fill=\"").append(OutputUtils.convertRGBtoHex(col.getRGB())).append("\" ");
            String fillOpacity = OutputUtils.round2DP(gs.getAlpha(GraphicsState.FILL));
            if (!"1".equals(fillOpacity))
                style.append("fill-opacity=\"").append(fillOpacity).append("\" ");
        } else {
            style.append("fill=\"none\" ");
        }

        // Only include stroke if it's STROKE or FILLSTROKE
        if (fillType == GraphicsState.STROKE || fillType == GraphicsState.FILLSTROKE) {
            style.append("stroke=\"").append(OutputUtils.convertRGBtoHex(gs.getStrokeColor().getRGB())).append("\" ");
            // The stroke must be a BasicStroke, or the cast throws ClassCastException.
            BasicStroke stroke = (BasicStroke) gs.getStroke();
            String strokeWidth = OutputUtils.round3DP(stroke.getLineWidth() * scaling);
            style.append("stroke-width=\"").append(strokeWidth).append("\" ");
            String strokeLineCap = OutputUtils.determineLineCap(stroke);
            if (!"butt".equals(strokeLineCap))
                style.append("stroke-linecap=\"").append(strokeLineCap).append("\" ");
            String strokeLineJoin = OutputUtils.determineLineJoin(stroke);
            if (!"miter".equals(strokeLineJoin))
                style.append("stroke-linejoin=\"").append(strokeLineJoin).append("\" ");
            String strokeMiterLimit = OutputUtils.round3DP(stroke.getMiterLimit());
            // A miter limit only matters for miter joins, so it is written only then.
            if (!"4".equals(strokeMiterLimit) && "miter".equals(strokeLineJoin))
                style.append("stroke-miterlimit=\"").append(strokeMiterLimit).append("\" ");
            String strokeOpacity = OutputUtils.round2DP(gs.getAlpha(GraphicsState.STROKE));
            if (!"1".equals(strokeOpacity))
                style.append("stroke-opacity=\"").append(strokeOpacity).append("\" ");
        }

        int blendMode = gs.getBMValue();
        if (blendMode != GraphicsState.BM_NORMAL)
            style.append("style=\"mix-blend-mode:").append(OutputUtils.convertBlendModeToString(blendMode)).append(";\" ");
        return style.toString();
    }

    @Override
    public String toString() {
        return output.toString();
    }

    /**
     * Returns the live builder, so anything the caller appends becomes part of this builder's
     * output.
     */
    public StringBuilder getOutput() {
        return output;
    }

}
