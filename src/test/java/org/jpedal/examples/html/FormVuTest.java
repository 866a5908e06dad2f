/*
 * Converts the TestFormPdf form once with FormVu and checks how each kind of field lands in
 * form.html: text, multi-line text, check box, radio group, combo and list box, and buttons whose
 * actions become onclick handlers. The static temp folder and the BeforeAll conversion are shared,
 * so every test reads the same html string. Two tests also run PDFtoHTML5Converter directly: one
 * on a page-only PDF to see it rejected, and one with form JavaScript enabled, writing into its
 * own folder.
 */
package org.jpedal.examples.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.jpedal.TestFormPdf;
import org.jpedal.exception.PdfException;
import org.jpedal.render.output.FormViewerOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FormVu (PDF form to HTML form) on the form TestFormPdf makes, and the rules its output rests on */
class FormVuTest {

    /**
     * Static so the static BeforeAll method can write into it, and JUnit keeps the one folder for
     * every test in the class.
     */
    @TempDir
    static Path dir;

    /** form.html of FormVu's output */
    private static String html;

    /**
     * Must run before any test, since element() and all the checks read the html field it fills.
     */
    @BeforeAll
    static void convert() throws IOException {
        final File pdf = TestFormPdf.write(dir.resolve("order.pdf").toFile());
        FormVu.main(new String[]{pdf.getPath(), dir.resolve("out").toString()});
        html = read(dir.resolve("out/order/form.html"));
    }

    private static String read(final Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** the HTML element of the field with that name */
    private static String element(final String name) {
        // The name is pasted into the pattern as is, so it must hold no regex meta characters. The
        // first input, textarea or select carrying that data-field-name is returned, and a missing
        // one fails the calling test.
        final Matcher m = Pattern.compile("<(input|textarea|select)[^>]*data-field-name=\"" + name + "\"[^>]*>").matcher(html);
        assertTrue(m.find(), name);
        return m.group();
    }

    @Test
    void convertsFormToHtmlForm() throws IOException {
        final Path out = dir.resolve("out/order");
        assertTrue(html.contains("FormViewer.setup();") && html.contains("<span id=\"btnPage\">1</span>"), "form viewer page");
        // Files.size throws if a support file is missing, so a missing file also fails the test,
        // not only an empty one.
        for (final String asset : new String[]{"assets/formviewer.js", "assets/formviewer.css", "js/formvuacroform.js", "config.js", "1/1.svg"}) {
            assertTrue(Files.size(out.resolve(asset)) > 0, asset);
        }
        assertTrue(element("name").matches("<input id=\"form1_1\" type=\"text\".* value=\"Ada\".*"), element("name"));
        // (?s) lets . cross line breaks, and the literal newline proves both lines of the value
        // stay inside the textarea body.
        assertTrue(html.matches("(?s).*<textarea [^>]*data-field-name=\"notes\"[^>]*>Line one\nLine two</textarea>.*"), "multi-line");
        assertTrue(element("subscribe").matches(".*type=\"checkbox\".* value=\"Yes\".*images=\"110000\" checked=\"checked\".*"), element("subscribe"));
        // The check box's on and off appearances are written as PNG files named by its object
        // reference followed by the state.
        assertTrue(Files.exists(out.resolve("1/form/10 0 ROn.png")) && Files.exists(out.resolve("1/form/10 0 ROff.png")), "check box images");
        // Collects the radio buttons named size in document order. Each export value is appended,
        // followed by * for the checked one, so "SM*L" means three buttons S, M, L with only M
        // checked.
        final Matcher radios = Pattern.compile("<input [^>]*type=\"radio\"[^>]*value=\"([SML])\"[^>]*name=\"size\"[^>]*>").matcher(html);
        final StringBuilder group = new StringBuilder();
        while (radios.find()) {
            group.append(radios.group(1)).append(radios.group().contains("checked") ? "*" : "");
        }
        assertEquals("SM*L", group.toString(), "one radio group, M chosen");
        // A field on page 2 still lands in the same form.html.
        assertTrue(element("later").contains("value=\"Second page\""), "page 2");
        assertTrue(html.contains("<script type=\"text/javascript\">replaceChecks(false);</script>"));
    }

    @Test
    void refusesPdfWithoutForm() throws IOException {
        final File pdf = dir.resolve("plain.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        final File out = dir.resolve("plainOut").toFile();
        // A one-page PDF with no form fields, converted with FormViewerOptions, must throw
        // PdfException, and no form.html may be written for it.
        final PDFtoHTML5Converter converter = new PDFtoHTML5Converter(pdf, out, new HTMLConversionOptions(), new FormViewerOptions());
        final PdfException e = assertThrows(PdfException.class, converter::convert);
        assertTrue(e.getMessage().startsWith("File is not a form."), e.getMessage());
        assertFalse(new File(out, "plain/form.html").exists());
    }

    @Test
    void fieldFlagsGiveReadOnlyRequiredAndLength() {
        assertTrue(element("name").contains("required=\"required\"") && element("name").contains("maxlength=\"20\""), element("name"));
        final String code = element("code");
        // With default options the read-only field code becomes a disabled button with no value
        // attribute, and its look comes from its appearance image, set as a CSS background.
        assertTrue(code.contains("type=\"button\"") && code.contains("disabled=\"disabled\"") && !code.contains("value="), code);
        assertTrue(html.contains("background-image: url(\"1/form/9 0 ROff.png\")"), "read-only text shown by its appearance");
        assertFalse(element("notes").contains("required") || element("notes").contains("disabled"));
    }

    @Test
    void choiceOptionsAndSelection() {
        // Each option keeps the export value in value and the shown text as content; entries are
        // joined by a newline and a tab, and only fr is marked selected.
        assertTrue(html.contains("<option value=\"de\">Germany</option>\n\t<option value=\"fr\" selected>France</option>\n"
                + "\t<option value=\"uk\">United Kingdom</option>"), "combo box: export values, shown texts, the chosen one");
        // A multi-select list: both the multiple flag and a visible size of 3 are written.
        assertTrue(element("colours").contains("multiple=\"multiple\" size=\"3\""), element("colours"));
        assertTrue(html.contains("<option value=\"Red\">Red</option>\n\t<option value=\"Green\" selected>Green</option>\n"
                + "\t<option value=\"Blue\" selected>Blue</option>"), "list: both chosen options");
    }

    @Test
    void actionsBecomeHandlers() throws IOException, PdfException {
        assertTrue(element("reset").contains("onclick=\"idrform.doc.resetForm();if (inputs)"), element("reset"));
        assertTrue(element("web").contains("onclick=\"window.open('" + TestFormPdf.URL + "','_blank');\""), element("web"));
        // The submit button passes its URL, the list of fields to send and a GetMethod flag; the
        // post button below has no field list, so undefined and an empty object are passed.
        assertTrue(element("send").contains("onclick=\"FormViewer.handleSubmitButton('" + TestFormPdf.URL + "', ['name'], {'GetMethod':true})\""),
                element("send"));
        assertTrue(element("post").contains("onclick=\"FormViewer.handleSubmitButton('" + TestFormPdf.URL + "', undefined, {})\""), element("post"));
        // With default options no EmbeddedScript.js is written.
        assertFalse(Files.exists(dir.resolve("out/order/js/EmbeddedScript.js")), "field scripts only when asked for");

        // Reuses the order.pdf that BeforeAll wrote and converts it again into js/ with the
        // enableAcroFormJS option on.
        final File pdf = dir.resolve("order.pdf").toFile();
        new PDFtoHTML5Converter(pdf, dir.resolve("js").toFile(), new HTMLConversionOptions(),
                new FormViewerOptions(Map.of("org.jpedal.pdf2html.enableAcroFormJS", "true"))).convert();
        final String scripts = read(dir.resolve("js/order/js/EmbeddedScript.js"));
        // Scripts are stored as Base64 of their UTF-8 bytes. The calculate script sits under the
        // form11_1_C key, and the greet script under a key ending in _A.
        final String calculate = Base64.getEncoder().encodeToString(TestFormPdf.CALCULATE.getBytes(StandardCharsets.UTF_8));
        assertTrue(scripts.contains("idrscript.form11_1_C = \"" + calculate + "\";"), scripts);
        assertTrue(scripts.contains("_A = \"" + Base64.getEncoder().encodeToString(TestFormPdf.GREET.getBytes(StandardCharsets.UTF_8)) + "\";"), scripts);
        final String withScripts = read(dir.resolve("js/order/form.html"));
        // The same read-only field that became a disabled button above is kept as a readonly text
        // input with its value once field scripts are on.
        assertTrue(withScripts.matches("(?s).*<input [^>]*type=\"text\"[^>]*data-field-name=\"code\" readonly=\"readonly\" value=\"X-1\"/>.*"),
                "with field scripts a read-only text stays text");
    }
}
