/*
 * Tests BuildVuHtml end to end by writing PDFs with TestPdf or PDFBox and running the converter.
 * The tests then read the HTML, SVG, image and annotation files it writes. Runs whose code path
 * ends in System.exit go through runJvm in a separate JVM, so the test JVM survives and the exit
 * code can be checked. Tests that set converter system properties clear them in finally so the
 * tests stay independent.
 */
package org.jpedal.examples.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType2;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.jpedal.TestPdf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildVuHtmlTest {

    @TempDir
    Path dir;

    private static String read(final Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** runs BuildVuHtml in its own JVM (it ends with System.exit on these paths); gives exit code + output */
    private static String runJvm(final String... args) throws Exception {
        return runJvm(List.of(), args);
    }

    /**
     * The child JVM uses this JVM's java.home and class path with headless AWT, and stderr is
     * merged into stdout. All output is read before waitFor, so a full pipe cannot stall the
     * child. The result starts with the exit code and a newline, e.g. "1\n..." for a failed run.
     */
    private static String runJvm(final List<String> jvmOptions, final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true"));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), BuildVuHtml.class.getName()));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor() + "\n" + out;
    }

    @Test
    void convertsPdfToViewerAndPages() throws Exception {
        final File pdf = TestPdf.write(dir.resolve("sample.pdf").toFile(), null);
        BuildVuHtml.main(new String[]{pdf.getPath(), dir.resolve("out").toString()});

        final Path out = dir.resolve("out/sample");
        assertTrue(read(out.resolve("index.html")).contains("config.js"), "viewer");
        assertTrue(Files.exists(out.resolve("2.html")));
        final String page = read(out.resolve("1.html"));
        assertTrue(page.matches("(?s).*<span id=\"t1_1\" class=\"t s1_1\">Hello standard</span>.*"), page);
        // Points become pixels at a scale of about 1.528, so x = 72 pt gives 110 px.
        assertTrue(page.contains("#t1_1{left:110px;"), "text placed at x = 72pt");
        assertTrue(page.contains(">Embedded font text</span>"));
        // The captured group is the font file's path relative to the page, used next to check that
        // the file exists and is not near-empty.
        final Matcher font = Pattern.compile("url\\('(fonts/DejaVuSans_\\d+_0_R.woff)'\\)").matcher(page);
        assertTrue(font.find(), "the embedded font as a web font");
        assertTrue(Files.size(out.resolve(font.group(1))) > 1000);
        final String svg = read(out.resolve("1/1.svg"));
        assertTrue(svg.contains("fill: #FF0000;") && svg.contains("stroke: #0000FF;"), svg);
        // The rectangle at 72,500 sized 100 by 50 pt gives width 152.8 and height 76.4 px. Its
        // lower edge (792 - 500) * 1.528 = 446.1 counts down from the top, because the y axis is
        // flipped.
        assertTrue(svg.contains("<path d=\"M110,446.1l152.8,0l0-76.4l-152.8,0Z\""), "the red rectangle in page pixels");
        assertTrue(svg.matches("(?s).*<image clip-path=\"url\\(#c0_1\\)\"[^>]*xlink:href=\"img/1.jpg\"/>.*"), "the clipped image");
        assertTrue(Files.exists(out.resolve("1/img/1.jpg")));
        final String annotations = read(out.resolve("annotations.json"));
        // The link rectangle 72,295 sized 100 by 20 pt becomes x 110, top (792 - 315) * 1.528 ≈
        // 729, width 153 and height 30 pixels.
        assertTrue(annotations.matches(".*\"type\":\"Link\",\"bounds\":\\[110,729,153,30],\"objref\":\"\\d+\",\"action\":\\{\"type\":\"URI\",\"uri\":\"" + TestPdf.LINK + "\"}.*"), annotations);
        // page 2: the form field is drawn into the page, the square annotation becomes an image
        assertTrue(read(out.resolve("2.html")).contains(">Field value</span>"));
        // The group captures the path of the PNG written for the square's appearance, checked to
        // exist below.
        final Matcher square = Pattern.compile("\"type\":\"Square\",\"bounds\":\\[458,231,124,62],\"objref\":\"\\d+\",\"appearance\":\"(2/annots/\\d+.png)\"").matcher(annotations);
        assertTrue(square.find(), annotations);
        assertTrue(Files.exists(out.resolve(square.group(1))));
    }

    /** a rectangle filled through a shading pattern, red at its left and blue at its right, is painted onto a raster background */
    @Test
    void shadingPatternFillIsDecodedAgainOntoARasterBackground() throws Exception {
        final File pdf = dir.resolve("shade.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage(new PDRectangle(300, 200));
            doc.addPage(page);
            // A type 2 function with exponent N = 1 blends linearly from red C0 to blue C1 over
            // the domain 0 to 1. The axial shading maps it across x from 50 to 250, the same span
            // as the filled rectangle.
            final COSDictionary function = new COSDictionary();
            function.setInt(COSName.FUNCTION_TYPE, 2);
            function.setItem(COSName.DOMAIN, COSArray.ofCOSIntegers(List.of(0, 1)));
            function.setItem(COSName.C0, COSArray.ofCOSIntegers(List.of(1, 0, 0)));
            function.setItem(COSName.C1, COSArray.ofCOSIntegers(List.of(0, 0, 1)));
            function.setInt(COSName.N, 1);
            final PDShadingType2 shading = new PDShadingType2(new COSDictionary());
            shading.setShadingType(PDShading.SHADING_TYPE2);
            shading.setColorSpace(PDDeviceRGB.INSTANCE);
            shading.setCoords(COSArray.ofCOSIntegers(List.of(50, 0, 250, 0)));
            shading.setFunction(new PDFunctionType2(function));
            final PDShadingPattern pattern = new PDShadingPattern();
            pattern.setShading(shading);
            page.setResources(new PDResources());
            final COSName name = page.getResources().add(pattern);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // The fill colour names the pattern resource; the pattern colour space has no
                // underlying colour space because a shading pattern carries its own colours.
                cs.setNonStrokingColor(new PDColor(name, new PDPattern(null)));
                cs.addRect(50, 50, 200, 100);
                cs.fill();
            }
            doc.save(pdf);
        }
        BuildVuHtml.main(new String[]{pdf.getPath(), dir.resolve("out").toString()});

        final String svg = read(dir.resolve("out/shade/1/1.svg"));
        // The 300 by 200 pt page becomes a 458 by 305 px background image. The absence of any path
        // shows that the shaded fill exists only in that raster.
        assertTrue(svg.contains("<image x=\"0\" y=\"0\" width=\"458\" height=\"305\" xlink:href=\"img/1.jpg\" />") && !svg.contains("<path"), svg);
        final BufferedImage background = ImageIO.read(dir.resolve("out/shade/1/img/1.jpg").toFile());
        // Pixel x 85 and 372 map back to about 56 and 244 pt, near the red and blue ends of the
        // shading. Pixel y 150 is about 102 pt from the bottom, inside the rectangle. The loose
        // thresholds allow for JPEG loss.
        final Color left = new Color(background.getRGB(85, 150)), right = new Color(background.getRGB(372, 150));
        assertTrue(left.getRed() > 200 && left.getBlue() < 60 && right.getBlue() > 200 && right.getRed() < 60, left + " " + right);

        // inline SVG: the page refers to the background image by its path from the output folder, extension included
        System.setProperty("org.jpedal.pdf2html.inlineSvg", "true");
        try {
            BuildVuHtml.main(new String[]{pdf.getPath(), dir.resolve("inline").toString()});
        } finally {
            System.clearProperty("org.jpedal.pdf2html.inlineSvg");
        }
        assertTrue(read(dir.resolve("inline/shade/1.html")).contains("xlink:href=\"1/img/1.jpg\""));
        assertTrue(Files.exists(dir.resolve("inline/shade/1/img/1.jpg")));
    }

    /** text that a later filled rectangle covers is written transparent; text beside it keeps its colour */
    @Test
    void textUnderALaterShapeIsTransparent() throws Exception {
        final File pdf = dir.resolve("covered.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage(new PDRectangle(300, 200));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                // "Covered" has its baseline at 60,100, inside the white rectangle from 40,80 to
                // 240,130 that is filled after it. "Beside" moves down to y 40, below the
                // rectangle.
                cs.newLineAtOffset(60, 100);
                cs.showText("Covered");
                cs.newLineAtOffset(0, -60);
                cs.showText("Beside");
                cs.endText();
                cs.setNonStrokingColor(Color.WHITE);
                cs.addRect(40, 80, 200, 50);
                cs.fill();
            }
            doc.save(pdf);
        }
        BuildVuHtml.main(new String[]{pdf.getPath(), dir.resolve("out").toString()});
        final String page = read(dir.resolve("out/covered/1.html"));
        assertTrue(page.contains("style=\"color: transparent;\">Covered</span>"), page);
        assertTrue(page.matches("(?s).*class=\"t s1_1\">Beside</span>.*"), page);
    }

    /** an input whose name has no .pdf extension gets its folder in the output directory */
    @Test
    void inputWithoutPdfExtensionIsConvertedIntoTheOutputDirectory() throws Exception {
        // The file is named just "scan"; its output folder takes that name.
        final File pdf = TestPdf.write(dir.resolve("scan").toFile(), null);
        BuildVuHtml.main(new String[]{pdf.getPath(), dir.resolve("out").toString()});
        assertTrue(read(dir.resolve("out/scan/1.html")).contains(">Hello standard</span>"));
    }

    @Test
    void contentModeWritesBarePages() throws Exception {
        final File pdf = TestPdf.write(dir.resolve("sample.pdf").toFile(), null);
        // Cleared in finally; in this mode no index.html viewer is written, only the page files.
        System.setProperty("org.jpedal.pdf2html.viewMode", "content");
        try {
            BuildVuHtml.main(new String[]{pdf.getPath(), dir.resolve("out").toString()});
        } finally {
            System.clearProperty("org.jpedal.pdf2html.viewMode");
        }
        final Path out = dir.resolve("out/sample");
        assertTrue(read(out.resolve("1.html")).contains(">Hello standard</span>"));
        assertTrue(read(out.resolve("2.html")).contains(">Second page</span>"));
        assertFalse(Files.exists(out.resolve("index.html")));
    }

    @Test
    void namedOptionsGiveInputOutputAndPageRange() throws Exception {
        final File pdf = TestPdf.write(dir.resolve("sample.pdf").toFile(), null);
        // The page range "2" limits output to the second page, so 1.html must be absent.
        BuildVuHtml.main(new String[]{"--input", pdf.getPath(), "--output", dir.resolve("out").toString(), "--realPageRange", "2"});
        final Path out = dir.resolve("out/sample");
        assertTrue(read(out.resolve("2.html")).contains(">Second page</span>"));
        assertFalse(Files.exists(out.resolve("1.html")));
    }

    @Test
    void convertsEachPdfOfADirectory() throws Exception {
        Files.createDirectories(dir.resolve("in"));
        TestPdf.write(dir.resolve("in/a.pdf").toFile(), null);
        Files.copy(dir.resolve("in/a.pdf"), dir.resolve("in/b.pdf"));
        Files.writeString(dir.resolve("in/notes.txt"), "not a PDF");
        BuildVuHtml.main(new String[]{dir.resolve("in").toString(), dir.resolve("out").toString()});
        assertTrue(Files.exists(dir.resolve("out/a/1.html")));
        assertTrue(Files.exists(dir.resolve("out/b/1.html")));
        // Exactly two entries: notes.txt is not a PDF and must not get an output folder.
        assertEquals(2, dir.resolve("out").toFile().list().length);
    }

    /** an office document that fails to become a PDF is marked failed, and the other files of the directory are still converted */
    @Test
    void failedOfficeDocumentLeavesTheRestOfADirectory() throws Exception {
        Files.createDirectories(dir.resolve("in"));
        TestPdf.write(dir.resolve("in/a.pdf").toFile(), null);
        Files.copy(dir.resolve("in/a.pdf"), dir.resolve("in/b.pdf"));
        Files.writeString(dir.resolve("in/letter.odt"), "no LibreOffice at this path");
        // The run ends with System.exit, so it goes through runJvm. The LibreOffice path points at
        // a file that does not exist, so letter.odt cannot be converted.
        final String run = runJvm(List.of("-Dorg.jpedal.pdf2html.libreOfficeExecutablePath=" + dir.resolve("missing/soffice")),
                dir.resolve("in").toString(), dir.resolve("out").toString());
        // Exit code 1 with the problem message, yet both PDFs still have their pages.
        assertTrue(run.startsWith("1\n") && run.contains("One or more documents encountered a problem"), run);
        assertTrue(Files.exists(dir.resolve("out/a/1.html")));
        assertTrue(Files.exists(dir.resolve("out/b/1.html")));
    }

    @Test
    void encryptedPdfNeedsItsPassword() throws Exception {
        final File pdf = TestPdf.write(dir.resolve("secret.pdf").toFile(), "s3cret");
        // The third argument is the password; the right one converts in this JVM.
        BuildVuHtml.main(new String[]{pdf.getPath(), dir.resolve("out").toString(), "s3cret"});
        assertTrue(read(dir.resolve("out/secret/1.html")).contains(">Hello standard</span>"));

        // A wrong password ends the program with exit code 1, so this run needs a separate JVM; no
        // page may be written.
        final String wrong = runJvm(pdf.getPath(), dir.resolve("out2").toString(), "wrong");
        assertTrue(wrong.startsWith("1\n") && wrong.contains("Wrong password used=>wrong<"), wrong);
        assertFalse(Files.exists(dir.resolve("out2/secret/1.html")));
    }

    @Test
    void answersHelpVersionAndAWrongArgumentCount() throws Exception {
        final String help = runJvm("--help");
        assertTrue(help.startsWith("0\n") && help.contains("--input"), help);
        final String version = runJvm("--version");
        // --version must exit with 0 and print only a dotted version number.
        assertTrue(version.matches("0\n\\d+(\\.\\d+)*\\s*"), version);
        final String usage = runJvm("only-one-argument");
        // Only the messages are checked here, not the exit code.
        assertTrue(usage.contains("wrong number of arguments entered") && usage.contains("Example takes 2 or 3 parameters"), usage);
    }
}
