/*
 * Holds one path for SVG output, with its blend mode and a style captured from the graphics state
 * when it is built, plus an optional clip set later through setClipPath. canAppendShape checks a
 * later shape's clip, winding rule, blend mode, fill type and style to decide whether it may join
 * this path. getContent writes the fill rule, path data and a CSS class, whose id comes from the
 * shared style store.
 */
package org.jpedal.render.output;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import org.jpedal.objects.GraphicsState;

public class SVGShape extends OutputShape {

    private final int blendMode;
    private final ShapeStyleStore svgShapeStyleStore;
    private final String cssSuffix;
    private final ShapeStyle style;
    private OutputClip clipPath;
    private boolean needsClip;

    public SVGShape(final int cmd, final float scaling, final Shape currentShape, final GraphicsState gs, final Rectangle2D cropBox,
            final int pageRotation, final ShapeStyleStore svgShapeStyleStore, final int decimalPlaces, final String cssSuffix) {
        super(cmd, currentShape, scaling, cropBox, pageRotation, decimalPlaces, gs.getLineWidth());
        this.blendMode = gs.getBMValue();
        this.svgShapeStyleStore = svgShapeStyleStore;
        this.cssSuffix = cssSuffix;
        this.style = ShapeStyle.from(gs, scaling);
    }

    public void setClipPath(final OutputClip clipPath, final boolean needsClip) {
        this.clipPath = clipPath;
        this.needsClip = needsClip;
    }

    public OutputClip getClipPath() {
        // A stored clip is returned only when needsClip was set; otherwise the result is null.
        return this.needsClip ? this.clipPath : null;
    }

    public String getBlendMode() {
        // Normal blend mode yields null, so callers can tell no blend attribute is needed.
        return this.blendMode != GraphicsState.BM_NORMAL ? OutputUtils.convertBlendModeToString(this.blendMode) : null;
    }

    public boolean canAppendShape(final Shape shape, final GraphicsState gs, final OutputClip clipPath, final boolean needsClip) {
        // If either side needs a clip, both clips must exist and be equal; when neither needs one,
        // clips are not compared.
        if (this.needsClip || needsClip) {
            if (clipPath == null || this.clipPath == null) {
                return false;
            }

            if (!clipPath.equals(this.clipPath)) {
                return false;
            }
        }

        // One path element carries a single fill-rule, so the new shape's winding rule must match.
        if (this.windingRule != shape.getPathIterator(null).getWindingRule() ||
                this.blendMode != gs.getBMValue()) {
            return false;
        }

        final int fillType = gs.getFillType();
        // Filled shapes are never merged into an existing shape.
        if (fillType == GraphicsState.FILL || fillType == GraphicsState.FILLSTROKE) {
            return false;
        }

        //See if we can append to current shape
        return this.style == null || this.style.equals(ShapeStyle.from(gs, this.scaling));
    }

    public String getContent() {
        final StringBuilder result = new StringBuilder();

        // Non-zero winding, the SVG default, writes no fill-rule attribute.
        if (this.windingRule == PathIterator.WIND_EVEN_ODD) {
            result.append("fill-rule=\"evenodd\" ");
        }

        result.append("d=\"");
        result.append(getPath());
        result.append('"');

        // Add in the CSS class information
        final String className = formatClassName(this.svgShapeStyleStore.getStyleId(this.style), this.cssSuffix);
        // The string ends with "/>" but has no element name, so the caller must write the opening
        // tag first.
        result.append(" class=\"").append(className).append("\"/>");

        return result.toString();
    }

    public static String formatClassName(final int id, final String cssSuffix) {
        // The id is written in base 36: id 37 gives "11", so with suffix "x" the class is "g11x".
        return 'g' + Integer.toString(id, 36) + cssSuffix;
    }
}
