/*
 * Feeds glyphs straight into output displays the way the page renderer does, through the text()
 * helper, which places each glyph with its own text matrix. One test runs HTMLDisplay over two
 * pages that share metrics, an ObjectStore and a DefaultIO, then checks the viewer files written
 * once the IO completes the document. The other tests use BlockCollector, a display that keeps
 * text blocks instead of writing them, to see where text is split and which spacing is recorded.
 */
package org.jpedal.render.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.fonts.PdfFont;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HTMLDisplay;
import org.jpedal.render.output.io.DefaultIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the displays through the renderer calls the engine makes for a page, and reads what they
 * write.
 */
class OutputDisplayTest {

    /**
     * Two distinct font objects; moving from one to the other is one of the changes that splits a
     * block in the split test.
     */
    private static final PdfFont HELVETICA = new PdfFont("F1", "Helvetica", false, false, false, null, null);
    private static final PdfFont TIMES = new PdfFont("F2", "Times-Roman", false, false, false, null, null);

    private static PageMetrics metrics(final ConversionOptions options, final int pages) {
        final PdfPageData pageData = new PdfPageData();
        for (int page = 1; page <= pages; page++) {
            // Every page is a 612 by 792 box with rotation 0.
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
                // Adds the extra gap once for each listed index equal to i, and the gap carries
                // over to every later glyph. Example: size 10 with a gap of 0.3 at index 3 shifts
                // the fourth glyph and all after it right by 3.
                x += gap == i ? extraGap * size : 0;
            }
            // The matrix scales by size and moves to (x, y); size / 2 is the glyph width, matching
            // the advance below.
            display.drawGlyph(new float[][]{{size, 0, 0}, {0, size, 0}, {x, y, 1}}, text.substring(i, i + 1), text.charAt(i), font, size, size / 2, gs, null);
            // Advances half an em, so at size 10 the glyphs sit 5 units apart.
            x += size / 2;
        }
    }

    private static String read(final Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void viewerModeWritesViewerConfigThumbnailsAndSearchText(@TempDir final Path dir) throws Exception {
        final HTMLConversionOptions options = new HTMLConversionOptions();
        final PageMetrics metrics = metrics(options, 2);
        final ObjectStore document = new ObjectStore();
        final DefaultIO io = new DefaultIO(true, false);
        for (int page = 1; page <= 2; page++) {
            // Each page gets its own display, while metrics, the ObjectStore and the IO are
            // shared, which is how the document-wide files gather both pages.
            final HTMLDisplay display = new HTMLDisplay(dir + File.separator, page, metrics, options, new IDRViewerOptions(), document);
            display.setIO(io);
            // The file name passed here becomes the title report in config.js, without .pdf.
            display.writeCustom(34, "report.pdf");
            text(display, "Page " + page, 72, 700, 12, HELVETICA, 0);
            // Ends the page, so its HTML such as 2.html is written.
            display.flagDecodingFinished();
        }
        // config.js, search.js and the thumbnails are only checked after this call, which finishes
        // the document.
        io.completeDocument();

        assertTrue(Files.exists(dir.resolve("index.html")));
        assertTrue(Files.exists(dir.resolve("assets/idrviewer.js")));
        final String config = read(dir.resolve("config.js"));
        assertTrue(config.contains("\"title\":\"report\",\"pagecount\":2,\"pages\":[1,2]"), config);
        assertTrue(config.contains("\"thumbnails\":true,\"thumbnailType\":\".jpg\",\"search\":true,\"viewerUI\":\"Complete\""), config);
        assertTrue(Files.exists(dir.resolve("thumbnails/1.jpg")) && Files.exists(dir.resolve("thumbnails/2.jpg")));
        final String search = read(dir.resolve("search.js"));
        // The search file holds one line per page with that page's extracted text, in page order.
        assertTrue(search.contains("IDRViewer.searchText[1] = \"Page 1\";\nIDRViewer.searchText[2] = \"Page 2\";"), search);
        assertTrue(read(dir.resolve("2.html")).startsWith("<!DOCTYPE html>"));
    }

    /** collects the text blocks a page is split into */
    private static final class BlockCollector extends OutputDisplay {
        private final List<TextBlock> blocks = new ArrayList<>();

        private BlockCollector(final ConversionOptions options) {
            // Builds single-page metrics from the same options, so the split settings reach the
            // base display.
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
            // Flushes the block still being built, since the last glyphs drawn have not reached
            // writeOutTextBlock yet.
            flushText();
            final List<String> texts = new ArrayList<>();
            for (final TextBlock block : blocks) {
                // Encodes each block as a newline when it starts a new line, then its text with
                // spaces, then | when it needs a trailing space.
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
        // "onetwo" joins as "one two", and "far" starts at 240, far past the end of "onetwo" at
        // about 105. "serif" and "big" split on the font and size changes, and "next" sits 20
        // units lower, so it starts a new line.
        assertEquals(List.of("one two|", "far", "serif", "big", "\nnext"), display.texts());

        final TextBlock first = display.blocks.get(0);
        // The fourth glyph, t, carries the inserted space.
        assertTrue(first.getOutputGlyphs().get(3).hasAdditionalSpace());
        // Passing false leaves out the inserted space, giving the glyphs alone.
        assertEquals("onetwo", first.getOutputString(false));
        // the space stands in for 0.25 em of the 0.3 em gap, the rest is the next glyph's spacing
        assertEquals(0.5f, first.getSpacingValues().get(4), 1e-4);
        // In "far" the 0.05 em gap before index 1 is 0.5 units at size 10, recorded as that
        // glyph's spacing.
        assertEquals(0.5f, display.blocks.get(1).getSpacingValues().get(1), 1e-4);
        // The block's spacing is the 0.5 spread over its three glyphs.
        assertEquals(0.5f / 3, display.blocks.get(1).getSpacing(), 1e-4);
    }

    @Test
    void glyphsOrWordsStaySeparateWhenTheOptionsAskForIt() {
        final HTMLConversionOptions glyphs = new HTMLConversionOptions();
        glyphs.setKeepGlyfsSeparate(true);
        final BlockCollector perGlyph = new BlockCollector(glyphs);
        text(perGlyph, "ab c", 72, 700, 10, HELVETICA, 0);
        // With glyphs kept separate, every glyph, the space included, becomes its own block.
        assertEquals(List.of("a", "b", " ", "c"), perGlyph.texts());

        final HTMLConversionOptions words = new HTMLConversionOptions();
        words.setSeparateToWords(true);
        final BlockCollector perWord = new BlockCollector(words);
        text(perWord, "ab cd", 72, 700, 10, HELVETICA, 0);
        text(perWord, "ef", 160, 700, 10, HELVETICA, 0);
        // Split into words, the space stays with the word before it. "cd" gets | because "ef"
        // follows on the same line after a gap.
        assertEquals(List.of("ab ", "cd|", "ef"), perWord.texts());
    }
}
