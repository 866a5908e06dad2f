/*
 * Converts a PDF, given as a file or as bytes in memory, into HTML pages, either from the command
 * line or through the public constructors. The caller creates a converter, may call setPassword,
 * setCustomIO or setCustomErrorTracker, and then calls convert. convert opens the document with a
 * PdfDecoderServer, checks the password, the permissions and the requested output mode, and then
 * hands over to extractPageAsHTML. extractPageAsHTML decodes each selected page into a fresh
 * HTMLDisplay, sharing the decoder, form factory and IO across pages. main checks the arguments,
 * can convert a whole directory, and picks the output mode from system properties before calling
 * the static convert.
 */
package org.jpedal.examples.html;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.print.attribute.standard.PageRanges;
import javax.swing.JOptionPane;

import org.jpedal.PdfDecoderInt;
import org.jpedal.PdfDecoderServer;
import org.jpedal.examples.DocumentToPDFConverter;
import org.jpedal.examples.svg.PDFtoSVGConverter;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.external.ExternalHandlers;
import org.jpedal.fonts.FontMappings;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.FormViewerOptions;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HTMLDisplay;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.utils.LogWriter;

/**
 * Commandline tool to convert PDF files to HTML or Content mode HTML.
 */
public class PDFtoHTML5Converter {

    /**
     * Read once when the class loads, so the testRedecodes property must be set before that. When
     * set, the page loop ignores the display's redecode decision and replaces it with the toggle
     * further down.
     */
    private static final boolean isRedecodeTest = System.getProperty("testRedecodes")!=null;

    /**
     * A public mutable flag that gates every progress and timing message on standard out from this
     * class; messages about images that failed to decode go to standard error regardless.
     */
    public static boolean outputMessages=false;

    static final String separator=System.getProperty("file.separator");

    //we can set from command line or param
    private File pdfFile, outputDir;
    /**
     * Only one constructor fills this field, so at most one of it and pdfFile is set. When it is
     * non-null, convert opens these bytes, and the output folder name falls back to "output".
     */
    private byte[] pdfFileAsBytes;

    private final HTMLConversionOptions options;
    private final OutputModeOptions outputModeOptions;

    private String password;

    private ErrorTracker customErrorTracker;
    private CustomIO customIO;

    /**
     * Created in convert and used afterwards by extractPageAsHTML, so extractPageAsHTML must only
     * run after a successful open.
     */
    private PdfDecoderInt pdfDecoder;
    /**
     * Replaced by a new instance each time a page is redecoded; the per-page setDVR and reset
     * calls always act on the current instance.
     */
    private FormFactory htmlFormFactory;

    /**
     * Create a converter for a PDF held in memory
     */
    public PDFtoHTML5Converter (byte pdfFileAsBytes[], File outputDirectory,
                                HTMLConversionOptions htmlConversionOptions, OutputModeOptions outputModeOptions){
        this.pdfFileAsBytes=pdfFileAsBytes;
        this.outputDir = outputDirectory;
        options=htmlConversionOptions;
        this.outputModeOptions = outputModeOptions;
    }

    /**
     * Create a converter for a PDF file
     */
    public PDFtoHTML5Converter (File pdfFile, File outputDirectory,
                                HTMLConversionOptions htmlConversionOptions, OutputModeOptions outputModeOptions){
        this.pdfFile =pdfFile;
        this.outputDir = outputDirectory;
        options=htmlConversionOptions;
        this.outputModeOptions = outputModeOptions;
    }

    /**
     * Convert the document to HTML
     * @throws PdfException
     */
    public void convert() throws PdfException{

        // Only PdfException is caught here, and it is rethrown with the file path, or "byte
        // array", added to the message.
        try {
            //open the file
            pdfDecoder =new PdfDecoderServer(true);

            FontMappings.setFontReplacements();

            //register the HTML form factory
            htmlFormFactory = new HTMLFormFactory();
            pdfDecoder.addExternalHandler(htmlFormFactory, 3);

            if(customErrorTracker!=null) //override if set
                pdfDecoder.addExternalHandler(customErrorTracker, 31);

            // A password passed to setPassword takes priority; the options password is used only
            // when none was set.
            if(password==null)
                password=options.getPassword();

            if(pdfFileAsBytes!=null){ //open a byte array

                if(password!=null)
                    pdfDecoder.openPdfArray(pdfFileAsBytes, password);
                else
                    pdfDecoder.openPdfArray(pdfFileAsBytes);

            }else{ //open the file

                if(password!=null)
                    pdfDecoder.openPdfFile(pdfFile.getAbsolutePath(), password);
                else
                    pdfDecoder.openPdfFile(pdfFile.getAbsolutePath());
            }

        } catch(PdfException e) {
            throw new PdfException("Exception " + e + " in pdf code in " + (pdfFile != null ? pdfFile.getAbsolutePath() : "byte array"));

        }

        // Form viewer output needs the forms support that ExternalHandlers.isXFAPresent detects,
        // and it also needs the document to contain a form (next check). Both failures are
        // unchecked exceptions, not PdfException.
        if(!ExternalHandlers.isXFAPresent() && outputModeOptions instanceof FormViewerOptions)
            throw new RuntimeException("JPDFForms is required to use FormViewerOptions. "+
                    "See http://www.converter.example/jpdfforms");

        if(ExternalHandlers.isXFAPresent() && outputModeOptions instanceof FormViewerOptions
                && !pdfDecoder.isForm())
            throw new RuntimeException("File is not a form. For help converting with the non-forms mode, see "+
                    "http://www.converter.example/jpdfforms/support");

        // An encrypted file that still isn't viewable after opening means the password was missing
        // or wrong.
        if(pdfDecoder.isEncrypted() && !pdfDecoder.isFileViewable())
            throw new PdfException("Wrong password password used=>"+password+'<');

        //allow extraction
        if(pdfDecoder.isEncrypted() && (!pdfDecoder.isPasswordSupplied())){ //usual unless user only has user password

            //check if extraction allowed
            if(!pdfDecoder.isExtractionAllowed()){
                throw new PdfException("Extraction not allowed");
            }
        }

        extractPageAsHTML();
    }

    /**
     * extract data into HTML form
     */
    private void extractPageAsHTML() throws PdfException{

        // Derived from the file name when there is one: "My Report.pdf" loses its last four
        // characters and has spaces replaced, giving "My_Report". It names the output subfolder
        // and is passed to the XFA JavaScript output in the finally block.
        String rootName="output";

        //get user-entered values
        if(pdfFile!=null){

            rootName=pdfFile.getName();
            rootName=rootName.substring(0,rootName.length()-4);
            rootName=rootName.replaceAll(" ","_");
        }

        //check output directory exists
        if(outputDir==null){
            if(customIO ==null){
                throw new RuntimeException("Output directory can only be null if customIO set ");
            }
        }else{

            //add name dir
            if(!options.getOmitNameDir()){

                // The field itself is replaced by the subfolder, so from here on outputDir points
                // inside the given directory. For example, "/out" with "My_Report" becomes
                // "/out/My_Report/".
                outputDir =new File(outputDir.getAbsolutePath()+ separator +rootName+ separator);
            }

            // An existing directory is reused as it is; an existing plain file with the same name
            // stops the conversion.
            if(!outputDir.exists()){
                boolean ok=outputDir.mkdirs();
                if(!ok)
                    throw new RuntimeException("Unable to create directory "+ outputDir);
            }else if(!outputDir.isDirectory()){
                throw new RuntimeException("Unable to create directory - file with same name already exists "+ outputDir);
            }

            if(outputMessages)
                System.out.println("HTML output will be in  "+ outputDir);
        }


        // These error strings are collected while the options read system properties. They are
        // checked only after the output directory is already in place.
        String errorMsg = options.getErrors();
        if (!errorMsg.isEmpty())
            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + errorMsg);

        errorMsg = outputModeOptions.getErrors();
        if (!errorMsg.isEmpty())
            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + errorMsg);

        try {

            // In test mode only the first 15 pages are used: a 40-page file gives end = 15, so
            // pages 1 to 15 are visited.
            int pageCount = pdfDecoder.getPageCount();
            if (pageCount > 15 && DefaultIO.isTest)
                pageCount = 15;

            int start=1,end=start+pageCount-1;

            // A logical page range wins over a real page range. If neither is set, range stays
            // null and every page from start to end is converted.
            PageRanges range = options.getLogicalPageRange();
            if(range==null)
                range = options.getRealPageRange();

            boolean needsRedecode=false;

            //decode the pages
            for (int i = start; i <= end; i++) {

                if(range==null ||range.contains(i)){

                    // A null output path is passed on when there is no output directory; a custom
                    // IO set by the caller must then decide where the output goes.
                    String output = outputDir ==null ? null: outputDir.getAbsolutePath()+ separator;
                    HTMLDisplay htmlOutput = new HTMLDisplay(output, i, pageCount,
                            pdfDecoder.getPdfPageData(), options, outputModeOptions);

                    if(!isRedecodeTest)
                        htmlOutput.setIsRedecode(needsRedecode);

                    //Decode the page:
                    if(needsRedecode){
                        // Before a repeat pass, the form component list for page i is cleared. A
                        // new form factory is then wired to this page's display and registered, so
                        // the second decode builds its form fields again.
                        pdfDecoder.getFormRenderer().getCompData().setListForPage(i, null, true);

                        htmlFormFactory = new HTMLFormFactory();
                        htmlFormFactory.setDVR(htmlOutput, pdfDecoder.getJavaScript());
                        htmlFormFactory.reset(pdfDecoder.getFormRenderer().getFormResources(),
                                pdfDecoder.getFormRenderer().getActionHandler(),pdfDecoder.getPdfPageData(), pdfDecoder.getIO());

                        pdfDecoder.addExternalHandler(htmlFormFactory, 3);
                        pdfDecoder.getFormRenderer().setFormFactory(htmlFormFactory);
                    }

                    // The default IO is created on the first converted page only. It is then
                    // reused for every later page and completed once in the finally block.
                    if(customIO ==null)
                        customIO =new DefaultIO(true, options.getUseLegacyImageFileType());

                    htmlOutput.setIO(customIO);

                    if(pdfFile !=null){
                        htmlOutput.writeCustom(34,pdfFile.getName());
                        htmlOutput.writeCustom(35,pdfFile.getAbsolutePath());
                    }

                    // The display is registered before decodePage, so the page's content goes into
                    // this page's HTMLDisplay.
                    pdfDecoder.addExternalHandler(htmlOutput, 20);
                    htmlFormFactory.setDVR(htmlOutput, pdfDecoder.getJavaScript());

                    //reset the form factory for this page
                    htmlFormFactory.reset(pdfDecoder.getFormRenderer().getFormResources(),
                            pdfDecoder.getFormRenderer().getActionHandler(),pdfDecoder.getPdfPageData(), pdfDecoder.getIO());

                    if(options.getAddJavaScript())
                        htmlOutput.writeCustom(17, pdfDecoder.getJavaScript().getJavaScript(null));

                    // Outline, file information and page labels are written on the first and the
                    // last page only. For a one-page document both tests hold at once.
                    if(i==1 || i==end){
                        htmlOutput.writeCustom(29,pdfDecoder.getOutlineAsXML());
                        htmlOutput.writeCustom(30,pdfDecoder.getFileInformationData());
                        htmlOutput.writeCustom(33, pdfDecoder.getIO().getPageLabels());
                    }

                    htmlOutput.writeCustom(36,false);

                    pdfDecoder.decodePage(i);

                    // A false status after decoding only triggers a memory hint on standard error;
                    // the conversion still goes on to the next page.
                    if(!pdfDecoder.getPageDecodeStatus(2)){
                        System.err.println("One or more images could not be processed on page "+i+'.'+
                                "\nThe most common cause is insufficient memory to decode the images on this page.\n"+
                                "Try allocating Java more memory. This can be done with the -Xmx VM argument.\n"+
                                "For example to allocate 512MB, use java -Xmx512M.\n"+
                                "-------------------------------------------------");
                    }

                    pdfDecoder.flushObjectValues(true);

                    //get ready for next loop
                    if(!isRedecodeTest)
                        needsRedecode= htmlOutput.needsRedecode();
                    else{
                        // In redecode test mode with the value "test", each page is decoded twice.
                        // The first pass cancels its own output and sets the flag, and the second
                        // pass clears it again. Any other value leaves needsRedecode false.
                        if(System.getProperty("testRedecodes").equalsIgnoreCase("test")){

                            if(!needsRedecode)
                                customIO.cancelPage(output+i);
                            needsRedecode=!needsRedecode;
                        }
                    }

                    // Stepping i back cancels the loop's increment, so the same page is decoded
                    // again with needsRedecode true. For example, i = 3 becomes 2 and then returns
                    // to 3.
                    if(needsRedecode)
                        i--;

                }
            }


        } catch (Exception e) {
            // Errors during page output are printed and rethrown, and the finally block still
            // completes the IO and closes the file.
            e.printStackTrace(System.err);
            // Every exception from the page loop, including runtime ones, is printed and then
            // wrapped in a single PdfException.
            throw new PdfException("Fatal exception occurred whilst converting document.", e);
        }finally{

            // customIO stays null only if the caller set none and no page fell inside the range.
            // Otherwise the document is completed even after an error.
            if(customIO !=null)
                customIO.completeDocument();

            pdfDecoder.closePdfFile();

            AcroRenderer formRenderer = pdfDecoder.getFormRenderer();
            // XFA JavaScript is written only when there is an output directory, by then the name
            // subfolder if one was added, and when the form renderer both detects and uses XFA.
            if(outputDir!=null && formRenderer.isXFA() && formRenderer.useXFA()){
                formRenderer.outputJavascriptXFA(outputDir.getPath(), rootName);
            }
        }
    }

    /**
     * enable custom error tracker
     */
    public void setCustomErrorTracker(ErrorTracker customErrorTracker) {
        this.customErrorTracker =customErrorTracker;
    }

    /**
     * set custom IO
     */
    public void setCustomIO(CustomIO customIO){
        this.customIO =customIO;
    }

    /**
     * set password
     */
    public void setPassword(String password){
        this.password=password;
    }

    ///////////////command line entry point

    public static void main(String[] args) {

        // The property is cleared before routing, so later reads in this process see it as unset.
        // Only the value "true", in any letter case, sends the arguments to the SVG converter.
        String value=System.getProperty("org.jpedal.pdf2html.svgMode");
        System.clearProperty("org.jpedal.pdf2html.svgMode");

        //svg mode calls get routed to PDFtoSVGConverter
        if(value!=null && value.equalsIgnoreCase("true")){
            PDFtoSVGConverter.main(args);
            return;
        }

        long start=System.currentTimeMillis();

        if(outputMessages)
            System.out.println("PDF to HTML5 Converter by Example Software");

        int count=args.length;

        // With no arguments, version and usage text are printed, plus a dialog when a display is
        // available. The argument count check below then fails, and the usage is shown again.
        if(args.length==0){
            System.out.println("Software version is "+ HTMLDisplay.HTMLversion);
            String errorMessage="This code needs to be run from the command line see \n http://www.converter.example/running-pdf-to-html5-convertor/";
            System.out.println(errorMessage);

            if(!GraphicsEnvironment.isHeadless()){
                JOptionPane.showMessageDialog(null,errorMessage);
            }
        }

        boolean failed = false;

        // Only two or three arguments are accepted: input, output directory and an optional
        // password.
        if(count!=2 && count!=3)
            failed=true;

        if(failed){
            PdfDecoderServer.showExpiry();

            System.out.println("");

            if(count!=0){
                System.out.println("wrong number of arguments entered");
                StringBuilder arguments=new StringBuilder();
                for (String arg : args)
                    arguments.append(arg).append('\n');
                System.out.println("you entered:\n"+arguments+"as the arguments");
            }

            showCommandLineValues();

            // Wrong usage still ends the process with status 0.
            System.exit(0);

        }else{

            //get user-entered values
            File inputFile=new File(args[0]);
            File outputDir =new File(args[1]);

            //if inputFile is a directory then search for PDF files and convert them all.
            if(inputFile.isDirectory()){

                // Only direct children are scanned, with no recursion into subfolders. A file
                // qualifies if it ends in ".pdf" in any letter case and doesn't start with a dot.
                // When the office executable property is set, any type DocumentToPDFConverter
                // accepts also qualifies.
                for(File f:inputFile.listFiles()){
                    String fName=f.getName();

                    //If normal PDF or Office format
                    if((fName.toLowerCase().endsWith(".pdf") && !fName.startsWith("."))
                            || (System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath")!=null &&
                            DocumentToPDFConverter.hasConvertibleFileType(f)))
                        convert(args, f, outputDir);

                }

            }else{

                convert(args, inputFile, outputDir);
            }
        }

        if(outputMessages)
            System.out.println("time="+(System.currentTimeMillis()-start)/1000);
    }

    /**
     * convert to HTML
     * @param args Command line arguments
     * @param inputFile PDF or document file
     * @param outputDir output directory
     */
    static void convert(String[] args, File inputFile, File outputDir) {

        //If user has provided path to office installation domument conversion to PDF
        String libreOfficePath = System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");
        // When an office executable path is set, an input with an extension other than ".pdf" is
        // first converted. For example, "/docs/a.docx" is expected to produce "/docs/a.pdf", and
        // the conversion fails if that file doesn't appear.
        if(libreOfficePath!=null){

            int periodIndex = inputFile.getAbsolutePath().lastIndexOf('.');
            String fileEnding = "";

            if(periodIndex>0)
                fileEnding = inputFile.getAbsolutePath().substring(periodIndex);

            //Check if we have a PDF file or a document file in input.
            if(periodIndex>0 && !fileEnding.equalsIgnoreCase(".pdf")){

                try {

                    DocumentToPDFConverter.convert(inputFile, libreOfficePath);

                    //LibreOffice/OpenOffice will create a PDf with same name but a PDF file extension
                    inputFile = new File(inputFile.getAbsolutePath().substring(0, periodIndex)+".pdf");

                    if(!inputFile.exists())
                        throw new IOException("PDF file was not generated.");


                } catch (Exception e) {
                    throw new RuntimeException("Document conversion to PDF failed. ",e);
                }
            }
        }

        //set default mode, or if not set check property setting
        OutputModeOptions outputModeOptions;

        //use content mode if requested, otherwise pick a viewer mode
        if(!DefaultIO.isTest && (System.getProperty("org.jpedal.pdf2html.viewMode")==null ||
                !System.getProperty("org.jpedal.pdf2html.viewMode").equalsIgnoreCase("content"))){
            // Form viewer mode is picked when forms support is present and LogWriter's class file
            // isn't loaded from a plain "file:" URL, as when it comes from a jar. Otherwise the
            // IDR viewer is used. Test mode and a "content" viewMode both choose ContentOptions.
            if(ExternalHandlers.isXFAPresent()&&!LogWriter.class.getResource("LogWriter.class").toString().startsWith("file:")){

                outputModeOptions = new FormViewerOptions();

            }else

            //otherwise use the IDR viewer
                outputModeOptions = new IDRViewerOptions();

        }else
            outputModeOptions = new ContentOptions();

        //open the input PDF file and set up the HTML conversion
        PDFtoHTML5Converter converter = new PDFtoHTML5Converter(inputFile, outputDir, new HTMLConversionOptions(), outputModeOptions);

        //add a password if present
        if (args.length > 2)
            converter.setPassword(args[2]);

        //and do the conversion
        try {
            // PdfException messages are only printed, so in directory mode one failing file
            // doesn't stop the others. Runtime exceptions still end the run.
            converter.convert();
        } catch (PdfException e) {
            System.out.println(e.getMessage());
        }

    }

    /**
     * show options
     */
    static void showCommandLineValues() {

        // Printed by main whenever the argument count is wrong.
        System.out.println("Example takes 2 or 3 parameters");
        System.out.println("Value 1 is the file name or directory of PDF files to process");
        System.out.println("Value 2 is the path to write out HTML and directories and must end with / or \\ character)");
        System.out.println("Value 3 (optional) password for PDF file");
    }
}
