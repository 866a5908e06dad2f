/*
 * Stand-in for the PDF engine's Java2D renderer (org.jpedal.render.SwingDisplay): a display that keeps
 * what the content decoder draws (filled and stroked shapes, glyph outlines, images, each with its colour,
 * alpha and clip, all in PDF user space) and paints it, in order, onto the Graphics2D given by setG2.
 */
package org.jpedal.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.fonts.PdfFont;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;

public class SwingDisplay implements DynamicVectorRenderer {

    /** one drawn item: a shape (with the fill type) or an image (with the transform from image pixels) */
    private static final class Item {
        final Shape shape;
        final GraphicsState gs;
        final int fillType;
        final Stroke stroke;
        final BufferedImage image;
        final AffineTransform imageTransform;

        Item(final Shape shape, final GraphicsState gs, final int fillType, final Stroke stroke, final BufferedImage image, final AffineTransform imageTransform) {
            this.shape = shape;
            this.gs = gs;
            this.fillType = fillType;
            this.stroke = stroke;
            this.image = image;
            this.imageTransform = imageTransform;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private Rectangle2D occupied;
    private Graphics2D g2;

    /** the page number, background flag and default size change nothing here; the store is not needed */
    public SwingDisplay(final int pageNumber, final boolean addBackground, final int defaultSize, final ObjectStore objectStore) {
    }

    /** an item that covers no area (a space glyph) does not count in the occupied area */
    private void add(final Item item, final Rectangle2D bounds) {
        items.add(item);
        if (!bounds.isEmpty()) {
            occupied = occupied == null ? bounds : occupied.createUnion(bounds);
        }
    }

    /** the stroke with its width (and dashes) taken from PDF units into user space through the CTM */
    private static Stroke userStroke(final GraphicsState gs) {
        final BasicStroke s = gs.getStroke() instanceof BasicStroke ? (BasicStroke) gs.getStroke() : new BasicStroke();
        final float factor = s.getLineWidth() == 0 ? 1 : gs.getCTMAdjustedLineWidth() / s.getLineWidth();
        float[] dash = s.getDashArray();
        if (dash != null) {
            dash = dash.clone();
            for (int i = 0; i < dash.length; i++) {
                dash[i] *= factor;
            }
        }
        return new BasicStroke(gs.getCTMAdjustedLineWidth(), s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), dash, s.getDashPhase() * factor);
    }

    private void addShape(final Shape shape, final GraphicsState gs, final int fillType) {
        final Stroke stroke = userStroke(gs);
        final Rectangle2D bounds = fillType == GraphicsState.FILL ? shape.getBounds2D() : stroke.createStrokedShape(shape).getBounds2D();
        add(new Item(shape, gs, fillType, stroke, null, null), bounds);
    }

    @Override
    public void init(final int width, final int height, final Color backgroundColor) {
    }

    /** each drawn item carries its clip in its GraphicsState */
    @Override
    public void drawClip(final GraphicsState gs, final Shape clip, final boolean rebuild) {
    }

    @Override
    public void drawShape(final Shape shape, final GraphicsState gs, final int cmd) {
        addShape(shape, gs, gs.getFillType());
    }

    @Override
    public int drawImage(final int pageNumber, final BufferedImage image, final GraphicsState gs, final boolean alreadyCached, final String name, final int previousUse, final int imageType) {
        final float[][] m = gs.CTM;
        // unit square to user space, after image pixels (y down) to the unit square (y up)
        final AffineTransform at = new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]);
        at.translate(0, 1);
        at.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
        add(new Item(null, gs, GraphicsState.FILL, null, image, at), at.createTransformedShape(new Rectangle(image.getWidth(), image.getHeight())).getBounds2D());
        return items.size();
    }

    /** a glyph is drawn as its outline; one without an outline (a Type 3 glyph) is not drawn */
    @Override
    public void drawGlyph(final float[][] Trm, final String unicode, final int glyphCode, final PdfFont font, final float fontSize, final float advance, final GraphicsState gs, final Shape glyphOutline) {
        if (glyphOutline != null && gs.getTextRenderType() != 0) {
            final AffineTransform at = new AffineTransform(Trm[0][0], Trm[0][1], Trm[1][0], Trm[1][1], Trm[2][0], Trm[2][1]);
            addShape(at.createTransformedShape(glyphOutline), gs, gs.getTextRenderType());
        }
    }

    @Override
    public void startXForm() {
    }

    /**
     * The group's alpha and blend mode are ignored in this stub, so items inside a transparency
     * group paint with only their own alpha, unlike a PDF group, whose alpha applies to everything
     * drawn inside it.
     */
    @Override
    public void endXForm(final float alpha, final int blendMode) {
    }

    @Override
    public void flagDecodingFinished() {
    }

    @Override
    public void writeCustom(final int key, final Object value) {
    }

    @Override
    public int getValue(final int key) {
        return 0;
    }

    @Override
    public boolean getBooleanValue(final int key) {
        return false;
    }

    /** the area drawn on: x, width and height in PDF user space, y its top edge (the highest y) */
    @Override
    public Rectangle getOccupiedArea() {
        final Rectangle area = occupied == null ? new Rectangle() : occupied.getBounds();
        area.y += area.height;
        return area;
    }

    @Override
    public void setG2(final Graphics2D g2) {
        this.g2 = g2;
    }

    @Override
    public void paint(final Object highlights, final Object viewScaling, final Object userAnnot) {
        final Shape savedClip = g2.getClip();
        final Composite savedComposite = g2.getComposite();
        for (final Item item : items) {
            g2.setClip(savedClip);
            if (item.gs.getClippingShape() != null) {
                g2.clip(item.gs.getClippingShape());
            }
            if (item.image != null) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, item.gs.getAlpha(GraphicsState.FILL)));
                g2.drawImage(item.image, item.imageTransform, null);
                continue;
            }
            if (item.fillType == GraphicsState.FILL || item.fillType == GraphicsState.FILLSTROKE) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, item.gs.getAlpha(GraphicsState.FILL)));
                g2.setPaint(item.gs.getNonstrokeColor().getPaint());
                g2.fill(item.shape);
            }
            if (item.fillType == GraphicsState.STROKE || item.fillType == GraphicsState.FILLSTROKE) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, item.gs.getAlpha(GraphicsState.STROKE)));
                g2.setPaint(item.gs.getStrokeColor().getPaint());
                g2.setStroke(item.stroke);
                g2.draw(item.shape);
            }
        }
        g2.setClip(savedClip);
        g2.setComposite(savedComposite);
    }
}
