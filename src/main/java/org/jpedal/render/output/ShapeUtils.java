/*
 * Two stateless geometry tests on java.awt shapes. One checks whether a shape's bounding box lies
 * within a clip, allowing a small overreach. The other checks whether a path traces exactly one
 * axis-aligned rectangle, corner by corner.
 */
package org.jpedal.render.output;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests on page shapes (PDF user space).
 */
public final class ShapeUtils {

    /** how far a shape may reach over the edge of a clip and still count as inside */
    private static final double TOLERANCE = 0.01;

    private ShapeUtils() {
    }

    /**
     * @return true when the shape's bounds lie inside the clip
     */
    public static boolean isShapeInsideClip(final Shape shape, final Shape clip) {
        final Rectangle2D bounds = shape.getBounds2D();
        // The bounds are shrunk by TOLERANCE on every side, so a shape reaching up to 0.01 past
        // the clip still passes; width and height are clamped at 0, so a shape thinner than 0.02
        // becomes a zero-size box at its shifted corner.
        final Rectangle2D inner = new Rectangle2D.Double(bounds.getX() + TOLERANCE, bounds.getY() + TOLERANCE,
                Math.max(0, bounds.getWidth() - 2 * TOLERANCE), Math.max(0, bounds.getHeight() - 2 * TOLERANCE));
        // A clip that is already an Area is used as it is and not rebuilt.
        final Area area = clip instanceof Area ? (Area) clip : new Area(clip);
        if (area.isRectangular()) {
            // For a rectangular clip, a box test on its bounds is enough; clip bounds exactly
            // equal to the unshrunk shape bounds also count as inside.
            return area.getBounds2D().contains(inner) || area.getBounds2D().equals(bounds);
        }
        return area.contains(inner);
    }

    /**
     * @return true when the shape is one axis-aligned rectangle
     */
    public static boolean isShapeRectangle(final Shape shape) {
        if (shape instanceof Rectangle2D) {
            return true;
        }
        final List<double[]> points = new ArrayList<>();
        final double[] coords = new double[6];
        boolean closed = false;
        for (final PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            final int type = it.currentSegment(coords);
            // Once a SEG_CLOSE has been seen, any further segment means a second subpath; a MOVETO
            // is let through here only to be rejected just below.
            if (closed && type != PathIterator.SEG_MOVETO) {
                return false;
            }
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    // A MOVETO is accepted only at the start or right after a lone leading MOVETO,
                    // which it replaces; any MOVETO after drawn points or a close fails the test.
                    if (!points.isEmpty() && (points.size() > 1 || closed)) {
                        return false;
                    }
                    points.clear();
                    points.add(new double[]{coords[0], coords[1]});
                    break;
                case PathIterator.SEG_LINETO:
                    points.add(new double[]{coords[0], coords[1]});
                    break;
                case PathIterator.SEG_CLOSE:
                    closed = true;
                    break;
                default:
                    return false;
            }
        }
        // A path that returns to its start with an explicit fifth LINETO is treated like one
        // closed with SEG_CLOSE, and the repeated corner is dropped.
        if (points.size() == 5 && points.get(4)[0] == points.get(0)[0] && points.get(4)[1] == points.get(0)[1]) {
            points.remove(4);
        }
        if (points.size() != 4) {
            return false;
        }
        // Each of the four edges, including the closing one from corner 3 back to corner 0, must
        // keep x or y exactly unchanged; (0,0),(5,0),(5,3),(0,3) passes, while a rhombus fails on
        // its first edge.
        for (int i = 0; i < 4; i++) {
            final double[] a = points.get(i);
            final double[] b = points.get((i + 1) % 4);
            if (a[0] != b[0] && a[1] != b[1]) {
                return false;
            }
        }
        return true;
    }
}
