/*
 * Maps an XFA fill description onto a java.awt Paint wrapped in PdfPaint. The coordinates are put
 * in order first. Then the type chooses a gradient running from the from colour to the to colour,
 * a texture made from one small hatch tile, or a flat colour. createTile serves only the hatch
 * types.
 */
package com.fenrevia.pdf.color.shading;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfPaint;

/**
 * Builds the paints of XFA fills: linear and radial gradients and hatch patterns between two colours.
 */
public class ShadingFactory {

    /**
     * Side of one pattern tile, in the units of the area.
     */
    private static final int TILE = 8;

    private ShadingFactory() {
    }

    /**
     * A paint for the area coords {x0, y0, x1, y1} (y upwards), going from one colour to the other.
     *
     * @param dirX for a linear gradient 1 runs left to right, -1 right to left; for a radial one 1 runs
     *             from the centre to the edge, -1 from the edge to the centre
     * @param dirY for a linear gradient 1 runs top to bottom, -1 bottom to top
     * @param type 0 linear gradient, 1 radial gradient, 3 to 7 the hatch patterns crossDiagonal,
     *             diagonalLeft, diagonalRight, horizontal and vertical (lines of the to colour on the from
     *             colour); any other type fills with the from colour
     */
    public static PdfPaint createLinearXFAShading(final float[] coords, final int dirX, final int dirY, final PdfColor from, final PdfColor to, final int type) {
        // Both colours are read through getPaint as java.awt.Color, which the gradients and the
        // tile need.
        final Color c0 = (Color) from.getPaint(), c1 = (Color) to.getPaint();
        // Sorting the corners lets callers pass them in either order. Afterwards x0, y0 is the
        // lower left corner and x1, y1 the upper right.
        final float x0 = Math.min(coords[0], coords[2]), x1 = Math.max(coords[0], coords[2]);
        final float y0 = Math.min(coords[1], coords[3]), y1 = Math.max(coords[1], coords[3]);
        final float midX = (x0 + x1) / 2, midY = (y0 + y1) / 2;
        final Paint paint;
        switch (type) {
            case 0:
                // A non-zero dirX chooses a horizontal gradient, and dirY is then ignored. For {0,
                // 0, 100, 50} with dirX 1, the gradient runs from (0, 25) to (100, 25).
                if (dirX != 0) {
                    paint = new GradientPaint(dirX > 0 ? x0 : x1, midY, c0, dirX > 0 ? x1 : x0, midY, c1);
                } else {
                    // With y upwards, the top edge is y1, so dirY 1 puts the from colour at the
                    // top.
                    paint = new GradientPaint(midX, dirY > 0 ? y1 : y0, c0, midX, dirY > 0 ? y0 : y1, c1);
                }
                break;
            case 1:
                // The radius is half the diagonal, so the corners reach the end colour: an area of
                // 100 x 50 gives about 55.9. The floor of 1 keeps RadialGradientPaint from
                // refusing a zero-sized area, since it rejects a radius that is not positive.
                final float radius = (float) Math.max(1, Math.hypot(x1 - x0, y1 - y0) / 2);
                // A negative dirX swaps the colours, so the to colour sits at the centre and the
                // from colour at the edge.
                paint = new RadialGradientPaint(new Point2D.Float(midX, midY), radius, new float[]{0, 1},
                        dirX < 0 ? new Color[]{c1, c0} : new Color[]{c0, c1});
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Anchoring the tile at x0, y0 lines the pattern up with the area's corner, so the
                // pattern moves with the area.
                paint = new TexturePaint(createTile(type, c0, c1), new Rectangle2D.Float(x0, y0, TILE, TILE));
                break;
            default:
                paint = c0;
                break;
        }
        return new PdfPaint(paint);
    }

    /**
     * Draws one TILE x TILE cell: the background fill, then 1-pixel lines. Type 3 draws both
     * diagonals, 4 and 5 one diagonal each, 6 a horizontal line and 7 a vertical line through the
     * middle, 4 pixels in.
     */
    private static BufferedImage createTile(final int type, final Color background, final Color line) {
        final BufferedImage tile = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = tile.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(background);
        g2.fillRect(0, 0, TILE, TILE);
        g2.setColor(line);
        g2.setStroke(new BasicStroke(1));
        if (type == 3 || type == 4) {
            g2.drawLine(0, 0, TILE, TILE);
        }
        if (type == 3 || type == 5) {
            g2.drawLine(0, TILE, TILE, 0);
        }
        if (type == 6) {
            g2.drawLine(0, TILE / 2, TILE, TILE / 2);
        } else if (type == 7) {
            g2.drawLine(TILE / 2, 0, TILE / 2, TILE);
        }
        g2.dispose();
        return tile;
    }
}
