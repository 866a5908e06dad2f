package org.jpedal.examples.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), BuildVuHtml.class.getName()));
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
        assertTrue(page.contains("#t1_1{left:110px;"), "text placed at x = 72pt");
        assertTrue(page.contains(">Embedded font text</span>"));
        final Matcher font = Pattern.compile("url\\('(fonts/DejaVuSans_\\d+_0_R.woff)'\\)").matcher(page);
        assertTrue(font.find(), "the embedded font as a web font");
        assertTrue(Files.size(out.resolve(font.group(1))) > 1000);
        final String svg = read(out.resolve("1/1.svg"));
        assertTrue(svg.contains("fill: #FF0000;") && svg.contains("stroke: #0000FF;"), svg);
        assertTrue(svg.contains("<path d=\"M110,446.1l152.8,0l0-76.4l-152.8,0Z\""), "the red rectangle in page pixels");
        assertTrue(svg.matches("(?s).*<image clip-path=\"url\\(#c0_1\\)\"[^>]*xlink:href=\"img/1.jpg\"/>.*"), "the clipped image");
        assertTrue(Files.exists(out.resolve("1/img/1.jpg")));
        final String annotations = read(out.resolve("annotations.json"));
        assertTrue(annotations.matches(".*\"type\":\"Link\",\"bounds\":\\[110,729,153,30],\"objref\":\"\\d+\",\"action\":\\{\"type\":\"URI\",\"uri\":\"" + TestPdf.LINK + "\"}.*"), annotations);
        // page 2: the form field is drawn into the page, the square annotation becomes an image
        assertTrue(read(out.resolve("2.html")).contains(">Field value</span>"));
        final Matcher square = Pattern.compile("\"type\":\"Square\",\"bounds\":\\[458,231,124,62],\"objref\":\"\\d+\",\"appearance\":\"(2/annots/\\d+.png)\"").matcher(annotations);
        assertTrue(square.find(), annotations);
        assertTrue(Files.exists(out.resolve(square.group(1))));
    }

    @Test
    void contentModeWritesBarePages() throws Exception {
        final File pdf = TestPdf.write(dir.resolve("sample.pdf").toFile(), null);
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
        assertEquals(2, dir.resolve("out").toFile().list().length);
    }

    @Test
    void encryptedPdfNeedsItsPassword() throws Exception {
        final File pdf = TestPdf.write(dir.resolve("secret.pdf").toFile(), "s3cret");
        BuildVuHtml.main(new String[]{pdf.getPath(), dir.resolve("out").toString(), "s3cret"});
        assertTrue(read(dir.resolve("out/secret/1.html")).contains(">Hello standard</span>"));

        final String wrong = runJvm(pdf.getPath(), dir.resolve("out2").toString(), "wrong");
        assertTrue(wrong.startsWith("1\n") && wrong.contains("Wrong password used=>wrong<"), wrong);
        assertFalse(Files.exists(dir.resolve("out2/secret/1.html")));
    }

    @Test
    void answersHelpVersionAndAWrongArgumentCount() throws Exception {
        final String help = runJvm("--help");
        assertTrue(help.startsWith("0\n") && help.contains("--input"), help);
        final String version = runJvm("--version");
        assertTrue(version.matches("0\n\\d+(\\.\\d+)*\\s*"), version);
        final String usage = runJvm("only-one-argument");
        assertTrue(usage.contains("wrong number of arguments entered") && usage.contains("Example takes 2 or 3 parameters"), usage);
    }
}
