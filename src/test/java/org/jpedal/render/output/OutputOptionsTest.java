/*
 * Builds HTMLConversionOptions, IDRViewerOptions and ContentOptions from system properties and
 * key-value maps. It then checks the values read, the error text for values that cannot be used,
 * and how page ranges and fit scaling reach PageMetrics. System properties set here are cleared in
 * finally, because other tests in the same JVM read the same keys.
 */
package org.jpedal.render.output;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.print.attribute.standard.PageRanges;

import org.jpedal.objects.PdfPageData;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.junit.jupiter.api.Test;

/**
 * Options from system properties, the command line map and setters; errors; page ranges.
 */
class OutputOptionsTest {

    @Test
    void theMapOverridesSystemPropertiesAndBothFormsOfKeyWork() {
        // Set before the options are built; the map below also sets the text mode, and its value
        // wins.
        System.setProperty("org.jpedal.pdf2html.textMode", "IMAGE_REALTEXT");
        System.setProperty("org.jpedal.pdf2html.inlineSVG", "true");
        try {
            final Map<String, String> map = new LinkedHashMap<>();
            // Short --keys and full property keys both work, and the lower-case mode name still
            // maps to its enum value.
            map.put("--text-mode", "svg_shapetext_selectable");
            // A WxH value selects fit-width-height scaling and keeps both numbers.
            map.put("--scaling", "800x600");
            map.put("org.jpedal.pdf2html.realPageRange", "2-3");
            // A key that is not an option, such as --input, adds no error, as the empty getErrors
            // shows.
            map.put("--input", "in.pdf");
            final HTMLConversionOptions options = new HTMLConversionOptions(map);

            assertEquals("", options.getErrors());
            assertEquals(ConversionOptions.TextMode.SVG_SHAPETEXT_SELECTABLE, options.getTextMode());
            // Comes from the system property alone, since the map does not set it.
            assertTrue(options.getInlineSVG());
            assertEquals(ConversionOptions.ScalingMode.FITWIDTHHEIGHT, options.getScalingMode());
            assertArrayEquals(new int[]{800, 600}, options.getScalingFitWidthHeight());
            assertTrue(options.getRealPageRange().contains(3) && !options.getRealPageRange().contains(1));
            // notSet is false for a key the map gave under its short form, and true for a key
            // given nowhere.
            assertFalse(options.notSet("org.jpedal.pdf2html.scaling"));
            assertTrue(options.notSet("org.jpedal.pdf2html.logicalPageRange"));
        } finally {
            System.clearProperty("org.jpedal.pdf2html.textMode");
            System.clearProperty("org.jpedal.pdf2html.inlineSVG");
        }
    }

    @Test
    void valuesThatCannotBeUsedAreCollectedAndLeaveTheDefaults() {
        final Map<String, String> map = new LinkedHashMap<>();
        map.put("--scaling", "big");
        map.put("--text-mode", "fancy");
        map.put("--real-page-range", "x-y");
        map.put("--omit-name-dir", "maybe");
        map.put("--included-fonts", "WOFF,TTC");
        final HTMLConversionOptions options = new HTMLConversionOptions(map);
        for (final String key : map.keySet()) {
            // Each failing key is reported with its value as given, in the form "Setting key
            // failed with value: value".
            assertTrue(options.getErrors().contains("Setting " + key + " failed with value: " + map.get(key)), options.getErrors());
        }
        // A failed value leaves the default in place; a page range that cannot be parsed stays
        // null.
        assertEquals(ConversionOptions.ScalingMode.SCALE, options.getScalingMode());
        assertEquals(ConversionOptions.TextMode.SVG_REALTEXT, options.getTextMode());
        assertNull(options.getRealPageRange());

        final Map<String, String> viewer = new LinkedHashMap<>();
        viewer.put("--viewer-ui", "nope");
        viewer.put("--output-thumbnails", "yes");
        viewer.put("--thumbnail-max-width", "-3");
        final String errors = new IDRViewerOptions(viewer).getErrors();
        // Three bad viewer values give three error lines.
        assertEquals(3, errors.split("\n").length, errors);
        // other output modes skip the viewer's key but check the keys all modes share
        final String contentErrors = new ContentOptions(viewer).getErrors();
        // Here "nope" is the --viewer-ui value, the key that only the viewer checks.
        assertEquals(2, contentErrors.split("\n").length, contentErrors);
        assertFalse(contentErrors.contains("nope"), contentErrors);
    }

    private static PageMetrics metrics(final ConversionOptions options) {
        final PdfPageData pageData = new PdfPageData();
        for (int page = 1; page <= 4; page++) {
            // Page 4 is rotated 90 degrees; the others are upright.
            pageData.setPage(page, new float[]{0, 0, 612, 792}, page == 4 ? 90 : 0);
        }
        return new PageMetrics(pageData, 4, options);
    }

    @Test
    void pageRangesSelectAndNumberTheOutputPages() {
        final HTMLConversionOptions real = new HTMLConversionOptions();
        real.setRealPageRange(new PageRanges("2-3"));
        final PageMetrics realMetrics = metrics(real);
        // A real range keeps the full page count and the PDF numbering, so page 3 stays output
        // page 3.
        assertEquals(4, realMetrics.getPageCount());
        assertEquals(3, realMetrics.getOutputPageNumber(3));

        final HTMLConversionOptions logical = new HTMLConversionOptions();
        logical.setLogicalPageRange(new PageRanges("2-3,7"));
        final PageMetrics logicalMetrics = metrics(logical);
        // A logical range counts only the pages in it that exist. 7 is past page 4, so pages 2 and
        // 3 remain, numbered 1 and 2, and a page outside the range maps to -1.
        assertEquals(2, logicalMetrics.getPageCount());
        assertEquals(1, logicalMetrics.getOutputPageNumber(2));
        assertEquals(2, logicalMetrics.getOutputPageNumber(3));
        assertEquals(-1, logicalMetrics.getOutputPageNumber(1));

        final Map<String, String> fit = new LinkedHashMap<>();
        fit.put("--scaling", "fitWidth800");
        final PageMetrics fitMetrics = metrics(new HTMLConversionOptions(fit));
        // fitWidth800 scales a 612-wide page by 800/612, so 612 times the factor truncates to 800.
        assertEquals(800, (int) (612 * fitMetrics.getPageScaling(1)));
        // a turned page fits its shown width, the PDF height
        assertEquals(800, (int) (792 * fitMetrics.getPageScaling(4)));
    }
}
