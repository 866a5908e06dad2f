/*
 * Tests PDFtoSVGConverter end to end on PDFs built by TestPdf.write. main takes an input file or
 * folder and an output folder, and each PDF's pages land in a subfolder named after the file. The
 * tests check the SVG markup of each page, the extracted images and the viewer config. They also
 * check that content mode skips the viewer and non-PDF or hidden inputs, and that a failing write
 * aborts convert with a PdfException.
 */
package org.jpedal.examples.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jpedal.TestPdf;
import org.jpedal.exception.PdfException;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.svg.SVGConversionOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFtoSVGConverterTest {

    /**
     * JUnit gives each test a fresh temporary folder, so output from one test never appears in
     * another's listing or existence checks.
     */
    @TempDir
    Path dir;

    private static String read(final Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void writesOneSvgPerPage() throws Exception {
        final File pdf = TestPdf.write(dir.resolve("my sample.pdf").toFile(), null);
        PDFtoSVGConverter.main(new String[]{pdf.getPath(), dir.resolve("out").toString()});

        final Path out = dir.resolve("out/my_sample");
        final String page1 = read(out.resolve("1.svg"));
        assertTrue(page1.contains("<svg x=\"0\" y=\"0\" width=\"935\" height=\"1210\""), page1);
        assertTrue(page1.contains("<text x=\"110\" y=\"140.6\" class=\"s1_1\">Hello standard</text>"));
        assertTrue(page1.contains(">Embedded font text</text>"));
        // The rectangle path and its red fill are checked together; the class g1_1 ties the path
        // to the style rule carrying the fill.
        assertTrue(page1.contains("<path d=\"M110,446.1l152.8,0l0-76.4l-152.8,0Z\" class=\"g1_1\"/>") && page1.contains("fill: #FF0000;"));
        assertTrue(page1.contains("stroke: #0000FF;"), "the blue line");
        // The image element must be clipped, and the JPEG it shows is written beside the SVG under
        // the page's own "1/img" folder.
        assertTrue(page1.contains("<image clip-path=\"url(#c0_1)\"") && Files.exists(out.resolve("1/img/1.jpg")));
        final String page2 = read(out.resolve("2.svg"));
        assertTrue(page2.contains(">Second page</text>") && page2.contains(">Field value</text>"), page2);
        // The PDF has two pages, so a third SVG would mean an extra page was produced.
        assertFalse(Files.exists(out.resolve("3.svg")));
        assertTrue(read(out.resolve("config.js")).contains("\"pageType\":\".svg\""), "the viewer shows the SVG pages");
    }

    @Test
    void directoryInContentModeSkipsOtherFiles() throws Exception {
        final Path in = Files.createDirectory(dir.resolve("in"));
        TestPdf.write(in.resolve("a.pdf").toFile(), null);
        TestPdf.write(in.resolve(".hidden.pdf").toFile(), null);
        Files.writeString(in.resolve("notes.txt"), "not a PDF");
        // The converter reads this property during main; clearing it in finally keeps the mode
        // from leaking into later tests even if main throws.
        System.setProperty("org.jpedal.pdf2html.viewMode", "content");
        try {
            PDFtoSVGConverter.main(new String[]{in.toString(), dir.resolve("out").toString()});
        } finally {
            System.clearProperty("org.jpedal.pdf2html.viewMode");
        }
        assertTrue(read(dir.resolve("out/a/1.svg")).contains(">Hello standard</text>"));
        assertFalse(Files.exists(dir.resolve("out/a/index.html")), "no viewer in content mode");
        try (var names = Files.list(dir.resolve("out"))) {
            // Only "a" may appear: ".hidden.pdf" and "notes.txt" must produce no output folder.
            assertEquals(1, names.count(), "only a.pdf converted");
        }
    }

    @Test
    void failedPageOutputFailsTheConversion() throws Exception {
        final File pdf = TestPdf.write(dir.resolve("a.pdf").toFile(), null);
        final PDFtoSVGConverter converter = new PDFtoSVGConverter(pdf, dir.resolve("out").toFile(), new SVGConversionOptions(), new ContentOptions());
        // Every plain-text write throws, simulating a full disk while page output is written.
        converter.setCustomIO(new DefaultIO(false, false) {
            @Override
            public void writePlainTextFile(final String rootDir, final String path, final StringBuilder content) {
                throw new UncheckedIOException(new IOException("disk full"));
            }
        });
        final PdfException e = assertThrows(PdfException.class, converter::convert);
        // The cause must be the thrown UncheckedIOException itself, showing convert wraps the
        // write error rather than swallowing it.
        assertTrue(e.getCause() instanceof UncheckedIOException, String.valueOf(e.getCause()));
    }
}
