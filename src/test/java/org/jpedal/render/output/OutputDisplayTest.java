package org.jpedal.render.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfPaint;
import org.jpedal.fonts.PdfFont;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HTMLDisplay;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.svg.SVGConversionOptions;
import org.jpedal.render.output.svg.SVGDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the displays through the renderer calls the engine makes for a page, and reads what they
 * write.
 */
class OutputDisplayTest {

    private static final PdfFont HELVETICA = new PdfFont("F1", "Helvetica", false, false, false, null, null);
    private static final PdfFont TIMES = new PdfFont("F2", "Times-Roman", false, false, false, null, null);
    /** default scaling: a 612 x 792 page is 935 x 1210 pixels */
    private static final float S = 1.5277778f;

    private static PageMetrics metrics(final ConversionOptions options, final int pages) {
        final PdfPageData pageData = new PdfPageData();
        for (int page = 1; page <= pages; page++) {
            pageData.setPage(page, new float[]{0, 0, 612, 792}, 0);
        }
        return new PageMetrics(pageData, pages, options);
    }

    /** draws text with every glyph half an em wide, plus extra space before the glyphs at the given indexes */
    private static void text(final OutputDisplay display, final String text, float x, final float y, final float size, final PdfFont font,
                             final float extraGap, final int... gapBefore) {
        final GraphicsState gs = new GraphicsState();
        for (int i = 0; i < text.length(); i++) {
            for (final int gap : gapBefore) {
                x += gap == i ? extraGap * size : 0;
            }
            display.drawGlyph(new float[][]{{size, 0, 0}, {0, size, 0}, {x, y, 1}}, text.substring(i, i + 1), text.charAt(i), font, size, size / 2, gs, null);
            x += size / 2;
        }
    }

    /** the page content of the test: a filled rectangle, a line of text, a clipped image */
    private static void drawPage(final OutputDisplay display) {
        display.init(612, 792, Color.WHITE);
        final GraphicsState fill = new GraphicsState();
        fill.setNonstrokeColor(new PdfColor(200, 230, 255));
        display.drawShape(new Rectangle2D.Float(50, 600, 300, 120), fill, 'f');
        text(display, "Hello World", 72, 680, 18, HELVETICA, 0);

        final Area clip = new Area(new Ellipse2D.Float(100, 300, 200, 150));
        final GraphicsState imageState = new GraphicsState();
        imageState.setClippingShape(clip);
        display.drawClip(imageState, clip, false);
        imageState.CTM = new float[][]{{300, 0, 0}, {0, 150, 0}, {50, 300, 1}};
        final BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xFF0000);
        display.drawImage(1, image, imageState, false, "Im1", -1, -1);
        display.drawClip(new GraphicsState(), null, false);
        display.flagDecodingFinished();
    }

    private static String read(final Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void htmlPageHasRealTextAtItsPlaceOverSvgShapesAndTheClippedImage(@TempDir final Path dir) throws Exception {
        final HTMLConversionOptions options = new HTMLConversionOptions();
        final DefaultIO io = new DefaultIO(true, false);
        final HTMLDisplay display = new HTMLDisplay(dir + File.separator, 1, metrics(options, 1), options, new ContentOptions(), new ObjectStore());
        display.setIO(io);
        drawPage(display);
        io.completeDocument();

        final String html = read(dir.resolve("1.html"));
        assertTrue(html.contains("class=\"t s1_1\">Hello World</span>"), html);
        final Matcher position = Pattern.compile("#t1_1\\{left:(\\d+)px;bottom:(\\d+)px;").matcher(html);
        assertTrue(position.find(), html);
        assertEquals(Math.round(72 * S), Integer.parseInt(position.group(1)));
        // the span's line box ends below the baseline by less than the font size
        final float baselineFromBottom = 680 * S;
        final int bottom = Integer.parseInt(position.group(2));
        assertTrue(bottom < baselineFromBottom && bottom > baselineFromBottom - 18 * S, "bottom " + bottom);
        assertTrue(html.contains("data=\"1/1.svg\""), html);

        final String svg = read(dir.resolve("1/1.svg"));
        assertTrue(svg.contains("fill: #C8E6FF;"), svg);
        assertTrue(svg.contains("<path d=\"M76.4,293.3"), svg);
        assertTrue(svg.contains("<image clip-path=\"url(#c0_1)\" x=\"76.4\" y=\"522.5\" width=\"458\" height=\"229\" xlink:href=\"img/1.jpg\"/>"), svg);
        assertTrue(svg.contains("<clipPath id=\"c0_1\">"), svg);
        assertTrue(Files.size(dir.resolve("1/img/1.jpg")) > 0);
    }

    @Test
    void svgPageWritesTextElementsOnTheBaseline(@TempDir final Path dir) throws Exception {
        final SVGConversionOptions options = new SVGConversionOptions();
        final DefaultIO io = new DefaultIO(false, true);
        final SVGDisplay display = new SVGDisplay(dir + File.separator, 1, metrics(options, 1), options, new ContentOptions(), new ObjectStore());
        display.setIO(io);
        drawPage(display);

        final String svg = read(dir.resolve("1.svg"));
        assertTrue(svg.contains("<text x=\"110\" y=\"171.1\" class=\"s1_1\">Hello World</text>"), svg);
        assertTrue(svg.contains("xlink:href=\"1/img/1.png\""), svg);
        assertTrue(Files.exists(dir.resolve("1/img/1.png")));
    }

    @Test
    void viewerModeWritesViewerConfigThumbnailsAndSearchText(@TempDir final Path dir) throws Exception {
        final HTMLConversionOptions options = new HTMLConversionOptions();
        final PageMetrics metrics = metrics(options, 2);
        final ObjectStore document = new ObjectStore();
        final DefaultIO io = new DefaultIO(true, false);
        for (int page = 1; page <= 2; page++) {
            final HTMLDisplay display = new HTMLDisplay(dir + File.separator, page, metrics, options, new IDRViewerOptions(), document);
            display.setIO(io);
            display.writeCustom(34, "report.pdf");
            text(display, "Page " + page, 72, 700, 12, HELVETICA, 0);
            display.flagDecodingFinished();
        }
        io.completeDocument();

        assertTrue(Files.exists(dir.resolve("index.html")));
        assertTrue(Files.exists(dir.resolve("assets/idrviewer.js")));
        final String config = read(dir.resolve("config.js"));
        assertTrue(config.contains("\"title\":\"report\",\"pagecount\":2,\"pages\":[1,2]"), config);
        assertTrue(config.contains("\"thumbnails\":true,\"thumbnailType\":\".jpg\",\"search\":true,\"viewerUI\":\"Complete\""), config);
        assertTrue(Files.exists(dir.resolve("thumbnails/1.jpg")) && Files.exists(dir.resolve("thumbnails/2.jpg")));
        final String search = read(dir.resolve("search.js"));
        assertTrue(search.contains("IDRViewer.searchText[1] = \"Page 1\";\nIDRViewer.searchText[2] = \"Page 2\";"), search);
        assertTrue(read(dir.resolve("2.html")).startsWith("<!DOCTYPE html>"));
    }

    @Test
    void aGradientInSvgModeIsDecodedAgainOntoARasterBackground(@TempDir final Path dir) throws Exception {
        final HTMLConversionOptions options = new HTMLConversionOptions();
        final PageMetrics metrics = metrics(options, 1);
        final DefaultIO io = new DefaultIO(false, false);
        final GraphicsState gradient = new GraphicsState();
        gradient.setNonstrokeColor(new PdfPaint(new GradientPaint(0, 0, Color.RED, 300, 0, Color.BLUE)));

        final HTMLDisplay first = new HTMLDisplay(dir + File.separator, 1, metrics, options, new ContentOptions(), null);
        first.setIO(io);
        first.drawShape(new Rectangle2D.Float(0, 0, 300, 300), gradient, 'f');
        first.flagDecodingFinished();
        assertTrue(first.needsRedecode());
        assertFalse(Files.exists(dir.resolve("1.html")));

        final HTMLDisplay second = new HTMLDisplay(dir + File.separator, 1, metrics, options, new ContentOptions(), null);
        second.setIO(io);
        second.setIsRedecode(true, true);
        second.drawShape(new Rectangle2D.Float(0, 0, 300, 300), gradient, 'f');
        second.flagDecodingFinished();
        assertFalse(second.needsRedecode());
        final String svg = read(dir.resolve("1/1.svg"));
        assertTrue(svg.contains("<image x=\"0\" y=\"0\" width=\"935\" height=\"1210\" xlink:href=\"img/1.jpg\" />"), svg);
        assertFalse(svg.contains("<path"), svg);
        final BufferedImage background = ImageIO.read(dir.resolve("1/img/1.jpg").toFile());
        final int bottomLeft = background.getRGB(5, 1205);
        assertTrue((bottomLeft >> 16 & 0xFF) > 200 && (bottomLeft & 0xFF) < 80, Integer.toHexString(bottomLeft));
    }

    /** collects the text blocks a page is split into */
    private static final class BlockCollector extends OutputDisplay {
        private final List<TextBlock> blocks = new ArrayList<>();

        private BlockCollector(final ConversionOptions options) {
            super(4, null, 1, metrics(options, 1), options, new ContentOptions(), null);
        }

        @Override
        protected void completeOutput() {
        }

        @Override
        protected void writeOutTextBlock(final TextBlock textBlock) {
            blocks.add(textBlock);
        }

        private List<String> texts() {
            flushText();
            final List<String> texts = new ArrayList<>();
            for (final TextBlock block : blocks) {
                texts.add((block.isNewLine() ? "\n" : "") + block.getOutputString(true) + (block.needsTrailingSpace() ? "|" : ""));
            }
            return texts;
        }
    }

    @Test
    void textIsSplitIntoBlocksAtWideGapsFontChangesAndNewLines() {
        final BlockCollector display = new BlockCollector(new HTMLConversionOptions());
        // a gap of 0.3 em stands for a space, one of 4 em splits the line, a 0.05 em gap is spacing
        text(display, "onetwo", 72, 700, 10, HELVETICA, 0.3f, 3);
        text(display, "far", 240, 700, 10, HELVETICA, 0.05f, 1);
        text(display, "serif", 260, 700, 10, TIMES, 0);
        text(display, "big", 290, 700, 14, TIMES, 0);
        text(display, "next", 72, 680, 10, HELVETICA, 0);
        assertEquals(List.of("one two|", "far", "serif", "big", "\nnext"), display.texts());

        final TextBlock first = display.blocks.get(0);
        assertTrue(first.getOutputGlyphs().get(3).hasAdditionalSpace());
        assertEquals("onetwo", first.getOutputString(false));
        // the space stands in for 0.25 em of the 0.3 em gap, the rest is the next glyph's spacing
        assertEquals(0.5f, first.getSpacingValues().get(4), 1e-4);
        assertEquals(0.5f, display.blocks.get(1).getSpacingValues().get(1), 1e-4);
        assertEquals(0.5f / 3, display.blocks.get(1).getSpacing(), 1e-4);
    }

    @Test
    void glyphsOrWordsStaySeparateWhenTheOptionsAskForIt() {
        final HTMLConversionOptions glyphs = new HTMLConversionOptions();
        glyphs.setKeepGlyfsSeparate(true);
        final BlockCollector perGlyph = new BlockCollector(glyphs);
        text(perGlyph, "ab c", 72, 700, 10, HELVETICA, 0);
        assertEquals(List.of("a", "b", " ", "c"), perGlyph.texts());

        final HTMLConversionOptions words = new HTMLConversionOptions();
        words.setSeparateToWords(true);
        final BlockCollector perWord = new BlockCollector(words);
        text(perWord, "ab cd", 72, 700, 10, HELVETICA, 0);
        text(perWord, "ef", 160, 700, 10, HELVETICA, 0);
        assertEquals(List.of("ab ", "cd|", "ef"), perWord.texts());
    }
}
