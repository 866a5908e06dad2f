/*
 * Stand-in for the PDF engine's graphics state (org.jpedal.objects.GraphicsState). The engine stand-in
 * fills it from the PDF's graphics state for every shape, image and glyph it hands to the display.
 * CTM is the 3x3 current transformation matrix in PDF user space ([0][0]=a [0][1]=b [1][0]=c [1][1]=d
 * [2][0]=e [2][1]=f). Fill types: STROKE 1, FILL 2, FILLSTROKE 3.
 */
package org.jpedal.objects;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.Area;

import org.jpedal.color.GenericColorSpace;
import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfPaint;

public class GraphicsState {

    public static final int STROKE = 1;
    public static final int FILL = 2;
    public static final int FILLSTROKE = 3;

    /** blend mode Normal, as the int the code compares with */
    public static final int BM_NORMAL = 1111314299;

    public float[][] CTM = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    public float x, y;

    /** colour space of the fill; code that draws text sets the text colour here */
    public GenericColorSpace nonstrokeColorSpace = new GenericColorSpace();

    private int fillType = FILL;
    private PdfPaint nonstrokeColor = new PdfColor(0, 0, 0);
    private PdfPaint strokeColor = new PdfColor(0, 0, 0);
    private float nonstrokeAlpha = 1f;
    private float strokeAlpha = 1f;
    private Stroke stroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);
    private int bmValue = BM_NORMAL;
    private Area clippingShape;
    private int textRenderType = FILL;

    public GraphicsState() {
    }

    public GraphicsState(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public int getFillType() {
        return fillType;
    }

    public void setFillType(final int fillType) {
        this.fillType = fillType;
    }

    public PdfPaint getNonstrokeColor() {
        return nonstrokeColor;
    }

    public void setNonstrokeColor(final PdfPaint color) {
        this.nonstrokeColor = color;
    }

    public PdfPaint getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(final PdfPaint color) {
        this.strokeColor = color;
    }

    /** alpha for FILL or STROKE */
    public float getAlpha(final int type) {
        return type == STROKE ? strokeAlpha : nonstrokeAlpha;
    }

    public void setAlpha(final int type, final float alpha) {
        if (type == STROKE) {
            strokeAlpha = alpha;
        } else {
            nonstrokeAlpha = alpha;
        }
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(final Stroke stroke) {
        this.stroke = stroke;
    }

    public float getLineWidth() {
        return stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() : 1f;
    }

    public void setLineWidth(final float width) {
        final BasicStroke s = stroke instanceof BasicStroke ? (BasicStroke) stroke : new BasicStroke();
        stroke = new BasicStroke(width, s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase());
    }

    /** line width in user space: the width scaled by the CTM */
    public float getCTMAdjustedLineWidth() {
        final float scale = (float) Math.sqrt(Math.abs(CTM[0][0] * CTM[1][1] - CTM[0][1] * CTM[1][0]));
        return getLineWidth() * (scale == 0 ? 1 : scale);
    }

    public int getBMValue() {
        return bmValue;
    }

    public void setBMValue(final int bmValue) {
        this.bmValue = bmValue;
    }

    /** current clip in PDF user space, or null when nothing is clipped */
    public Area getClippingShape() {
        return clippingShape;
    }

    public void setClippingShape(final Area clip) {
        this.clippingShape = clip;
    }

    /** text render mode as a fill type: FILL, STROKE, FILLSTROKE, or 0 for invisible text */
    public int getTextRenderType() {
        return textRenderType;
    }

    public void setTextRenderType(final int type) {
        this.textRenderType = type;
    }
}
