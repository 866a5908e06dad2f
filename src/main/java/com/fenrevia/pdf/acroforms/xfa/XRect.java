/*
 * A plain holder of position and size that layout code moves step by step with the moveFrom
 * methods and resizes with setH.
 */
package com.fenrevia.pdf.acroforms.xfa;

/**
 * A mutable rectangle in points, used while laying out XFA forms: x and y of its top left corner,
 * width and height.
 */
public class XRect {

    /**
     * y grows downwards, as moveFromY shows. The two-argument constructor leaves w and h at 0.
     */
    private double x, y, w, h;

    public XRect() {
    }

    public XRect(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    public XRect(final double x, final double y, final double w, final double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getH() {
        return h;
    }

    public void setX(final double x) {
        this.x = x;
    }

    public void setH(final double h) {
        this.h = h;
    }

    /**
     * Moves the rectangle right by dx (left when negative).
     */
    public void moveFromX(final double dx) {
        // Changes x in place, so every holder of this object sees the move.
        x += dx;
    }

    /**
     * Moves the rectangle down by dy (up when negative).
     */
    public void moveFromY(final double dy) {
        y += dy;
    }
}
