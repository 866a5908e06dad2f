package org.jpedal.examples;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Date;

import javax.print.attribute.standard.PageRanges;

import org.jpedal.PdfDecoderInt;
import org.jpedal.PdfDecoderServer;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.FontMappings;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.render.output.ConversionOptions;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.OutputFormFactory;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.PageMetrics;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.StringUtils;

public abstract class BaseConverter {

    /**
     * When the testRedecodes system property is "true", the first flag passed to setIsRedecode is
     * always false, even on a repeat decode.
     */
    private static final boolean isRedecodeTest = "true".equalsIgnoreCase(System.getProperty("testRedecodes"));
    private File pdfFile;
    private InputStream pdfInputStream;
    private byte[] pdfFileAsBytes;
    protected File outputDir;
    protected final ConversionOptions options;
    protected final OutputModeOptions outputModeOptions;
    private String password;
    /**
     * Starts from the system property; setEncryptTempFiles() can only switch it on, never off.
     */
    private boolean encryptTempFiles = "true".equalsIgnoreCase(System.getProperty("org.jpedal.pdf2html.encryptTempFiles"));
    private ErrorTracker customErrorTracker;
    private CustomIO customIO;
    private static final String separator = System.getProperty("file.separator");
    protected PdfDecoderInt pdfDecoder;
    private FormFactory formFactory;

    /**
     * Internal constructor for a PDF conversion
     *
     * @param pdfFileAsBytes the pdf file that needs converting
     * @param outputDirectory the directory to store the converted page in
     * @param conversionOptions any conversion options you wish to use (if any)
     * @param outputModeOptions any options for the output format to use (if
     * any)
     */
    protected BaseConverter(final byte[] pdfFileAsBytes, final File outputDirectory, final ConversionOptions conversionOptions, final OutputModeOptions outputModeOptions) {
        this.pdfFileAsBytes = pdfFileAsBytes;
        this.outputDir = outputDirectory;
        this.options = conversionOptions;
        this.outputModeOptions = outputModeOptions;
    }

    /**
     * Internal constructor for a PDF conversion
     *
     * @param pdfFile the pdf file that needs converting
     * @param outputDirectory the directory to store the converted page in
     * @param conversionOptions any conversion options you wish to use (if any)
     * @param outputModeOptions any options for the output format to use (if
     * any)
     */
    protected BaseConverter(final File pdfFile, final File outputDirectory, final ConversionOptions conversionOptions, final OutputModeOptions outputModeOptions) {
        this.pdfFile = pdfFile;
        this.outputDir = outputDirectory;
        this.options = conversionOptions;
        this.outputModeOptions = outputModeOptions;
    }

    /**
     * Internal constructor for a PDF conversion
     *
     * @param pdfFile the pdf file that needs converting
     * @param outputDirectory the directory to store the converted page in
     * @param conversionOptions any conversion options you wish to use (if any)
     * @param outputModeOptions any options for the output format to use (if
     * any)
     */
    protected BaseConverter(final InputStream pdfFile, final File outputDirectory, final ConversionOptions conversionOptions, final OutputModeOptions outputModeOptions) {
        this.pdfInputStream = pdfFile;
        this.outputDir = outputDirectory;
        this.options = conversionOptions;
        this.outputModeOptions = outputModeOptions;
    }

    /**
     * Returns a new form factory instance
     * @return a new form factory
     */
    protected abstract FormFactory createFormFactory();

    /**
     * method to run conversion
     * @throws PdfException any errors during conversion are thrown as a PdfException
     */
    public void convert() throws PdfException {
        try {
            // A fresh decoder is created on every convert() call, so handlers registered below
            // belong to this conversion only.
            pdfDecoder = new PdfDecoderServer(true);
            if (encryptTempFiles) {
                pdfDecoder.setEncryptTempFiles();
            }

            // setup changes to font rendering
            FontMappings.setFontReplacements();

            // Set the form generator (3 = form factory handler)
            this.formFactory = createFormFactory();
            pdfDecoder.addExternalHandler(this.formFactory, 3);

            // Add any additional external handler (eg if javascript), 5 = UI update, 31 = error tracker
            pdfDecoder.addExternalHandler(((OutputFormFactory)this.formFactory).getActionHandler(), 5);
            if (this.customErrorTracker != null) {
                pdfDecoder.addExternalHandler(this.customErrorTracker, 31);
            }

            // Try and open the file using included password first
            if (this.password == null) {
                this.password = options.getPassword();
            }

            // Only one input is set by each constructor. Bytes are checked first, then the stream,
            // then the file; with the File constructor a null file fails here with a
            // NullPointerException.
            if (this.pdfFileAsBytes != null) {
                if (password != null) {
                    pdfDecoder.openPdfArray(this.pdfFileAsBytes, password);
                } else {
                    pdfDecoder.openPdfArray(this.pdfFileAsBytes);
                }
            } else if (this.pdfInputStream != null) {
                if (password != null) {
                    pdfDecoder.openPdfFileFromInputStream(this.pdfInputStream, false, password);
                } else {
                    pdfDecoder.openPdfFileFromInputStream(this.pdfInputStream, false);
                }
            } else {
                if (password != null) {
                    pdfDecoder.openPdfFile(pdfFile.getAbsolutePath(), password);
                } else {
                    pdfDecoder.openPdfFile(pdfFile.getAbsolutePath());
                }
            }

        } catch (PdfException e) {
            // Byte and stream inputs have no path, so the message names them only as "input".
            throw new PdfException("Exception " + e + " in pdf code in " + (pdfFile != null ? pdfFile.getAbsolutePath() : "input"), e);
        }

        // allow for encrypted files
        if (pdfDecoder.isEncrypted() && !pdfDecoder.isFileViewable()) {
            throw new PdfException("Wrong password used=>" + password + '<');

        } else if (pdfDecoder.isEncrypted() && !pdfDecoder.isPasswordSupplied() && !pdfDecoder.isExtractionAllowed()) {
            throw new PdfException("Extraction not allowed");

        } else {
            //open worked - extract the pages
            extractPages();
        }
    }

    /**
     * Returns the name of the PDF to use when namespacing output etc
     * @return the name to use
     */
    protected String getSafePdfName() {

        // get name of pdf
        final String originalFileName = options.getOriginalFileName();
        // Priority is the original file name, then the input file's name, then "output". For
        // example, "My Report.PDF" becomes "My_Report".
        String pdfFileName;
        if (originalFileName != null) {
            pdfFileName = originalFileName;
        } else if (pdfFile != null) {
            pdfFileName = this.pdfFile.getName();
        } else {
            pdfFileName = "output";
        }

        //get rid of trailing .pdf
        if (pdfFileName.toLowerCase().endsWith(".pdf")) {
            // The check is case-insensitive, so ".PDF" is stripped too; only whitespace is
            // replaced afterwards.
            pdfFileName = pdfFileName.substring(0, pdfFileName.length() - 4);
        }

        //get rid of illegal characters
        pdfFileName = pdfFileName.replaceAll("\\s", "_");

        return pdfFileName;
    }

    /**
     * Create the output Directory for the file to go into
     * @param pdfName the name of the PDF to use
     */
    private void setupOutputDir(final String pdfName) {

        // setup or use output Directory for file
        if (outputDir == null) {

            // A null output directory is allowed only when a CustomIO will receive all the output.
            if (customIO == null) {
                throw new RuntimeException("Output directory can only be null if customIO set ");
            }

        } else {

            // Unless omitted, each PDF gets its own subdirectory named after getSafePdfName().
            if (!options.getOmitNameDir()) {
                outputDir = new File(outputDir.getAbsolutePath() + separator + pdfName + separator);
            }
            // mkdirs() also creates missing parents; a plain file at that path is rejected rather
            // than reused.
            if (!outputDir.exists()) {
                if (!this.outputDir.mkdirs()) {
                    throw new RuntimeException("Unable to create directory " + this.outputDir);
                }
            } else if (!outputDir.isDirectory()) {
                throw new RuntimeException("Unable to create directory - file with same name already exists " + outputDir);
            }
        }
    }

    /**
     * throw an exception if errors found
     */
    private void checkOptionsForErrors() throws PdfException {
        // Both getErrors() results must be non-null; an empty string means no errors.
        String errorString = options.getErrors();
        if (!errorString.isEmpty()) {
            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + errorString);
        }
        errorString = outputModeOptions.getErrors();
        if (!errorString.isEmpty()) {
            throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + errorString);
        }
    }

    /**
     * Returns a Display to use
     * @param outputRootDir the directory to send files to
     * @param pageNum the pagenumber to use
     * @param pageMetrics the metrics to use
     * @return an OutputDisplay object
     */
    protected abstract OutputDisplay createDisplay(final String outputRootDir, final int pageNum, final PageMetrics pageMetrics);

    /**
     * convert a range of pages
     */
    protected void extractPages() throws PdfException {

        // get name of pdf
        final String pdfName = getSafePdfName();

        // Create the output Directory for the file to go into 
        setupOutputDir(pdfName);

        // Option errors are raised before any page is decoded.
        checkOptionsForErrors();

        String outputRootDir;

        try {

            // Get page count
            final int pageCount = pdfDecoder.getPageCount();
            final PageMetrics pageMetrics = new PageMetrics(pdfDecoder.getPdfPageData(), pageCount, options);

            // get the page count range and set ranges
            PageRanges pageRange = options.getLogicalPageRange();
            if (pageRange == null) {
                pageRange = options.getRealPageRange();
            }

            boolean isRedecode = false;
            for (int pageNum = 1; pageNum <= pageCount; pageNum++) {

                // check the current page is within the page range
                if (pageRange != null && !pageRange.contains(pageNum)) {
                    continue;
                }

                // This is null when outputDir is null (the CustomIO case); otherwise it ends with
                // a separator.
                outputRootDir = (this.outputDir == null ? null : this.outputDir.getAbsolutePath() + separator);
                final OutputDisplay display = createDisplay(outputRootDir, pageNum, pageMetrics);
                display.setIsRedecode(isRedecode && !isRedecodeTest, isRedecode);

                /*
                 * If the last page needed to be re-decoded, set up
				 * the form utility class as normal then pass it to
				 * the new page (via the factory again) to save the form data
				 */
                if (isRedecode) {
                    // On a repeat decode, the page's form list is cleared. The factory is then
                    // bound to the new display and registered again, as handler 3 and on the form
                    // renderer.
                    pdfDecoder.getFormRenderer().getCompData().setListForPage(pageNum, null, true);
                    this.formFactory.setDVR(display, this.pdfDecoder.getJavaScript());
                    this.formFactory.reset(pdfDecoder.getFormRenderer().getFormResources(), pdfDecoder.getFormRenderer().getActionHandler(), pdfDecoder.getPdfPageData(), pdfDecoder.getIO());
                    pdfDecoder.addExternalHandler(this.formFactory, 3);
                    pdfDecoder.getFormRenderer().setFormFactory(this.formFactory);
                }

                //put IO first
                if (customIO == null) {
                    // Created once and kept in the field, so every page, and any later convert()
                    // call, shares the same IO. It must be set before writeCustom below.
                    customIO = new DefaultIO(true, options.getUseLegacyImageFileType());
                }
                display.setIO(customIO);

                /*
                 * write out custom info about the file: name (34), full name (35) and id (38)
                 */
                if (pdfFile != null) {
                    // File name, full path and ID (34, 35, 38) are written only for File input.
                    display.writeCustom(34, pdfFile.getName());
                    display.writeCustom(35, pdfFile.getAbsolutePath());

                    byte[] id = pdfDecoder.getIO().getObjectReader().getID();
                    if (id == null) {
                        // This fallback hashes the current time, so the ID differs between runs. A
                        // NoSuchAlgorithmException is wrapped by the catch below.
                        id = MessageDigest.getInstance("MD5").digest(new Date().toString().getBytes());
                    }
                    display.writeCustom(38, StringUtils.bytesToHexString(id));
                }

                final String originalFileName = options.getOriginalFileName();
                if (originalFileName != null) {
                    // Overrides the name written under 34 above.
                    display.writeCustom(34, originalFileName);
                }

                // register the display as the render target (20)
                pdfDecoder.addExternalHandler(display, 20);

                // Set the form generator
                this.formFactory.setDVR(display, this.pdfDecoder.getJavaScript());
                this.formFactory.reset(pdfDecoder.getFormRenderer().getFormResources(), pdfDecoder.getFormRenderer().getActionHandler(), pdfDecoder.getPdfPageData(), pdfDecoder.getIO());

                // Get values from pdf if first and last page
                if ((pageNum == 1) || (pageNum == pageCount)) {
                    display.writeCustom(37, pdfDecoder.getViewerPreferences()); // Viewer Preferences
                    display.writeCustom(29, pdfDecoder.getOutlineAsXML()); // bookmarks
                    display.writeCustom(30, pdfDecoder.getFileInformationData()); // file info data
                    display.writeCustom(33, pdfDecoder.getIO().getPageLabels()); // Page labels
                }

                /*
                 * decode the PDF page
                 */
                pdfDecoder.decodePage(pageNum);

                // 2 = images processed status
                if (!pdfDecoder.getPageDecodeStatus(2)) {
                    // Only a warning; conversion continues with the next page.
                    System.err.println("One or more images could not be processed on page " + pageNum + ".\n" + "The most common cause is insufficient memory to decode the images on this page.\n" + "Try allocating Java more memory. This can be done with the -Xmx VM argument.\n" + "For example to allocate 512MB, use java -Xmx512M.\n" + "-------------------------------------------------");
                }
                pdfDecoder.flushObjectValues(true);

                isRedecode = display.needsRedecode();

                if (isRedecode) {
                    // Cancels the loop increment, so the same page is decoded again. The loop
                    // advances only once needsRedecode() returns false.
                    pageNum--;
                }
            } // end of page loop

        } catch (Exception e) {
            // Every failure, including PdfException, is wrapped in a new PdfException.
            LogWriter.writeLog(e);

            throw new PdfException("Fatal exception occurred whilst converting document.", e);

        } finally {
            if (customIO != null) {
                // Runs on success and failure alike; a DefaultIO created during the loop is
                // completed here too.
                customIO.completeDocument();
            }
            pdfDecoder.closePdfFile();
        }
    }

    /**
     * Set a custom ErrorTracker if wanted, otherwise tracking will not take
     * place
     *
     * @param customErrorTracker the tracker to use
     */
    public void setCustomErrorTracker(final ErrorTracker customErrorTracker) {
        // Must be set before convert(), which registers it as handler 31.
        this.customErrorTracker = customErrorTracker;
    }

    /**
     * Set a custom IO implementation if wanted.
     *
     * @param customIO the IO implementation to use
     */
    public void setCustomIO(final CustomIO customIO) {
        // Must be set before convert(); without it a DefaultIO is created.
        this.customIO = customIO;
    }

    /**
     * Set a password if accessing an encrypted file
     * @param password the password to use
     */
    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * Ensure temp files are encrypted
     */
    public void setEncryptTempFiles() {
        this.encryptTempFiles = true;
    }
}
