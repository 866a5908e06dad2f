/*
 * Stand-in for the PDF engine's renderer type (org.jpedal.render.DynamicVectorRenderer): what a page's
 * content is drawn into. The engine stand-in (PdfDecoderServer.decodePage) calls, for the display
 * registered as handler 20:
 *   init            once at page start, with the crop box size in PDF units and the page background;
 *   drawClip        whenever the clip changes (clip in PDF user space, null = none);
 *   drawShape       for each filled and/or stroked path (PDF user space, gs.getFillType() tells which);
 *   drawImage       for each image; it is drawn into the unit square mapped by gs.CTM;
 *   drawGlyph       for each text glyph;
 *   startXForm / endXForm around form XObjects and transparency groups;
 *   flagDecodingFinished once at page end.
 * All coordinates are PDF user space (y up, origin at the media box origin), before crop or scaling.
 * A renderer that paints onto a screen or image (SwingDisplay) also has the members at the end; they are
 * defaults here, so a display that only writes output (OutputDisplay) needs none of them.
 */
package org.jpedal.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import org.jpedal.fonts.PdfFont;
import org.jpedal.objects.GraphicsState;

public interface DynamicVectorRenderer {

    void init(int width, int height, Color backgroundColor);

    void drawClip(GraphicsState gs, Shape clip, boolean rebuild);

    /** cmd is the PDF operator that painted it as a char value (for example 'f', 'S', 'B'), or 0x53 */
    void drawShape(Shape shape, GraphicsState gs, int cmd);

    /**
     * @param pageNumber page being decoded
     * @param image the decoded image
     * @param gs state whose CTM maps the unit square to the image's place
     * @param alreadyCached true when the same image was drawn before on this page
     * @param name unique name of the image in the document
     * @param previousUse -1, or the id returned for an earlier draw of the same image
     * @param imageType -1
     * @return an id for the drawn image
     */
    int drawImage(int pageNumber, BufferedImage image, GraphicsState gs, boolean alreadyCached, String name, int previousUse, int imageType);

    /**
     * @param Trm text rendering matrix of the glyph in PDF user space, font size included
     *            ([0][0] [0][1] [1][0] [1][1] = a b c d, [2][0] [2][1] = e f)
     * @param unicode the text of the glyph (may be more than one char, or empty when unknown)
     * @param glyphCode the character code in the font
     * @param font the font
     * @param fontSize text font size times horizontal scaling, in text space
     * @param advance horizontal advance of the glyph in PDF user space along the text direction,
     *                character and word spacing included
     * @param gs graphics state: colours, alphas, stroke and gs.getTextRenderType()
     * @param glyphOutline outline of the glyph in glyph space scaled to a 1-unit font (y up), or null
     */
    void drawGlyph(float[][] Trm, String unicode, int glyphCode, PdfFont font, float fontSize, float advance, GraphicsState gs, Shape glyphOutline);

    void startXForm();

    void endXForm(float alpha, int blendMode);

    void flagDecodingFinished();

    void writeCustom(int key, Object value);

    int getValue(int key);

    boolean getBooleanValue(int key);

    // ---- a renderer that paints what it was given (SwingDisplay)

    /** images are kept at the resolution they were decoded in; a display that paints nothing ignores it */
    default void setHiResImageForDisplayMode(final boolean hiRes) {
    }

    /** bounds in PDF user space of all that was drawn, y the top edge; empty for a display that keeps nothing */
    default Rectangle getOccupiedArea() {
        return new Rectangle();
    }

    /** the graphics that paint draws on (its transform maps PDF user space to the target) */
    default void setG2(final Graphics2D g2) {
    }

    /** draws all that was recorded onto the graphics given by setG2; the callers pass null three times */
    default void paint(final Object highlights, final Object viewScaling, final Object userAnnot) {
    }
}
