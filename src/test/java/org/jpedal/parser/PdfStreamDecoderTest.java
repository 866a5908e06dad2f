package org.jpedal.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.jpedal.PdfDecoderServer;
import org.jpedal.TestPdf;
import org.jpedal.fonts.PdfFont;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.render.DynamicVectorRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfStreamDecoderTest {

    /** records what the engine draws */
    static class Recorder implements DynamicVectorRenderer {
        final List<String> calls = new ArrayList<>();
        final List<Object[]> shapes = new ArrayList<>(), images = new ArrayList<>(), glyphs = new ArrayList<>();
        Shape clip;

        @Override
        public void init(final int width, final int height, final Color backgroundColor) {
            calls.add("init " + width + 'x' + height + ' ' + backgroundColor.equals(Color.WHITE));
        }

        @Override
        public void drawClip(final GraphicsState gs, final Shape clip, final boolean rebuild) {
            calls.add("clip");
            this.clip = clip;
        }

        @Override
        public void drawShape(final Shape shape, final GraphicsState gs, final int cmd) {
            calls.add("shape");
            shapes.add(new Object[]{shape, gs, cmd});
        }

        @Override
        public int drawImage(final int page, final BufferedImage image, final GraphicsState gs, final boolean cached, final String name, final int previousUse, final int type) {
            calls.add("image");
            images.add(new Object[]{image, gs, clip});
            return images.size();
        }

        @Override
        public void drawGlyph(final float[][] trm, final String unicode, final int code, final PdfFont font, final float size, final float advance, final GraphicsState gs, final Shape outline) {
            if (!"glyph".equals(calls.get(calls.size() - 1))) {
                calls.add("glyph");
            }
            glyphs.add(new Object[]{trm, unicode, font, size, advance, outline});
        }

        @Override
        public void startXForm() {
            calls.add("startXForm");
        }

        @Override
        public void endXForm(final float alpha, final int blendMode) {
            calls.add("endXForm");
        }

        @Override
        public void flagDecodingFinished() {
            calls.add("finished");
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
    }

    @Test
    void drawsThePageContentIntoTheDisplayInUserSpace(@TempDir final Path dir) throws Exception {
        final File pdf = TestPdf.write(dir.resolve("t.pdf").toFile(), null);
        final PdfDecoderServer decoder = new PdfDecoderServer(true);
        decoder.openPdfFile(pdf.getAbsolutePath());
        final Recorder r = new Recorder();
        decoder.addExternalHandler(r, 20);
        decoder.decodePage(1);
        decoder.closePdfFile();

        assertEquals(List.of("init 612x792 true", "glyph", "shape", "shape", "clip", "image", "clip", "glyph", "finished"), r.calls);

        final String text = r.glyphs.stream().map(g -> (String) g[1]).reduce("", String::concat);
        assertEquals("Hello standardEmbedded font textVisit the link", text);
        final Object[] h = r.glyphs.get(0);
        final float[][] trm = (float[][]) h[0];
        assertEquals(24, trm[0][0], 0.01);
        assertEquals(72, trm[2][0], 0.01);
        assertEquals(700, trm[2][1], 0.01);
        assertEquals(24 * 722 / 1000f, (float) h[4], 0.01); // Helvetica 'H' is 722 units wide
        final PdfFont helvetica = (PdfFont) h[2];
        assertEquals("Helvetica", helvetica.getBaseFontName());
        assertFalse(helvetica.isFontEmbedded);
        assertNotNull(h[5]);
        assertTrue(((Shape) h[5]).getBounds2D().getHeight() < 1, "outline is for a 1-unit font");
        final PdfFont dejavu = (PdfFont) r.glyphs.get(14)[2];
        assertEquals("DejaVuSans", dejavu.getBaseFontName());
        assertTrue(dejavu.isFontEmbedded);
        assertEquals("ttf", dejavu.getWebFontType());
        // the subset PDFBox embedded has no Unicode cmap, OS/2, name or post table: the web font gets them
        final TrueTypeFont web = new TTFParser().parse(new RandomAccessReadBuffer(dejavu.getWebFontData()));
        assertTrue(web.getTableMap().keySet().containsAll(List.of("cmap", "OS/2", "name", "post")));
        final int e = web.getUnicodeCmapLookup().getGlyphId('E');
        assertTrue(e > 0 && !web.getGlyph().getGlyph(e).getPath().getBounds2D().isEmpty());
        assertEquals(0, web.getUnicodeCmapLookup().getGlyphId('Z'), "only the glyphs of the subset");

        final GraphicsState fill = (GraphicsState) r.shapes.get(0)[1];
        assertEquals(GraphicsState.FILL, fill.getFillType());
        assertEquals(0xFFFF0000, fill.getNonstrokeColor().getRGB());
        assertEquals(new Rectangle2D.Double(72, 500, 100, 50), ((Shape) r.shapes.get(0)[0]).getBounds2D());
        assertEquals((int) 'f', r.shapes.get(0)[2]);

        final GraphicsState stroke = (GraphicsState) r.shapes.get(1)[1];
        assertEquals(GraphicsState.STROKE, stroke.getFillType());
        assertEquals(0xFF0000FF, stroke.getStrokeColor().getRGB());
        assertEquals(1.5f, ((BasicStroke) stroke.getStroke()).getLineWidth(), 0.001);
        assertEquals(3f, stroke.getCTMAdjustedLineWidth(), 0.001); // 1.5 under a 2x CTM
        assertEquals(new Rectangle2D.Double(200, 400, 300, 0), ((Shape) r.shapes.get(1)[0]).getBounds2D());

        final Object[] image = r.images.get(0);
        assertEquals(40, ((BufferedImage) image[0]).getWidth());
        final float[][] ctm = ((GraphicsState) image[1]).CTM;
        assertEquals(200, ctm[0][0], 0.01);
        assertEquals(100, ctm[1][1], 0.01);
        assertEquals(280, ctm[2][0], 0.01);
        assertEquals(480, ctm[2][1], 0.01);
        assertEquals(new Rectangle2D.Double(300, 500, 100, 100), ((Shape) image[2]).getBounds2D());
        assertNull(r.clip, "the clip is dropped again after Q");
    }

    @Test
    void namesMapToTheIntsTheCodeUses() {
        assertEquals(36, PdfDictionary.getIntKey("T"));
        assertEquals(5668, PdfDictionary.getIntKey("FT"));
        assertEquals(1147962727, PdfDictionary.getIntKey("Subtype"));
        assertEquals(473513531, PdfDictionary.getIntKey("Link"));
        assertEquals(1111314299, PdfDictionary.getIntKey("Normal"));
        assertEquals(-1113876231, PdfDictionary.getIntKey("FileAttachment"));
        assertEquals(1061502534, PdfDictionary.getIntKey("Sound"));
        assertEquals(-2006286978, PdfDictionary.getIntKey("JavaScript"));
    }
}
