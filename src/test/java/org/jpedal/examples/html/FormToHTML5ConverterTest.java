/*
 * Runs the form converter's command line on the form PDF that TestFormPdf writes, then reads the
 * form.html it produces and checks for three things: a prefilled text input with its field name, a
 * combo box rendered as a select, and the viewer's page counter.
 */
package org.jpedal.examples.html;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jpedal.TestFormPdf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormToHTML5ConverterTest {

    @TempDir
    Path dir;

    @Test
    void convertsFormPdfToHtmlWithFormElements() throws Exception {
        final File pdf = TestFormPdf.write(dir.resolve("order.pdf").toFile());
        FormToHTML5Converter.main(new String[]{pdf.getPath(), dir.resolve("out").toString()});

        // The output goes into a folder named after the input file without its extension, here
        // out/order.
        final String html = new String(Files.readAllBytes(dir.resolve("out/order/form.html")), StandardCharsets.UTF_8);
        assertTrue(html.matches("(?s).*<input id=\"form1_1\" type=\"text\"[^>]* value=\"Ada\"[^>]*data-field-name=\"name\"/>.*"), html);
        assertTrue(html.contains("<select id=\"form8_1\""), "combo box");
        assertTrue(html.contains("<span id=\"btnPage\">1</span>"), "the form viewer page");
    }
}
