/*
 * Command-line entry point that stores the HTML version string in the shared static field, then
 * passes the arguments to BuildVuShared's parsing and file walking. It supplies the per-file step,
 * which builds a PDFtoHTML5Converter from the resolved files and options.
 */
package org.jpedal.examples.html;

import java.io.File;
import java.util.Map;

import org.jpedal.exception.PdfException;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HTMLDisplay;

public class BuildVuHtml extends BuildVuShared {

    public static void main(final String[] args) {
        // This must be set before convert(args) runs, because the usage text, the --version output
        // and the dialog title all print it.
        HTMLversion = HTMLDisplay.HTMLversion;
        final BuildVuHtml converter = new BuildVuHtml();
        converter.convert(args);
    }

    @Override
    protected void convert(final File input, final File output, final OutputModeOptions outputModeOptions, final String password, final Map<String, String> options) throws PdfException {
        // options is null when the positional form was used, and it is passed to
        // HTMLConversionOptions unchanged.
        final PDFtoHTML5Converter converter = new PDFtoHTML5Converter(input, output, new HTMLConversionOptions(options), outputModeOptions);

        if (password != null) {
            converter.setPassword(password);
        }

        converter.convert();
    }
}
