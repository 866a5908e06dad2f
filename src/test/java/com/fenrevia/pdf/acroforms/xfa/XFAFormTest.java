/*
 * Checks that an XFA form is handled by the XFA layer unless its config forbids dynamic rendering.
 * The parameterized test writes the form in both XFA layouts, converts it to HTML5 with the form
 * viewer options, and then looks for the XFA entry points and the laid-out, bound fields in the
 * files written. The second test opens a PDF whose config forbids dynamic rendering and expects
 * the form renderer to report that it is not XFA.
 */
package com.fenrevia.pdf.acroforms.xfa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jpedal.PdfDecoderServer;
import org.jpedal.examples.html.PDFtoHTML5Converter;
import org.jpedal.render.output.FormViewerOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The form-viewer conversion of an XFA form goes through the XFA layer (binding, layout and fields), unless
 * its config forbids dynamic rendering.
 */
class XFAFormTest {

    /**
     * JUnit gives each test method a fresh directory, so the input and output files of different
     * runs never mix.
     */
    @TempDir
    Path dir;

    /**
     * Runs once with the array layout and once with the single XDP stream, and expects the same
     * output from both.
     */
    @ParameterizedTest(name = "XFA as one stream: {0}")
    @ValueSource(booleans = {false, true})
    void xfaFormIsWrittenFromItsLaidOutBoundFields(final boolean asOneStream) throws Exception {
        final File pdf = TestXfaPdf.write(dir.resolve("xfa.pdf").toFile(), false, asOneStream);
        new PDFtoHTML5Converter(pdf, dir.resolve("out").toFile(), new HTMLConversionOptions(), new FormViewerOptions()).convert();

        // The converter writes into a subfolder named after the PDF without its extension, which
        // for xfa.pdf is "xfa".
        final Path out = dir.resolve("out/xfa");
        assertTrue(Files.readString(out.resolve("index.html")).contains("xfaShowForm(xfaForm"));
        assertTrue(Files.readString(out.resolve("js/jpedalES.js")).contains("function xfaShowForm"));
        final String form = Files.readString(out.resolve("form.js"));
        // 612 by 792 is the letter page size in points.
        assertTrue(form.contains("\"width\":612.0,\"height\":792.0"), form);
        // content area at 0.25in, field at 0.5in with a 1in caption: x 54 + 72, 3in - 1in wide, 9mm high
        assertTrue(form.contains("{\"name\":\"form1.person.firstName\",\"som\":\"form1.person.firstName\",\"type\":\"Tx\","
                + "\"value\":\"Jane\",\"rect\":[126,712,144,26]"), form);
        assertTrue(form.contains("\"name\":\"form1.person.lastName\",\"som\":\"form1.person.lastName\",\"type\":\"Tx\",\"value\":\"Doe\""), form);
        // The label spans x 54 to 126 at the field's y and height, filling the 1in reserve to the
        // left of the input rectangle that starts at 126.
        assertTrue(form.contains("\"password\":false,\"label\":\"First name\",\"labelRect\":[54,712,72,26]}"), "caption in its reserve left of the field");
        // Only the start of the subscribe label rectangle is checked, along with the checked state
        // that comes from the bound value 1.
        assertTrue(form.contains("\"name\":\"form1.person.subscribe\",\"som\":\"form1.person.subscribe\",\"type\":\"Btn\"")
                && form.contains("\"checked\":true,\"label\":\"Subscribe\",\"labelRect\":[65,"), form);
        assertTrue(form.contains("\\u003cfirstName>Jane\\u003c/firstName>"), form);
    }

    @Test
    void configForbiddingDynamicRenderingIsReadAsAcroForm() throws Exception {
        final PdfDecoderServer decoder = new PdfDecoderServer(false);
        // The two-argument write uses the array layout, with dynamicRender set to forbidden in the
        // config.
        decoder.openPdfFile(TestXfaPdf.write(dir.resolve("legacy.pdf").toFile(), true).getPath());
        assertFalse(decoder.getFormRenderer().isXFA());
        decoder.closePdfFile();
    }
}
