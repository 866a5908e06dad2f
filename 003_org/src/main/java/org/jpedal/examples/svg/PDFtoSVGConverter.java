/*
 * Converts a PDF, supplied as a file or a byte array, into SVG output one page at a time. A caller
 * builds an instance with conversion and output-mode options and may set a password, error tracker
 * or custom IO before calling convert. convert opens the document with a server decoder, checks
 * the encryption permissions and hands off to extractPageAsSVG. That method prepares the output
 * directory, rejects options that reported errors, and for each selected page attaches a fresh
 * SVGDisplay and the shared form factory to the decoder before decoding it. main and the static
 * convert helper run this from the command line on one file or on the PDFs in a directory,
 * optionally turning other document types into PDF first through an external converter.
 */
package org.jpedal.examples.svg;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.print.attribute.standard.PageRanges;
import javax.swing.JOptionPane;

import org.jpedal.PdfDecoderInt;
import org.jpedal.PdfDecoderServer;
import org.jpedal.examples.DocumentToPDFConverter;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.FontMappings;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.svg.SVGConversionOptions;
import org.jpedal.render.output.svg.SVGDisplay;

/**
 * Renders PDF to SVG
 */
public class PDFtoSVGConverter {

    /**
     * Static, so it is shared by all instances and by main; it only gates console progress
     * messages.
     */
    public static boolean outputMessages;
    private File pdfFile;

    /**
     * Only one of pdfFile and pdfFileAsBytes is set, depending on the constructor used; convert
     * opens the byte array whenever it is non-null.
     */
    private byte[] pdfFileAsBytes;
    /**
     * extractPageAsSVG replaces this with the per-document sub-directory. It may be null only when
     * customIO is set.
     */
    private File outputDir;

    private final SVGConversionOptions options;
    private final OutputModeOptions outputModeOptions;

    /**
     * A password from setPassword takes precedence; convert falls back to the options' password
     * only when this is null.
     */
    private String password;
    private ErrorTracker customErrorTracker;

    /**
     * If no IO is supplied, a DefaultIO is created on the first converted page and reused for
     * later pages and for the final waitForImages.
     */
    private CustomIO customIO;

    final static String separator = System.getProperty("file.separator");

    /**
     * The decoder and form factory are created anew on each convert call, and the form factory is
     * rebound to each page's display.
     */
    private PdfDecoderInt pdfDecoder;
    private FormFactory svgFormFactory;

    /**
     * With byte input there is no file name, so output goes to a sub-directory named from the
     * default name "output.pdf".
     */
    public PDFtoSVGConverter(final byte[] pdfBytes, final File outputDir, final SVGConversionOptions options, final OutputModeOptions outputModeOptions) {
        this.pdfFileAsBytes = pdfBytes;
        this.outputDir = outputDir;
        this.options = options;
        this.outputModeOptions = outputModeOptions;
    }

    public PDFtoSVGConverter(final File inputFile, final File outputDir, final SVGConversionOptions options, final OutputModeOptions outputModeOptions) {
        this.pdfFile = inputFile;
        this.outputDir = outputDir;
        this.options = options;
        this.outputModeOptions = outputModeOptions;
    }

    /**
     * Run the render process once all the option values have been set using the methods below.
     */
    public void convert() throws PdfException {

        try {
            pdfDecoder = new PdfDecoderServer(true);

            FontMappings.setFontReplacements();

            svgFormFactory = new SVGFormFactory();

            // form factory handler
            pdfDecoder.addExternalHandler(svgFormFactory, 3);

            if (this.customErrorTracker != null) {
                // error tracker handler
                pdfDecoder.addExternalHandler(this.customErrorTracker, 31);
            }

            if (password == null) {
                password = options.getPassword();
            }
            // Byte input is checked first, so a file is opened only when no byte array was given.
            if (pdfFileAsBytes != null) {
                pdfDecoder.openPdfArray(pdfFileAsBytes);
            } else {
                if (password != null) {
                    pdfDecoder.openPdfFile(pdfFile.getAbsolutePath(), password);
                } else {
                    pdfDecoder.openPdfFile(pdfFile.getAbsolutePath());
                }
            }

        } catch (PdfException e) {
            // Rewraps the failure with the file path, or "byte array" for in-memory input, so the
            // caller can tell which document failed.
            throw new PdfException("Exception " + e + " in pdf code in " + (pdfFile != null ? pdfFile.getAbsolutePath() : "byte array"));
        }

        // Viewability is tested first, so a wrong password is reported before any extraction
        // check. The extraction restriction applies only when no password was supplied.
        if (pdfDecoder.isEncrypted() && !pdfDecoder.isFileViewable()) {

            throw new PdfException("Wrong password used");

        } else if (pdfDecoder.isEncrypted() && !pdfDecoder.isPasswordSupplied() && !pdfDecoder.isExtractionAllowed()) {

            throw new PdfException("Extraction not allowed");

        } else{

            this.extractPageAsSVG();
        }

    }

    /**
     * Creates the relevant rendered and content SVG files
     */
    private void extractPageAsSVG() throws PdfException {
        String filename = "output.pdf";

        if (pdfFile != null) {
            filename = pdfFile.getName();
        }

        // Drops the last four characters, assuming a ".pdf"-style suffix; for example "report.pdf"
        // becomes "report".
        final String file_name_without_suffix = filename.substring(0, filename.length() - 4);
        // A null directory is allowed only with custom IO; each page's path is then null and the
        // IO decides where output goes.
        if (outputDir == null) {
            if (this.customIO == null) {
                throw new RuntimeException("Output directory can only be null if customIO set ");
            }
        } else {
            //sub-dir
            // Output goes to a sub-directory named after the input, e.g. out/report/.
            outputDir = new File(outputDir.getAbsolutePath() + separator + file_name_without_suffix + separator);

            // mkdirs also creates any missing parent directories. A plain file already at that
            // path is rejected rather than overwritten.
            if (!outputDir.exists()) {
                if (!outputDir.mkdirs()) {
                    throw new RuntimeException("Unable to create directory " + outputDir);
                }
            } else if (!outputDir.isDirectory()) {
                throw new RuntimeException("Unable to create directory - file with same name already exists " + outputDir);
            }

            if (PDFtoSVGConverter.outputMessages) {
                System.out.println("SVG will be in  " + this.outputDir);
            }
        }

        // get any Exceptions logged
        String errors = this.options.getErrors();

        // The options collect errors while reading system properties. Any non-empty text aborts
        // before a page is decoded.
        if (errors.isEmpty() == false) {
            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + errors);
        }

        // get any outputModeOptions Exceptions logged
        errors = this.outputModeOptions.getErrors();

        if (errors.isEmpty() == false) {
            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + errors);
        }

        try {
            int pageCount = this.pdfDecoder.getPageCount();
            // In test mode at most 15 pages are converted, so a 40-page file stops after page 15.
            if (DefaultIO.isTest && pageCount > 15) {
                pageCount = 15; //limits page count when running tests
            }
            // A logical page range is preferred over a real one. If both are null, every page from
            // 1 to pageCount is converted; with a range of 2-3 on a five-page file, only pages 2
            // and 3 are decoded.
            PageRanges pageRanges = this.options.getLogicalPageRange();

            // if no logical page range is set, fall back to the real page range
            if (pageRanges == null) {

                pageRanges = this.options.getRealPageRange();
            }

            SVGDisplay svgDisplay;
            for (int realPage = 1; realPage <= pageCount; ++realPage) {

                // If a page range is set then only parse the pages in that range.
                if (pageRanges == null || pageRanges.contains(realPage)) {

                    String pagePath = outputDir == null ? null : outputDir.getAbsolutePath() + separator;

                    // Each page gets its own display. It receives the total page count and the
                    // document's page data.
                    svgDisplay = new SVGDisplay(pagePath, realPage, pageCount, pdfDecoder.getPdfPageData(), options, outputModeOptions);

                    if (this.customIO == null) {
                        this.customIO = new DefaultIO(true, this.options.getUseLegacyImageFileType());
                    }
                    svgDisplay.setIO(customIO);

                    if (pdfFile != null) { //file or array
                        // PDF name
                        svgDisplay.writeCustom(34, pdfFile.getName());
                    }

                    // page decode reporter handler
                    pdfDecoder.addExternalHandler(svgDisplay, 20);
                    // The form factory must point at the current page's display before decodePage,
                    // so that the page's form fields are written into that page's SVG.
                    svgFormFactory.setDVR(svgDisplay, pdfDecoder.getJavaScript()); //Set the current display
                    svgFormFactory.reset(pdfDecoder.getFormRenderer().getFormResources(), pdfDecoder.getFormRenderer().getActionHandler(), pdfDecoder.getPdfPageData(), pdfDecoder.getIO());

                    // Document-level data goes out on the first and last pages only; a one-page
                    // document writes it once.
                    if (realPage == 1 || realPage == pageCount) {

                        // outlines, document info and page labels
                        svgDisplay.writeCustom(29, pdfDecoder.getOutlineAsXML());
                        svgDisplay.writeCustom(30, pdfDecoder.getFileInformationData());
                        svgDisplay.writeCustom(33, pdfDecoder.getIO().getPageLabels());
                    }

                    // decode the page which will output the SVG file content
                    pdfDecoder.decodePage(realPage);
                    // Flushed after every page, so per-page object values are not carried into the
                    // next decode.
                    pdfDecoder.flushObjectValues(true);
                }
            }
        } catch (Exception e) {
            // Errors during page output are printed and rethrown, so the caller sees a failed or
            // partial conversion.
            e.printStackTrace(System.err);
            // The original exception is kept as the cause.
            throw new PdfException("Fatal exception occurred whilst converting document.", e);
        } finally {
            // Runs even after a failure: pending image writes are waited for before the document
            // is closed.
            if (this.customIO != null) {
                this.customIO.waitForImages();
            }
            this.pdfDecoder.closePdfFile();
        }
    }

    /**
     * These setters take effect only if called before convert.
     */
    public void setCustomErrorTracker(ErrorTracker errorTracker) {
        this.customErrorTracker = errorTracker;
    }

    public void setCustomIO(CustomIO customIO) {
        this.customIO = customIO;
    }

    public void setPassword(String password){
        this.password = password;
    }

    public static void main(final String[] args) {

        // The elapsed time is printed in whole seconds by integer division, so 2500 ms prints 2.
        long time = System.currentTimeMillis();

        if (PDFtoSVGConverter.outputMessages) {
            System.out.println("PDF to SVG Converter by Sample Vendor");
        }

        int count = args.length;

        if (args.length == 0) {
            System.out.println("Software version is 2016.08.02");
            System.out.println("This code needs to be run from the command line see \n http://www.docs.example/running-pdf-to-html5-convertor/");

            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, "This code needs to be run from the command line see \n http://www.docs.example/running-pdf-to-html5-convertor/");
            }
        }

        // Only two or three arguments are valid. With none, the help text above is printed and
        // then the usage text, and the program exits.
        boolean failed = !(count == 2 ||  count == 3);

        if (failed) {
            PdfDecoderServer.showExpiry();
            System.out.println("");

            if (count != 0) {
                System.out.println("wrong number of arguments entered");

                final StringBuilder commandsString = new StringBuilder();
                for (String command:args) {
                    commandsString.append(command).append('\n');
                }
                System.out.println("you entered:\n"+commandsString+"as the arguments");
            }
            showCommandLineValues();
            // Exits with status 0 even when the argument count was wrong.
            System.exit(0);
        } else {
            File inputFiles = new File(args[0]);
            File outputDir = new File(args[1]);

            if (inputFiles.isDirectory()) {
                // Only the directory's direct entries are scanned. A file qualifies if it ends in
                // .pdf and is not hidden, or if the converter path property is set and its type is
                // convertible.
                for (File file : inputFiles.listFiles()) {
                    String filename = file.getName();
                    if ((filename.toLowerCase().endsWith(".pdf") && !filename.startsWith(".")) ||
                            (System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath") != null && DocumentToPDFConverter.hasConvertibleFileType(file))) {

                            convert(args, file, outputDir);

                    }
                }
            } else {
                convert(args, inputFiles, outputDir);
            }
        }

        if (PDFtoSVGConverter.outputMessages) {
            System.out.println("time=" + ((System.currentTimeMillis() - time) / 1000));
        }
    }

    private static void convert(String[] args, File inputFile, File outputDir) {
        String libreOfficeExecutablePath = System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");

        if (libreOfficeExecutablePath != null) {
            // A dot at index 0 is ignored. A file with another extension is converted first and
            // its PDF is expected beside it under the same base name, so "/in/a.docx" becomes
            // "/in/a.pdf".
            int index = inputFile.getAbsolutePath().lastIndexOf('.');

            if (index > 0 && !(inputFile.getAbsolutePath().substring(index).equalsIgnoreCase(".pdf"))) {
                try {
                    DocumentToPDFConverter.convert(inputFile, libreOfficeExecutablePath);
                    inputFile = new File(inputFile.getAbsolutePath().substring(0, index) + ".pdf");

                    if (!inputFile.exists()) {
                        throw new IOException("PDF file was not generated.");
                    }
                } catch (Exception e) {
                    // Conversion failures are unchecked, so they propagate out of main's directory
                    // loop.
                    throw new RuntimeException("Document conversion to PDF failed. ", e);
                }
            }
        }

        OutputModeOptions outputOptions;

        // The view mode property is read and left set, so "content" mode applies to every file in
        // a directory.
        if (DefaultIO.isTest || (System.getProperty("org.jpedal.pdf2html.viewMode") != null && System.getProperty("org.jpedal.pdf2html.viewMode").equalsIgnoreCase("content"))) {
            // Test mode always uses content-only output, whatever the view mode property says.
            outputOptions = new ContentOptions();
        } else {
            outputOptions = new IDRViewerOptions();
        }

        // Each file gets fresh conversion options, so settings read from system properties apply
        // to each document independently.
        PDFtoSVGConverter svgConverter = new PDFtoSVGConverter(inputFile, outputDir, new SVGConversionOptions(), outputOptions);

        // The optional third argument is used as the password for every file processed.
        if (args.length > 2) {
            svgConverter.setPassword(args[2]);
        }

        try {
            svgConverter.convert();
        } catch (PdfException e) {
            // Only the message is printed. In directory mode the loop then continues with the next
            // file.
            System.out.println(e.getMessage());
        }
    }

    private static void showCommandLineValues() {
        System.out.println("Example takes 2 or 3 parameters");
        System.out.println("Value 1 is the file name or directory of PDF files to process");
        System.out.println("Value 2 is the path to write out SVG and directories and must end with / or \\ character)");
        System.out.println("Value 3 (optional) password for PDF file");
    }
}
