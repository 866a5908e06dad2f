/*
 * Keeps XFA-only extras alongside what FormObject stores: data type, script node, caption box and
 * input-area offsets are plain fields, and setXYWH writes the bounds as corner coordinates.
 * getDictionary never hands back null or an empty dictionary, so layout code can write into the
 * result straight away.
 */
package com.fenrevia.pdf.acroforms.xfa;

import com.fenrevia.pdf.acroforms.xfa.objects.XFAField;

import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfObject;

/**
 * A form object made from an XFA template node rather than read from the PDF: it keeps the
 * widget's data type and script node, and its bounds come from the XFA layout.
 */
public class XFAFormObject extends FormObject {

    private XFAField.XFARawDataType xfaRawDataType;
    private XScriptNode xfaScriptNode;
    /**
     * Offsets of the widget's input area from its bounds, set where a caption takes the left or top.
     */
    private int rotationOriginX, rotationOriginY;
    /**
     * The box the layout gave the caption: x, y (bottom left, PDF points), w and h; null without a caption.
     */
    private double[] captionBounds;

    public XFAFormObject() {
        super();
    }

    @Override
    public boolean isXFAObject() {
        return true;
    }

    /**
     * The dictionary under key; one that is missing or empty is made and kept, so the layout can
     * write into it (border style, colours).
     */
    @Override
    public PdfObject getDictionary(final int key) {
        // A missing or empty entry is replaced, not filled: the new FormObject is stored under the
        // key and returned, so later reads get that same object.
        final PdfObject value = super.getDictionary(key);
        if (value != null && value.getCOSObject().size() > 0) {
            return value;
        }
        final PdfObject made = new FormObject();
        setDictionary(key, made);
        return made;
    }

    public void setXFARawDataType(final XFAField.XFARawDataType type) {
        this.xfaRawDataType = type;
    }

    public void setXfaScriptNode(final XScriptNode node) {
        this.xfaScriptNode = node;
    }

    /**
     * Sets the bounds from x, y (bottom left, PDF points), w and h; getBoundingRectangle reads them.
     */
    public void setXYWH(final double[] xywh) {
        // Converts x, y, w, h to the corner form the array holds: {10, 20, 100, 15} becomes {10,
        // 20, 110, 35}.
        setFloatArray(573911876, new float[]{(float) xywh[0], (float) xywh[1], (float) (xywh[0] + xywh[2]), (float) (xywh[1] + xywh[3])}); //Rect
    }

    public void setRotationOriginX(final int x) {
        rotationOriginX = x;
    }

    public void setRotationOriginY(final int y) {
        rotationOriginY = y;
    }

    public void setCaptionBounds(final double[] xywh) {
        // A copy is kept, so later changes to the caller's array don't move the caption;
        // getCaptionBounds returns that copy itself.
        captionBounds = xywh.clone();
    }

    public double[] getCaptionBounds() {
        return captionBounds;
    }
}
