/*
 * Converts a PDF, given as a file or a byte array, into HTML output with one rendering pass per
 * page, and offers a command-line entry point for a single file or a directory. main checks the
 * arguments and calls the static convert for each input file. That method optionally turns office
 * documents into PDF first, builds the option objects and runs the instance convert(). The
 * instance convert() opens the document in a PdfDecoderServer and checks encryption, then
 * extractPageAsHTML prepares the output directory and decodes each selected page into its own
 * HTMLDisplay. The decoder, the form factory and the IO object live in fields shared by those two
 * methods, so setters must be called before convert().
 */
package org.jpedal.examples.html;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import javax.print.attribute.standard.PageRanges;
import javax.swing.JOptionPane;

import org.jpedal.PdfDecoderInt;
import org.jpedal.PdfDecoderServer;
import org.jpedal.examples.DocumentToPDFConverter;
import org.jpedal.examples.svg.PDFtoSVGConverter;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.FontMappings;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HTMLDisplay;
import org.jpedal.render.output.html.HTMLDisplayExperimental;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.utils.LogWriter;

/**
 * Converts PDF to HTML5.
 * <br>
 * See org.jpedal.render.output.OutputModeOptions for the output options.
 */
public class PDFtoHTML5Converter {

    /**
     * Static, so one switch covers every instance and main; when true, progress lines such as the
     * output directory and elapsed time go to standard output.
     */
    public static boolean outputMessages=false;
    /**
     * Exactly one of pdfFile and pdfFileAsBytes is set, depending on the constructor used;
     * convert() opens the byte array whenever it is non-null.
     */
    private File pdfFile;
    private byte[] pdfFileAsBytes;
    /**
     * May be replaced in extractPageAsHTML by a subdirectory named after the PDF; it may be null
     * only when a CustomIO has been supplied.
     */
    private File outputDir;
    private final HTMLConversionOptions options;
    private final OutputModeOptions outputModeOptions;
    /**
     * If still null when convert() runs, it is filled from options.getPassword().
     */
    private String password;
    private ErrorTracker customErrorTracker;
    private CustomIO customIO;
    final static String separator=System.getProperty("file.separator");
    /**
     * Created in convert() and then used by extractPageAsHTML, so page extraction depends on
     * convert() having opened the document first.
     */
    private PdfDecoderInt pdfDecoder;
    /**
     * Registered once with the decoder, then pointed at each page's display before that page is
     * decoded.
     */
    private FormFactory htmlFormFactory;

    /**
     * With this constructor pdfFile stays null, so output files use the base name "output" and no
     * per-page file name is written.
     */
    public PDFtoHTML5Converter(final byte[] pdfFileAsBytes, final File outputDir, final HTMLConversionOptions options, final OutputModeOptions outputModeOptions) {
        this.pdfFileAsBytes=pdfFileAsBytes;
        this.outputDir=outputDir;

        this.options = options;
        this.outputModeOptions=outputModeOptions;
    }

    public PDFtoHTML5Converter(final File pdfFile, final File outputDir, final HTMLConversionOptions options, final OutputModeOptions outputModeOptions) {
        this.pdfFile=pdfFile;
        this.outputDir=outputDir;

        this.options = options;
        this.outputModeOptions=outputModeOptions;
    }

    /**
     * Converts the PDF file specified in the constructor into a collection of
     * files, one for each of the pages in the original PDF file as well as files for fonts, styles etc.
     * @throws PdfException
     */
    public void convert() throws PdfException {
        try{
            // A new decoder is made on every call, so each conversion starts from a freshly opened
            // document.
            pdfDecoder = new PdfDecoderServer(true);

            // Font replacements are set up before the document is opened and its fonts are read.
            FontMappings.setFontReplacements();

            htmlFormFactory = new HTMLFormFactory();

            // The form factory is added before the file is opened so the decoder uses it for this
            // document's forms.
            pdfDecoder.addExternalHandler(htmlFormFactory, 3);

            if(customErrorTracker!=null)
            pdfDecoder.addExternalHandler(customErrorTracker, 31);

            // An explicit setPassword value takes priority over the one held in the options.
            if(password==null)
                password=options.getPassword();

            // Bytes take priority over the file; the two-argument open is used only when a
            // password is present.
            if(pdfFileAsBytes!=null)
                if(password!=null)
                    pdfDecoder.openPdfArray(pdfFileAsBytes,password);
                else
                pdfDecoder.openPdfArray(pdfFileAsBytes);
            else if(password!=null)
                pdfDecoder.openPdfFile(pdfFile.getAbsolutePath(),password);
            else
                pdfDecoder.openPdfFile(pdfFile.getAbsolutePath());

        } catch (PdfException e) {
            throw new PdfException("Exception "+e+" in pdf code in "+pdfFile.getAbsolutePath());
        }

        // An encrypted file that still cannot be viewed means the password was wrong, and the
        // message includes the password that was tried.
        if ((pdfDecoder.isEncrypted()) && (!pdfDecoder.isFileViewable()))
            throw new PdfException("Wrong password password used=>" + password + '<');

        // An encrypted file opened without any password is converted only if its permissions allow
        // extraction.
        if ((pdfDecoder.isEncrypted()) && (!pdfDecoder.isPasswordSupplied())) {

            if (!pdfDecoder.isExtractionAllowed()) {
                throw new PdfException("Extraction not allowed");
            }
        }

        extractPageAsHTML();

    }

    /**
     * Checks the output target and option errors, optionally copies the PDF for download, and then
     * renders every selected page. Its finally block waits for pending image output, closes the
     * document and writes XFA JavaScript if present.
     */
    private void extractPageAsHTML() throws PdfException {

        String name="output";
        if(pdfFile!=null){
            name=pdfFile.getName();
            // Drops the last four characters, for example "report.pdf" becomes "report".
            name=name.substring(0,name.length()-4);
        }

        // With no directory, all output must go through the CustomIO, so a missing CustomIO is
        // refused at this point.
        if(outputDir==null){
            if(customIO==null)
                throw new RuntimeException("Output directory can only be null if customIO set ");

        }else{

            // For example, outputDir "/out" and "report.pdf" give "/out/report/" unless the
            // options ask to omit the name directory.
            if(!options.getOmitNameDir()){
                outputDir = new File(outputDir.getAbsolutePath() + separator + name + separator);
            }

            // Missing directories are created with their parents; an existing plain file with that
            // name stops the conversion.
            if(!outputDir.exists()){
                boolean created=outputDir.mkdirs();
                if(!created){
                    throw new RuntimeException("Unable to create directory "+outputDir);
                }
            }else if(!outputDir.isDirectory())
                throw new RuntimeException("Unable to create directory - file with same name already exists "+outputDir);

            // Copies the source PDF into the output directory through a channel transfer; any
            // failure is only logged and conversion continues.
            if (HTMLDisplay.writeSingleFormFile) { // Write the PDF file out to specified location
                try {
                    final File copiedPDF = new File(outputDir.getPath()+"/"+pdfFile.getName());
                    if(!copiedPDF.exists()){
                     copiedPDF.createNewFile();}

                    FileChannel source = null;
                    FileChannel destination = null;
                    try {
                        source = new FileInputStream(pdfFile).getChannel();
                        destination = new FileOutputStream(copiedPDF).getChannel();
                        destination.transferFrom(source, 0, source.size());
                    }  finally {
                        // Both channels are closed even when the transfer throws.
                        if(source != null)source.close();
                        if(destination != null)destination.close();
                    }
                } catch (Exception e) {
                    LogWriter.writeLog(e.toString());
                }
            }


            if(outputMessages)
                System.out.println("HTML output will be in  "+ outputDir);

        }

        //allow access to advanced PDF -> HTML options
        final String errors = options.getErrors();
        // The options gather errors while reading system properties, and any error stops the
        // conversion before a page is written.
        if (!errors.isEmpty()) { //throw Exception

            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + errors);
        }

        final String outputErrors = outputModeOptions.getErrors();
        if(!outputErrors.isEmpty()) { // Throw Exception

            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + outputErrors);
        }

        // When the viewer toolbar offers a PDF download, the source is copied as downloadPDF.pdf,
        // read from the file when there is one and otherwise from the byte array.
        if(outputModeOptions instanceof IDRViewerOptions && ((IDRViewerOptions)outputModeOptions).getEnableToolBarPDFDownload()) { // Write the PDF
            if(pdfFile != null) {
                try {
                    setupPDFForDownload(new FileInputStream(pdfFile), outputDir);
                }
                catch (FileNotFoundException e) {
                    LogWriter.writeLog(e.toString());
                }
            } else {
                setupPDFForDownload(new ByteArrayInputStream(pdfFileAsBytes), outputDir);
            }
        }

        try {
            // In test mode the loop stops after at most 15 pages.
            int pageCount= pdfDecoder.getPageCount();

            //Cheats for testing (otherwise takes too long) - ignore for production code
            if(pageCount>15 && DefaultIO.isTest)
                pageCount=15;

            //see if user supplied custom PageRanges
            PageRanges pageRanges=options.getLogicalPageRange();
            // A logical page range is preferred over a real one; if both are null, every page is
            // converted.
            if (pageRanges==null){
                pageRanges=options.getRealPageRange();
            }

            for (int i = 1; i <= pageCount; i++) {

                // Skipped pages still count toward pageCount, so each display receives the full
                // document page count.
                if (pageRanges!=null && !pageRanges.contains(i))
                    continue;

                // Null when there is no output directory, leaving the path handling to the
                // CustomIO.
                final String outputPath = outputDir == null ? null : outputDir.getAbsolutePath() + separator;

                 //open output redirector
                HTMLDisplay output;
                    // The system property experimentalSelection set to "true", in any case,
                    // selects the experimental display class.
                    if(System.getProperty("experimentalSelection") != null && System.getProperty("experimentalSelection").equalsIgnoreCase("true"))
                        output = new HTMLDisplayExperimental(outputPath, i, pageCount, pdfDecoder.getPdfPageData(), options,outputModeOptions);
                else
                output = new HTMLDisplay(outputPath, i, pageCount,pdfDecoder.getPdfPageData(), options, outputModeOptions);

                // A DefaultIO is created for the first page and then reused for every later page
                // and by the finally block.
                if(customIO==null)
                    customIO = new DefaultIO(true, options.getUseLegacyImageFileType());

                output.setIO(customIO);

                if(pdfFile!=null)
                    output.writeCustom(34, pdfFile.getName());

                // The display must be registered before decodePage so that this page renders into
                // it.
                pdfDecoder.addExternalHandler(output, 20);

                // The form factory is pointed at this page's display and reset with the document's
                // form resources, so form fields are written into the current page.
                htmlFormFactory.setDVR(output, pdfDecoder.getJavaScript());
                htmlFormFactory.reset(pdfDecoder.getFormRenderer().getFormResources(),pdfDecoder.getFormRenderer().getActionHandler(),pdfDecoder.getPdfPageData(), pdfDecoder.getIO());

                if(options.getAddJavaScript())
                    output.writeCustom(17, pdfDecoder.getJavaScript().getJavaScript(null));

                //outline, file information and page labels on first and last page
                if (i == 1 || i == pageCount) {
                    output.writeCustom(29, pdfDecoder.getOutlineAsXML());
                    output.writeCustom(30, pdfDecoder.getFileInformationData());
                    output.writeCustom(33,  pdfDecoder.getIO().getPageLabels());
                }

                // Each page is decoded and then the decoder's object values are flushed before the
                // next page begins.
                pdfDecoder.decodePage(i);

                pdfDecoder.flushObjectValues(true);

            }
        } catch (Exception e) {
            //close streams and prevent access on failure
            e.printStackTrace(System.err);
            // Any failure during the page loop is reported as a single PdfException that keeps the
            // original cause.
            throw new PdfException("Fatal exception occurred whilst converting document.", e);
        } finally {
            // Runs on success and on failure so that pending image output is waited for before the
            // document is closed.
            if(customIO!=null)
                customIO.waitForImages();

            pdfDecoder.closePdfFile();

            //write out the XFA javascript if the form is XFA
            final AcroRenderer formRenderer = pdfDecoder.getFormRenderer();
            // XFA JavaScript is written, using the same base name, only when there is an output
            // directory and the form is XFA with XFA in use.
            if(outputDir!=null && formRenderer.isXFA() && formRenderer.useXFA())
                formRenderer.outputJavascriptXFA(outputDir.getPath(),name);
        }
    }

    /**
     * Only takes effect if set before convert(), which adds the tracker to the decoder.
     */
    public void setCustomErrorTracker(final ErrorTracker customErrorTracker) {
        this.customErrorTracker = customErrorTracker;
    }

    /**
     * Set before convert(); if none is set, a DefaultIO is created on the first page.
     */
    public void setCustomIO(final CustomIO customIO) {
        this.customIO=customIO;
    }

    public void setPassword(final String password) {
        this.password=password;
    }

    /**
     * Copies the stream to downloadPDF.pdf in outputDir in 1024-byte chunks; any exception is
     * printed and not passed to the caller.
     */
    private static void setupPDFForDownload(final InputStream inputStream, final File outputDir) {
        try { // Attempt to write out the PDF to the output directory

            final InputStream in = new BufferedInputStream(inputStream);
            final OutputStream out = new FileOutputStream(new File(outputDir, "downloadPDF.pdf"));

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) { // Read in up to 1024 bytes of the PDF at a time
               out.write(buf, 0, len); // Write these bytes to the file
            }
            in.close(); // Close the input stream
            out.close(); // Close the output stream
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(final String[] args){

        // The svgMode property is read and then cleared; if it was "true", the whole run is handed
        // to the SVG converter.
        final String ignoreStyles= System.getProperty("org.jpedal.pdf2html.svgMode");
        System.clearProperty("org.jpedal.pdf2html.svgMode");

        if(ignoreStyles !=null && ignoreStyles.equalsIgnoreCase("true")) {
           PDFtoSVGConverter.main(args);
            return;
        }

        final long time=System.currentTimeMillis();

        if(outputMessages)
                      System.out.println("PDF to HTML5 Converter by ExampleSoft");

        // With no arguments, usage help is printed, and also shown in a dialog when a display is
        // available. Zero arguments then fails the count check below and the program exits.
        if(args.length==0){
            System.out.println("Software version is 2016.08.02");
            System.out.println("This code needs to be run from the command line see \n" +
            " http://www.vendor.example/running-pdf-to-html5-convertor/");
            if(!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null,"This code needs to be run from the command line see \n http://www.vendor.example/running-pdf-to-html5-convertor/");

        }

        // Only two arguments, or three with a password, are accepted; any other count prints the
        // arguments entered and the usage, then exits with status 0.
        final boolean errorInArgs = args.length != 2 && args.length != 3;
        if (errorInArgs) {
            //show expiry details
            PdfDecoderServer.showExpiry();
            System.out.println("");

            if (args.length != 0) {
                System.out.println("wrong number of arguments entered");
                final StringBuilder arguments = new StringBuilder();
                for (final String arg:args) {
                    arguments.append(arg).append('\n');
                }
                System.out.println("you entered:\n" + arguments + "as the arguments");
            }

            showCommandLineValues();
            System.exit(0);
        } else {

            final File sources = new File(args[0]);
            final File outputRoot = new File(args[1]);

            // Only the direct entries of the directory are scanned; an entry is converted if it is
            // a non-hidden .pdf, or if an office converter path is set and its type is
            // convertible.
            if (sources.isDirectory()) {
                final File[] files = sources.listFiles();
                for (final File file : files) {
                    final String ignoreFile = file.getName();
                    if ((!ignoreFile.toLowerCase().endsWith(".pdf") || ignoreFile.startsWith("."))
                            && (System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath") == null
                            || !DocumentToPDFConverter.hasConvertibleFileType(file))) {
                        continue;
                    }

                    convert(args, file, outputRoot);

                }
            } else {
                convert(args, sources, outputRoot);
            }

        }

        // Integer division reports whole seconds, for example 2500 ms prints 2.
        if(outputMessages)
                      System.out.println("time="+(System.currentTimeMillis()-time)/1000);

    }

    /**
     * Takes one input file through to output. A PdfException from conversion is printed and not
     * rethrown, so a directory run carries on with the next file.
     */
    static void convert(final String[] args, File inputFile, final File outputdir) {

        final String libreOfficePath = System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");

        if(libreOfficePath != null) {
            // The extension is taken from the last dot in the absolute path, for example
            // "/in/memo.docx" gives ".docx", and the converted input becomes "/in/memo.pdf".
            final int lastIndexOfDot = inputFile.getAbsolutePath().lastIndexOf('.');
            final String fileExtension = lastIndexOfDot > 0 ? inputFile.getAbsolutePath().substring(lastIndexOfDot) : null;

            if(fileExtension != null && !inputFile.getAbsolutePath().substring(lastIndexOfDot).equalsIgnoreCase(".pdf")) {
                try {
                    //Conversion of Office Documents to pdf
                    DocumentToPDFConverter.convert(inputFile, libreOfficePath);

                    final String documentWithoutExtension = inputFile.getAbsolutePath().substring(0, lastIndexOfDot);
                    inputFile= new File(documentWithoutExtension + ".pdf");

                    // The converter is expected to write a PDF next to the source; if it is
                    // missing, the failure is reported as a RuntimeException.
                    if(!inputFile.exists()) {
                        throw new IOException("PDF file was not generated.");
                    }
                }
                catch(final Exception e) {
                    throw new RuntimeException("Document conversion to PDF failed. ", e);
                }
            }
        }

        //allow access to advanced PDF -> HTML options
        HTMLConversionOptions options = new HTMLConversionOptions();
        //allow access to advanced IDRViewer options

        OutputModeOptions outputModeOptions = null;

        // Viewer options are used unless in test mode or the viewMode property is "content", in
        // which case only content options are built.
        if(!DefaultIO.isTest && (System.getProperty("org.jpedal.pdf2html.viewMode") == null || !System.getProperty("org.jpedal.pdf2html.viewMode").equalsIgnoreCase("content"))) {
          outputModeOptions = new IDRViewerOptions();
        }
        else {
            outputModeOptions = new ContentOptions();
        }

        final PDFtoHTML5Converter testClass= new PDFtoHTML5Converter(inputFile, outputdir, options, outputModeOptions);


        // The optional third argument becomes the password for every file in this run.
        if(args.length>2){ //opt password for single file
            testClass.setPassword(args[2]);
        }

        try{
            testClass.convert();
        } catch (final PdfException e) {
            System.out.println(e.getMessage());
        }
    }

    static void showCommandLineValues() {
        System.out.println("Example takes 2 or 3 parameters");
        System.out.println("Value 1 is the file name or directory of PDF files to process");
        System.out.println("Value 2 is the path to write out HTML and directories and must end with / or \\ character)");
        System.out.println("Value 3 (optional) password for PDF file");
    }
}
