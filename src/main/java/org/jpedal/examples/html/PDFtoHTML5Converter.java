/*
 * Converts a PDF, given as bytes, a file or a stream, into HTML5 output by passing the input and
 * both option objects to the base converter and overriding its hooks for the form factory, the
 * page display and page extraction. `convert` first rejects one options combination and then hands
 * off to the base class. In form-viewer mode, `extractPages` writes an XFA form out as JavaScript
 * and skips normal page extraction; any other input goes through the base extraction.
 */
package org.jpedal.examples.html;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.examples.BaseConverter;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.external.ExternalHandlers;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.JsonFormFactory;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.PageMetrics;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HTMLDisplay;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.utils.LogWriter;

public class PDFtoHTML5Converter extends BaseConverter{
    
    public PDFtoHTML5Converter(final byte[] pdfFileAsBytes, final File outputDirectory, final HTMLConversionOptions htmlConversionOptions,
            final OutputModeOptions outputModeOptions) {
        super(pdfFileAsBytes, outputDirectory, htmlConversionOptions, outputModeOptions);
    }

    public PDFtoHTML5Converter(final File pdfFile, final File outputDirectory, final HTMLConversionOptions htmlConversionOptions,
            final OutputModeOptions outputModeOptions) {
        super(pdfFile, outputDirectory, htmlConversionOptions, outputModeOptions);
    }

    public PDFtoHTML5Converter(final InputStream pdfFile, final File outputDirectory, final HTMLConversionOptions htmlConversionOptions,
            final OutputModeOptions outputModeOptions) {
        super(pdfFile, outputDirectory, htmlConversionOptions, outputModeOptions);
    }
    
    @Override
    protected FormFactory createFormFactory() {
        // The options are matched by simple class name, so a class named FormViewerOptions in any
        // package qualifies; the HTML factory is loaded by name through its no-argument
        // constructor.
        if (!OutputDisplay.isEposBuild && "FormViewerOptions".equals(outputModeOptions.getClass().getSimpleName())) {
            try {
                return (FormFactory) Class.forName("org.jpedal.examples.html.HTMLFormFactory").getDeclaredConstructor().newInstance();
            } catch (final Exception ex) {
                // Any failure to load or build the class is only logged, and the code falls
                // through to the JSON factory so conversion can go on.
                LogWriter.writeLog("[PDF] Unable to instance HTMLFormFactory " + ex);
            }
        }
        return new JsonFormFactory();
    }

    @Override
    protected HTMLDisplay createDisplay(final String rootDir, final int page, final PageMetrics pageMetrics) {
        // The cast relies on `options` holding HTMLConversionOptions, which every constructor here
        // passes up.
        return new HTMLDisplay(rootDir, page, pageMetrics, (HTMLConversionOptions) options, outputModeOptions, pdfDecoder.getObjectStore());
    }

    @Override
    protected void extractPages() throws PdfException {
        // For form viewer output, XFA forms are written out as JavaScript instead of pages
        if ("FormViewerOptions".equals(outputModeOptions.getClass().getSimpleName())) {

            // Check that we actually have a form
            if (!pdfDecoder.isForm()) {
                // Form-viewer output needs a form, so a plain PDF stops here before anything is
                // written.
                throw new PdfException("File is not a form. To understand which files are supported by FormVu, see https://support.vendor.example/faqs/supported-forms");
            }

            final AcroRenderer formRenderer = pdfDecoder.getFormRenderer();
            // JavaScript output needs both an XFA form and a renderer set to use XFA; in any other
            // case the form goes through normal page extraction.
            if(formRenderer.isXFA() && formRenderer.useXFA()){
                final Map<String, String> settings = new HashMap<>();
                // Settings get an entry only when it applies: branding when it is non-empty,
                // inlining when it is on (off by default), and the menu when it is on (on by
                // default).
                if(!options.getApplyBranding().isEmpty())settings.put("applyBranding", options.getApplyBranding());
                if(outputModeOptions.getBooleanValue("SETTING_INLINE_JAVASCRIPT_AND_CSS", false)) {
                    settings.put("inlineJavaScriptAndCSS", "true");
                }
                if(outputModeOptions.getBooleanValue("SETTING_ENABLE_MENU", true)) {
                    settings.put("outputMenu", "true");
                }

                final String safePdfName = getSafePdfName();

                // The target is the output directory joined with the safe PDF name, and that same
                // name is also passed separately.
                formRenderer.outputJavascriptXFA(outputDir.getPath()+ File.separator+safePdfName, safePdfName, settings);

                // Returning here skips `super.extractPages`, so no per-page output is made for XFA
                // forms.
                return;
            }
        }
        super.extractPages();
    }

    @Override
    public void convert() throws PdfException {

        // IDRViewerOptions is refused only when ExternalHandlers reports the form viewer present
        // and the IDR viewer absent, and isEposBuild is false.
        if(ExternalHandlers.isFormvuPresent() &&   outputModeOptions instanceof IDRViewerOptions &&  !OutputDisplay.isEposBuild && !ExternalHandlers.isIDRViewerPresent())
        {
            throw new PdfException("IDRViewerOptions is not available in FormVu, please use FormViewerOptions instead.");

        } else{
            super.convert();
        }
    }

    /**
     * This override and the three after it add no behaviour and pass straight to the base class.
     */
    @Override
    public void setCustomErrorTracker(ErrorTracker tracker) {
        super.setCustomErrorTracker(tracker);
    }

    @Override
    public void setCustomIO(CustomIO customIO) {
        super.setCustomIO(customIO);
    }

    @Override
    public void setPassword(String password) {
        super.setPassword(password);
    }

    @Override
    public void setEncryptTempFiles() {
        super.setEncryptTempFiles();
    }

}
