/*
 * Stand-in for the PDF engine's appearance-state object (org.jpedal.objects.raw.FormAppearanceObject): one
 * appearance state (on/off, normal/down) of a form widget the code builds itself, with what a painter
 * needs to draw it: widget subtype, check-button shape and mark, size and rollover.
 */
package org.jpedal.objects.raw;

public class FormAppearanceObject extends FormObject {

    private int subtype, xfaCheckButtonShapeType, xfaCheckButtonMarkType;
    private int width, height;
    private boolean rollover;

    public FormAppearanceObject(final String ref) {
        super(ref);
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(final int subtype) {
        this.subtype = subtype;
    }

    public void setXfaCheckButtonShapeType(final int shape) {
        this.xfaCheckButtonShapeType = shape;
    }

    public int getXFACheckButtonMarkType() {
        return xfaCheckButtonMarkType;
    }

    public void setXFACheckButtonMarkType(final int mark) {
        this.xfaCheckButtonMarkType = mark;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    /** true for the down (pressed) states */
    public void setRollover(final boolean rollover) {
        this.rollover = rollover;
    }

    // ---- read by the XFA appearance painters

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isRollover() {
        return rollover;
    }

    /** the matte edges set on this appearance, or null when none are (the painter then draws the border style) */
    @Override
    public int[] getMatteBorderDetails() {
        final int[] details = super.getMatteBorderDetails();
        return details.length == 0 ? null : details;
    }
}
