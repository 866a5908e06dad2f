/*
 * Stand-in for the PDF engine's path builder (org.jpedal.objects.SwingShape): collects a path as the PDF path
 * operators give it (m, l, v, re, h) and hands it over as a Java2D shape through a matrix.
 */
package org.jpedal.objects;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class SwingShape {

    private final GeneralPath path = new GeneralPath();

    public void moveTo(final float x, final float y) {
        path.moveTo(x, y);
    }

    public void lineTo(final float x, final float y) {
        path.lineTo(x, y);
    }

    /** a curve to (x3, y3) whose first control point is the current point (operator v) */
    public void addBezierCurveV(final float x2, final float y2, final float x3, final float y3) {
        final Point2D current = path.getCurrentPoint();
        if (current == null) {
            path.moveTo(x2, y2);
        }
        final Point2D start = path.getCurrentPoint();
        path.curveTo((float) start.getX(), (float) start.getY(), x2, y2, x3, y3);
    }

    public void appendRectangle(final float x, final float y, final float w, final float h) {
        path.moveTo(x, y);
        path.lineTo(x + w, y);
        path.lineTo(x + w, y + h);
        path.lineTo(x, y + h);
        path.closePath();
    }

    public void closeShape() {
        path.closePath();
    }

    /**
     * the path through the matrix CTM ([0][0]=a [0][1]=b [1][0]=c [1][1]=d [2][0]=e [2][1]=f); the
     * other arguments (line width, command, type) do not change the outline
     */
    public Shape generateShapeFromPath(final float[][] CTM, final float lineWidth, final int cmd, final int type) {
        return new AffineTransform(CTM[0][0], CTM[0][1], CTM[1][0], CTM[1][1], CTM[2][0], CTM[2][1]).createTransformedShape(path);
    }
}
