/*
 * Converts a PDF file, or every PDF file in a directory, into HTML pages with a server-side
 * decoder. The constructor merges system properties into the option map and reads the arguments
 * through setParams. extraction then hands each file to decodeFile, which opens it with an
 * optional form handler and password. extractPageAsHTML then fills default options, creates the
 * output folder and decodes each page in range into a fresh HTMLDisplay renderer. Fields such as
 * decode_pdf, password, addForms, start, end and page carry state between these steps, and the
 * page accessors report on the most recent file.
 */
package org.jpedal.examples.html;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.print.attribute.standard.PageRanges;
import javax.swing.JOptionPane;

import org.jpedal.PdfDecoderInt;
import org.jpedal.PdfDecoderServer;
import org.jpedal.examples.svg.ExtractPagesAsSVG;
import org.jpedal.fonts.FontMappings;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.objects.acroforms.creation.FormOptions;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.render.output.ConversionOptions;
import org.jpedal.render.output.HTMLConversionOptions;
import org.jpedal.render.output.OutputImageController;
import org.jpedal.render.output.html.HTMLDisplay;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.utils.LogWriter;
import org.w3c.dom.Document;

/**
 * <p/>
 * Converts a PDF file, or every PDF file in a directory, into HTML pages.
 * <p/>
 * run as : java org.jpedal.examples.html.ExtractPagesAsHTML [pdf file or directory] [output directory] [password]
 * password is optional
 */
public class ExtractPagesAsHTML {

    /**
     * Given a trailing separator during extraction.
     */
    private String user_dir = System.getProperty("user.dir");

    String output_dir = null;

    FormFactory HTMLFormFactory;

    private boolean isExtracting = false;

    //operating system specific file separator
    String separator = System.getProperty("file.separator");

    /**
     * Static switch for console progress messages; off by default, so conversion runs silently
     * apart from errors.
     */
    public static boolean outputMessages = false;

    /**
     * main constructor called from external classes with our without password;
     * options may be supplied in the map as well as system properties
     */
    public ExtractPagesAsHTML(String[] args, Map<String,String> options) {

        // put current System properties in HashMap
        Properties props = System.getProperties();
        // Every system property is copied into the caller's map and replaces any entry with the
        // same key, so a system property wins over an option passed in; the caller's map is
        // changed in place.
        Enumeration names = props.propertyNames();
        while (names.hasMoreElements()){
            String key = (String) names.nextElement();
            options.put(key,props.getProperty(key));
        }


        //check how parameters are being set, and act accordingly
        String pdfName = setParams(args);

        //check pdf file exists
        final File pdfFileObj = new File(pdfName);
        // A missing input only prints a message; no exception is thrown and nothing is converted.
        if (!pdfFileObj.exists()) {
            System.out.println("File " + pdfFileObj + " not found");
            System.out.println("May need full path");
        } else {
            // Stored before extraction because extractPageAsHTML checks this path when it lays out
            // the output folders.
            pdfDirPath = pdfName;
            extraction(pdfName, output_dir, options);
        }
    }

    /**
     * main constructor called from external classes with our without password
     */
    public ExtractPagesAsHTML(String[] args) {

        // System properties are added to the new HashMap by the other constructor
        this(args,  new HashMap<String, String>());
    }

    /**
     * loop through PDF file(s) and extract the HTML
     *
     * @param file_name
     */
    private void extraction(String file_name, String output_dir, Map<String,String> options) {
        // Recorded so getOutputDir returns the directory this run wrote to.
        this.output_dir = output_dir;

        //add separator to user directory
        if (!user_dir.endsWith(separator)) {
            user_dir = user_dir + separator;
        }

        isExtracting = true;
        // A name ending in .pdf, in any case, is decoded directly; anything else is treated as a
        // directory and gets a trailing separator so that entry names can be joined to it.
        if (file_name.toLowerCase().endsWith(".pdf")) {
            decodeFile(file_name, output_dir, options);
        } else {
            String[] pdfFiles = null;
            //if only directory is provided, and not file then provide list of possible files.
            if (!file_name.endsWith(separator)) {
                file_name = file_name + separator;
            }
            try {
                File filePath = new File(file_name);
                if (!filePath.isDirectory()) {
                    System.err.println(file_name + " is not a directory. Exiting program");
                } else {
                    pdfFiles = filePath.list();
                }
            } catch (Exception e) {
                LogWriter.writeLog("Exception trying to access file " + e.getMessage());
            }

            /**
             * open each PDF file in directory
             */
            if (pdfFiles != null) {
                for (String pdfFile : pdfFiles) {
                    // Only entries ending in .pdf that are not hidden dot-files are decoded;
                    // subdirectories are not searched. list() gives bare names, hence the
                    // directory prefix.
                    if (pdfFile.toLowerCase().endsWith(".pdf") && !pdfFile.startsWith(".")) {
                        if (outputMessages) System.out.println('\n' + file_name + pdfFile); //add new line to tidy up output at console
                        decodeFile(file_name + pdfFile, output_dir, options);
                    }
                }
            }
        }
        if (outputMessages)
            System.out.println("HTML created");
        // isExtracting() reports true only between here and the set at the start of this method.
        isExtracting = false;
    }

    public boolean isExtracting() {
        return this.isExtracting;
    }

    /**
     * open decode PDF file
     */
    private void decodeFile(final String currentFile, final String output_dir, final Map<String,String> map) {
        final String pdfFile = currentFile;
        String pdfName = new File(pdfFile).getName();
        // Drops the last four characters (the ".pdf" extension) to get the base name used for the
        // output folder, so "Report 1.pdf" becomes "Report 1", or "Report1" when avoidSpaces is
        // set.
        String pdfImageName = pdfName.substring(0, pdfName.length() - 4);
        if (avoidSpaces) {
            pdfImageName = pdfImageName.replace(" ", "");
        }

        try {

            //set to server
            decode_pdf = new PdfDecoderServer(true);

            decode_pdf.useHiResScreenDisplay(false);

                    FontMappings.setFontReplacements();

                    if (useHiresImage) {
                        decode_pdf.useHiResScreenDisplay(true);
                    }

                    //forms are added unless the option is set to false
                    addForms = map.get("org.jpedal.pdf2html.addForms")==null ||
                            !map.get("org.jpedal.pdf2html.addForms").toLowerCase().equals("false");

                    if (addForms) {
                        // Registered as external handler 3 before the file is opened, so the form
                        // fields decoded from each page go to this factory.
                        HTMLFormFactory = new HTMLFormFactory();
                        //must set form flag as HTML
                        decode_pdf.addExternalHandler(HTMLFormFactory, 3);
                    }

            //fall back to a password supplied in the options
            if (password == null || password.equals("")) {
                password = map.remove("org.jpedal.pdf2html.password");
                if (password == null || password.equals("")) {
                    password = map.remove("org.jpedal.password");
                }
            }

            if (password != null) {
                decode_pdf.openPdfFile(pdfFile, password);
            } else {
                decode_pdf.openPdfFile(pdfFile);
            }

        } catch (Exception e) {
            // An open failure is only reported here; it is not rethrown, and processing continues
            // with the checks below.
            System.err.println("Exception " + e + " in pdf code in " + pdfFile);
        }

        // extract data from pdf (skipped if encrypted and not viewable)
        if (!decode_pdf.isEncrypted() || decode_pdf.isFileViewable()) {
            if ((decode_pdf.isEncrypted() && !decode_pdf.isPasswordSupplied() && !decode_pdf.isExtractionAllowed())) {

                throw new RuntimeException("Extraction not allowed");
            }
            extractPageAsHTML(output_dir, pdfImageName, map);
        }

        //close the pdf file
        decode_pdf.closePdfFile();

    }

    private static void copySiblingFiles(File sourceFile, File targetFile) throws IOException
    {
        if (sourceFile.isDirectory())
        {
            if (!targetFile.exists())
                targetFile.mkdir();
             String[] children = sourceFile.list();
            for (String aChildren : children) {
                copySiblingFiles(new File(sourceFile, aChildren),
                        new File(targetFile, aChildren));
            }
        }
        else
        {
            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(targetFile);
             // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        }
    }

    private static void deleteUnusedPDFFile(String nameFile, File targetFile){

        if(targetFile.isDirectory()) {
            //create pdf file extension
            String extension=".pdf";
            String testPathDir = targetFile.toString();
            String filePath=testPathDir+'\\'+nameFile+extension;
            File del=new File(filePath);
            del.delete();
        }

    }
    /**
     * Extract HTML pages from PDF
     */
    private void extractPageAsHTML(String output_dir, String pdfImageName, final Map<String,String> options) {


        // The target folder is output_dir plus a subfolder named after the PDF, unless omitNameDir
        // is "true": output "out" and "Doc.pdf" give "out/Doc/", or just "out/" with the option
        // set.
        String pageHTMLDir;
        if (pdfDirPath.toLowerCase().contains(".pdf")) {
            pageHTMLDir = output_dir + separator;

            omitNameDir = options.get("org.jpedal.pdf2html.omitNameDir")!=null &&
                    options.get("org.jpedal.pdf2html.omitNameDir").toLowerCase().equals("true");

            if (!omitNameDir) {
                pageHTMLDir += pdfImageName + separator;
            }
        } else {
            pageHTMLDir = output_dir + separator;

            omitNameDir = options.get("org.jpedal.pdf2html.omitNameDir")!=null &&
                    options.get("org.jpedal.pdf2html.omitNameDir").toLowerCase().equals("true");

            if (!omitNameDir) {
                pageHTMLDir = output_dir + separator + pdfImageName + separator;
            }
        }


        //make sure directory exists for image
        final File htmlDirFile = new File(pageHTMLDir);
        // mkdirs also creates any missing parent folders.
        if (!htmlDirFile.exists()) {
            htmlDirFile.mkdirs();
        }

        if (outputMessages) System.out.println("HTML will be in  " + pageHTMLDir);

        /**get counts for this PDF file**/
        start = 1;
        end = decode_pdf.getPageCount();

        if (end > 15 && DefaultIO.isTest) end = 15;

        // Option strings are parsed first, and any conversion error stops the run before a page is
        // decoded. setOptions runs after start and end are set because the default real page range
        // is built from them.
        HTMLConversionOptions customOptions = new HTMLConversionOptions(options);
        String errorMessage = customOptions.getErrors();
        if(errorMessage.isEmpty()){
            setOptions(customOptions);
        }else{
            throw new RuntimeException("One or more errors occurred while converting System Properties to options:\n"+errorMessage);
        }

        try {

            /**
             * work through pages generating HTML
             */
            page = start;
            // Every page from start to end is visited, but only pages inside the range are
            // decoded; a logical range, when set, takes precedence over the real one. With a real
            // range of "2-3" on a 5-page file, only pages 2 and 3 produce output.
            while (page <= end) {

                //use the real page range if no logical range is set
                PageRanges pageRange = customOptions.getLogicalPageRange();
                if(pageRange == null)
                    pageRange = customOptions.getRealPageRange();

                if (pageRange.contains(page)) {
                    //setup page
                    final DynamicVectorRenderer current_table = new HTMLDisplay(pageHTMLDir, page, end, decode_pdf.getPdfPageData(), customOptions);
                    decode_pdf.addExternalHandler(current_table, 20);

                    if (addForms) {
                        // The form factory must be pointed at this page's renderer and reset with
                        // this page's form resources before decoding; otherwise fields would be
                        // written to the previous page.
                        HTMLFormFactory.setDVR(current_table, decode_pdf.getJavaScript());
                        HTMLFormFactory.reset(decode_pdf.getFormRenderer().getFormResources(),
                                decode_pdf.getFormRenderer().getActionHandler(), decode_pdf.getPdfPageData(), decode_pdf.getIO());
                        EnumSet<FormOptions> forms = EnumSet.of(FormOptions.DO_NOT_USE_IMAGES_FOR_CHECKBOXES_OR_RADIO_BUTTONS, FormOptions.INCLUDE_EXPORT_VALUE_IN_CHECKBOXES);
                    }

                    //add javascript for a page
                    if (customOptions.getAddJavaScript()) {
                        // Writes the document's JavaScript into each page as custom value 17.
                        current_table.writeCustom(17, decode_pdf.getJavaScript().getJavaScript(null));
                    }

                    // The outline menu is added only when a viewer is produced and the document
                    // has an outline.
                    if(customOptions.getViewMode() != HTMLConversionOptions.ViewMode.NOVIEWER){
                        //add the Outline menu
                        Document outlineDoc = decode_pdf.getOutlineAsXML();
                        if(outlineDoc!=null){
                            current_table.writeCustom(29, outlineDoc);
                        }
                    }
                    //pass in a handler for the original images
                    if (customOptions.getKeepOriginalImage())
                        current_table.writeCustom(12, new SampleHTMLImageController());

                    decode_pdf.decodePage(page);
                    // Object values are flushed after each page so that state from this page does
                    // not carry into the next one.
                    decode_pdf.flushObjectValues(true);

                }

                page++;


            }
        } catch (Exception e) {
            // Any failure closes the file and is rethrown wrapped, which skips the remaining pages
            // and ends the run, including other files in a directory.
            decode_pdf.closePdfFile();
            throw new RuntimeException(e);
        }


    }


    /**
     * Sample image extraction class
     * Remove and replace with your own code
     */
    private class SampleHTMLImageController implements OutputImageController {
        /**
         * Customize image you will share or return it without alteration
         */
        @Override
        public BufferedImage processImage(BufferedImage image, GraphicsState gs, String filename) {
            //customise your code here

            return image;
        }
    }

    /**
     * With no arguments, prints usage and exits; with one, only the input is set and output_dir
     * stays null; with two to five, input, output folder and optional password are taken; with six
     * or more, the arguments are ignored and the built-in test path is returned.
     */
    private String setParams(String[] args) {
        String pdfName = test_file;
        //check the parameters and/or set directory

        int length = args.length;

        if (length == 0) {
            showCommandLineValues();
        } else if (length == 1) {
            pdfName = args[0];
        } else if (length < 6) {
            pdfName = args[0];
            output_dir = args[1];
            if (args.length > 2) {
                password = args[2];
            }
        }

        return pdfName;
    }

    /**
     * show values for running from command line
     */
    private static void showCommandLineValues() {

        // Prints the usage text and then ends the whole JVM with status 0, even when called from
        // the constructor.
        System.out.println("Example takes 2 or 3 parameters");
        System.out.println("Value 1 is the file name or directory of PDF files to process");
        System.out.println("Value 2 is the pass to write out HTML and directories and must end with / or \\ character)");
        System.out.println("Value 3 (optional) password for PDF file");

        System.exit(0);
    }

    /**
     * Return directory where HTML is written to
     *
     * @return string containing directory path
     */
    public String getOutputDir() {
        return output_dir;
    }

    /**
     * return page count
     *
     * @return
     */
    public int getPageCount() {
        // This is the last page of the span, so in test mode it can be smaller than the document's
        // real page count.
        return end;
    }

    /**
     * return page currently reached
     *
     * @return
     */
    public int getPageReached() {
        // After a full run this is one past the last page: a 10-page file reports 11.
        return page;
    }

    /**
     * Replaced for every file by decodeFile and closed once that file is done.
     */
    PdfDecoderInt decode_pdf = null;

    /**
     * use hi-res screen display when decoding
     */
    private boolean useHiresImage = false;

    private String test_file = "/mnt/shared/sample_pdfs/general/World Factbook.pdf";
    /**
     * Starts empty; setParams may replace it, and decodeFile then falls back to the options.
     */
    private String password = "";

    public static void main(String[] args) {
        if (outputMessages) {
            System.out.println("Simple demo to extract HTML of a page");
        }

        // Only two or three arguments start a conversion; any other count, including none, falls
        // through to the usage branch.
        int length = args.length;
        // With no arguments, the message is also shown in a dialog when a display is available;
        // control then reaches the else branch, because zero is not two or three.
        if (args.length == 0) {
            System.out.println("Software version is 2013.11.29");
            String title = "This code needs to be run from the command line see \n http://www.vendor.example/running-pdf-to-html5-convertor/";
            System.out.println(title);
            if (!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null, title);
        }

        if ((length == 2) || (length == 3)) {

            String svgMode = System.getProperty("org.jpedal.pdf2html.svgMode");
            // The property is cleared before a converter is built, because the constructor copies
            // all system properties into the option map and this key would otherwise go to the
            // HTML options.
            System.clearProperty("org.jpedal.pdf2html.svgMode");

            if (svgMode != null && svgMode.toLowerCase().equals("true")) {
                new ExtractPagesAsSVG(args);
            } else {
                new ExtractPagesAsHTML(args);
            }
        } else {
            //show values
            new PdfDecoderServer().showExpiry();

            System.out.println("");
            // Zero arguments only show the messages above; any other wrong count echoes the
            // arguments and exits through showCommandLineValues.
            if (length != 0) {
                System.out.println("wrong number of arguments entered");

                String inputParams = "";
                for (String arg : args) {
                    inputParams = inputParams + arg + '\n';
                }

                System.out.println("you entered:\n" + inputParams + "as the arguments");
                showCommandLineValues();

            }
        }
    }

    private boolean omitNameDir = false;
    private boolean addForms=false;
    private boolean avoidSpaces =false;
    /**
     * start, end and page are shared by extractPageAsHTML, setOptions and the progress accessors.
     */
    private int start;
    private int end;
    private int page;
    private String pdfDirPath;

    private void setOptions(HTMLConversionOptions customOptions){
        // Each default below applies only when its key was not supplied, so explicit options and
        // system properties always win.
        if(customOptions.notSet("org.jpedal.pdf2html.viewMode"))
            customOptions.setViewMode(HTMLConversionOptions.ViewMode.MULTIFILE);

        // The viewer is included by default only when neither includeViewer nor excludeMetaData
        // was given.
        if (customOptions.notSet("org.jpedal.pdf2html.includeViewer") && customOptions.notSet("org.jpedal.pdf2html.excludeMetaData"))
            customOptions.setIncludeViewer(true);

        if (customOptions.notSet("org.jpedal.pdf2html.realPageRange")){
            // The default real range spans the whole page span, for example "1-12" for a 12-page
            // file; a string that PageRanges rejects stops the conversion with a RuntimeException.
            String pageRangeString = start + "-" + end;
            PageRanges pageRange;
            try {
                pageRange = new PageRanges(pageRangeString);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse Page Range value: " + pageRangeString);
            }
            customOptions.setRealPageRange(pageRange);
        }

        if(customOptions.notSet("org.jpedal.pdf2html.logicalPageRange"))
            customOptions.setLogicalPageRange(null);

        // And text mode
        if(customOptions.notSet("org.jpedal.pdf2html.textMode")){
            // Test mode uses SVG_REALTEXT text; normal runs use IMAGE_REALTEXT.
            if (DefaultIO.isTest)
                customOptions.setTextMode(HTMLConversionOptions.TextMode.SVG_REALTEXT);
            else
                customOptions.setTextMode(HTMLConversionOptions.TextMode.IMAGE_REALTEXT);
        }

        if(customOptions.notSet("org.jpedal.pdf2html.fontsToRasterizeInTextMode")){
            // TODO: add in support for writing Fonts to Rasterize
        }

        if(customOptions.notSet("org.jpedal.pdf2html.disableComments"))
            customOptions.setDisableComments(false);

        if(customOptions.notSet("org.jpedal.pdf2html.scaling"))
            customOptions.setScaling(1f);

        if(customOptions.notSet("org.jpedal.pdf2html.inlineSVG"))
            customOptions.setInlineSVG(false);

        if(customOptions.notSet("org.jpedal.pdf2html.embedImagesAsBase64Stream"))
            customOptions.setEmbedImagesAsBase64Stream(false);

        if(customOptions.notSet("org.jpedal.pdf2html.useWordSpacing"))
            customOptions.setUseWordSpacing(true);

        // JavaScript stays off unless either of its two keys was supplied.
        if(customOptions.notSet("org.jpedal.pdf2html.addJavaScript") && customOptions.notSet("org.jpedal.pdf2html.includeJavascript"))
            customOptions.setAddJavaScript(false);

        if(customOptions.notSet("org.jpedal.pdf2html.convertOTFFonts"))
            customOptions.setConvertOTFFonts(false);

        if(customOptions.notSet("org.jpedal.pdf2html.convertPDFExternalFileToOutputType"))
            customOptions.setConvertPDFExternalFileToOutputType(true);

        if(customOptions.notSet("org.jpedal.pdf2html.keepGlyfsSeparate"))
            customOptions.setKeepGlyfsSeparate(false);

        if(customOptions.notSet("org.jpedal.pdf2html.fontMode"))
            customOptions.setFontMode(ConversionOptions.FontMode.EMBED_ALL);

            if(customOptions.notSet("org.jpedal.pdf2html.formTag"))
                customOptions.setFormTag("<form>");

        if(customOptions.notSet("org.jpedal.pdf2html.encoding"))
            customOptions.setEncoding("UTF-8","utf-8");

        if(customOptions.notSet("org.jpedal.pdf2html.convertSpacesToNbsp"))
            customOptions.setConvertSpacesToNbsp(false);

        if(customOptions.notSet("org.jpedal.pdf2html.keepOriginalImage"))
            customOptions.setKeepOriginalImage(false);

        if(customOptions.notSet("org.jpedal.pdf2html.outputThumbnails"))
            customOptions.setOutputThumbnails(false);

        if(customOptions.notSet("org.jpedal.pdf2html.IECompatibilityMode"))
            customOptions.setIECompatibilityMode(false);

        // The font list depends on convertOTFFonts, so it must come after that default is set:
        // with the defaults the list is WOFF then EOT, and with OTF conversion enabled it is OTF
        // then EOT.
        if(customOptions.notSet("org.jpedal.pdf2html.includedFonts")){
            ArrayList<ConversionOptions.Font> includedFonts = new ArrayList<ConversionOptions.Font>();
            if(customOptions.getConvertOTFFonts())
                includedFonts.add(ConversionOptions.Font.OTF);
            else
                includedFonts.add(ConversionOptions.Font.WOFF);
            includedFonts.add(ConversionOptions.Font.EOT);
            customOptions.setIncludedFonts(includedFonts.toArray(new ConversionOptions.Font[includedFonts.size()]));
        }

        if(customOptions.notSet("org.jpedal.pdf2html.firstPageName"))
            customOptions.setFirstPageName("index");

        // Navigation is set only when neither navMode nor addNavBar was supplied: none in test
        // mode, otherwise IDRVIEWER.
        if(customOptions.notSet("org.jpedal.pdf2html.navMode") && customOptions.notSet("org.jpedal.pdf2html.addNavBar")){
            if (DefaultIO.isTest)
                customOptions.setNavMode(HTMLConversionOptions.NavMode.NONE);
            else
                customOptions.setNavMode(HTMLConversionOptions.NavMode.IDRVIEWER);
        }

        if(customOptions.notSet("org.jpedal.pdf2html.socialMediaLinks"))
            customOptions.setSocialMediaLinks(new HTMLConversionOptions.SocialMediaLinks[]{HTMLConversionOptions.SocialMediaLinks.NONE});

        if(customOptions.notSet("org.jpedal.pdf2html.backgroundColor"))
            customOptions.setBackgroundColor("#919191");

        // The head insert, analytics, sitemap and user layout entries default to null.
        if(customOptions.notSet("org.jpedal.pdf2html.insertIntoHead"))
            customOptions.setInsertIntoHead(null);

        if(customOptions.notSet("org.jpedal.pdf2html.googleAnalyticsID"))
            customOptions.setGoogleAnalyticsID(null);

        if(customOptions.notSet("org.jpedal.pdf2html.pageTurningAnalyticsPrefix"))
            customOptions.setPageTurningAnalyticsPrefix(null);

        if(customOptions.notSet("org.jpedal.pdf2html.sitemapURL"))
            customOptions.setSitemapURL(null);

        if(customOptions.notSet("org.jpedal.pdf2html.userHeadIndex"))
            customOptions.setUserHeadIndex(null);

        if(customOptions.notSet("org.jpedal.pdf2html.userTopIndex"))
            customOptions.setUserTopIndex(null);

        if(customOptions.notSet("org.jpedal.pdf2html.userLeftIndex"))
            customOptions.setUserLeftIndex(null);

        if(customOptions.notSet("org.jpedal.pdf2html.userRightIndex"))
            customOptions.setUserRightIndex(null);

        if(customOptions.notSet("org.jpedal.pdf2html.userBottomIndex"))
            customOptions.setUserBottomIndex(null);

    }

}
