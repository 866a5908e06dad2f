package org.jpedal.examples.svg;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.print.attribute.standard.PageRanges;
import javax.swing.JOptionPane;

import org.jpedal.PdfDecoderInt;
import org.jpedal.PdfDecoderServer;
import org.jpedal.examples.DocumentToPDFConverter;
import org.jpedal.render.output.JsonFormFactory;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.FontMappings;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.PageMetrics;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.svg.SVGConversionOptions;
import org.jpedal.render.output.svg.SVGDisplay;

/**
 * Example converting a PDF file to SVG on a page by page basis
 */
public class PDFtoSVGConverter {

	public static boolean outputMessages;

	private File pdfFile;

	/** PDF file as byte array, used in place of pdfFile if set */
	private byte[] pdfFileAsBytes;

	private File outputDir;

	/** SVGConversionOptions to control conversion */
	private final SVGConversionOptions options;

	private final OutputModeOptions outputModeOptions;

	private String password;

	private ErrorTracker customErrorTracker;

	private CustomIO customIO;

	static final String separator = System.getProperty("file.separator");

	/**used to extract data from the PDF file*/
	private PdfDecoderInt pdfDecoder;

	/**used to store and recreate form objects*/
	private FormFactory svgFormFactory;

	//to show how PDFtoSVGConverter used
	public static void main(final String[] args) {

		final long start = System.currentTimeMillis();

		if(outputMessages)
			System.out.println("PDF to SVG Converter by ExampleSoft");

		final int count=args.length;

		if(args.length==0){
			System.out.println("Software version is "+SVGDisplay.SVGversion);
			String message="This code needs to be run from the command line see \n http://www.pdfvendor.example/running-pdf-to-html5-convertor/";
			System.out.println(message);

			if(!GraphicsEnvironment.isHeadless()){
				JOptionPane.showMessageDialog(null, message);
			}
		}

		// Only 2 or 3 arguments are accepted. Zero arguments prints the usage message and also
		// lands here, and this path exits with status 0.
		final boolean failed = count != 2 && count != 3;
		if (failed) {
			PdfDecoderServer.showExpiry();

			System.out.println("");
			if(count!=0){
				System.out.println("wrong number of arguments entered");

				StringBuilder arguments=new StringBuilder();
				for(String arg:args)
					arguments.append(arg).append('\n');

				System.out.println("you entered:\n" + arguments + "as the arguments");
			}

			showCommandLineValues();

			System.exit(0);

		}else{

			final File pdfFile  = new File(args[0]);
			final File outputDir = new File(args[1]);

			//check if folder
			if(pdfFile.isDirectory()){
				for(File file : pdfFile.listFiles()){
					String fileName = file.getName();
					// Skips hidden files and files not ending in ".pdf", unless a LibreOffice path
					// is set and the file is a type that can be converted.
					if ((!fileName.toLowerCase().endsWith(".pdf") || fileName.startsWith(".")) && (System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath") == null || !DocumentToPDFConverter.hasConvertibleFileType(file))){
						continue;
					}
					convert(args, file, outputDir);
				}
			} else {
				convert(args, pdfFile, outputDir);
			}
		}

		final long end = System.currentTimeMillis();
		if(outputMessages){
			// Whole seconds via integer division, e.g. 2999 ms gives 2.
			long time = (end-start)/1000;
			System.out.println("time=" + time);

		}
	}

	private static void convert(final String[] args, File pdfFile, final File outputDir) {
		final String officeLoc = System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");
		if (officeLoc != null) {
			final int idx = pdfFile.getAbsolutePath().lastIndexOf('.');
			// idx > 0 means an extension exists after a non-empty base name. The converted PDF is
			// expected beside the source with the same base name.
			if (idx > 0 && !pdfFile.getAbsolutePath().substring(idx).equalsIgnoreCase(".pdf")) {
				try {
					DocumentToPDFConverter.convert(pdfFile, officeLoc);
					pdfFile = new File(pdfFile.getAbsolutePath().substring(0, idx) + ".pdf");
					if(!pdfFile.exists()){
						throw new IOException("PDF file was not generated.");
					}
				} catch (final Exception e) {
					System.out.println("Document conversion to PDF failed. " + e.getMessage());
					return;
				}
			}
		}

		final OutputModeOptions outputModeOptions;
		// Content-only output is used in test mode or when the viewMode property is "content",
		// ignoring case; otherwise the viewer layout is used.
		if (DefaultIO.isTest || (System.getProperty("org.jpedal.pdf2html.viewMode") != null && System.getProperty("org.jpedal.pdf2html.viewMode").equalsIgnoreCase("content"))) {
			outputModeOptions = new ContentOptions();
		} else {
			outputModeOptions = new IDRViewerOptions();
		}
		final PDFtoSVGConverter converter=new PDFtoSVGConverter(pdfFile, outputDir, new SVGConversionOptions(), outputModeOptions);
		if(args.length>2)
			converter.setPassword(args[2]);
		try {
			converter.convert();

		} catch (PdfException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * When bytes are given, pdfFile stays null, so the output folder is named "output.pdf" and no
	 * file name is written into the output.
	 */
	public PDFtoSVGConverter(final byte[] pdfFileAsBytes, final File outputDirectory, final SVGConversionOptions svgConversionOptions, final OutputModeOptions outputModeOptions)
	{
		this.pdfFileAsBytes = pdfFileAsBytes;
		this.outputDir= outputDirectory;
		this.options = svgConversionOptions;
		this.outputModeOptions = outputModeOptions;
	}

	public PDFtoSVGConverter(final File pdfFile, final File outputDirectory, final SVGConversionOptions svgConversionOptions, final OutputModeOptions outputModeOptions) {
		this.pdfFile = pdfFile;
		this.outputDir= outputDirectory;
		this.options = svgConversionOptions;
		this.outputModeOptions = outputModeOptions;
	}

	/**
	 * run the conversion
	 */
	public void convert() throws PdfException {
		//we create a new PDFDecoder object
		try {
			pdfDecoder = new PdfDecoderServer(true);

			//static lookup for fonts used to replace non-embedded fonts
			FontMappings.setFontReplacements();

			svgFormFactory = new JsonFormFactory();
			//3 = form factory handler
			pdfDecoder.addExternalHandler(svgFormFactory, 3);

			if(customErrorTracker!=null){
				//31 = error tracker handler
				pdfDecoder.addExternalHandler(customErrorTracker, 31);
			}

			// A password from setPassword takes precedence over one held in the options.
			if(password==null){
				password=options.getPassword();
			}
			//open the files (held as array if set or as file)
			if(pdfFileAsBytes!=null){
				pdfDecoder.openPdfArray(pdfFileAsBytes);
			}else if(password!=null){
				pdfDecoder.openPdfFile(pdfFile.getAbsolutePath(),password);
			}else{
				pdfDecoder.openPdfFile(pdfFile.getAbsolutePath());
			}

		} catch (final PdfException e) {
			throw new PdfException("Exception " + e + " in pdf code in " + (pdfFile != null ? pdfFile.getAbsolutePath() : "byte array"));
		}

		if(pdfDecoder.isEncrypted() && (!pdfDecoder.isFileViewable())){
			throw new PdfException("Wrong password used");
		}

		// The extraction permission is only checked when no password was supplied.
		if(pdfDecoder.isEncrypted() && !pdfDecoder.isPasswordSupplied() && !pdfDecoder.isExtractionAllowed()){
			throw new PdfException("Extraction not allowed");
		}

		extractPageAsSVG();

	}

	/**
	 * decode each page and write it out as SVG
	 */
	private void extractPageAsSVG() throws PdfException {
		String name="output.pdf";

		//calc name to use if needed
		if(pdfFile!=null) {
			name = pdfFile.getName();
			// Drops the last four characters on the assumption of a ".pdf" suffix, then swaps
			// spaces for underscores, e.g. "My Doc.pdf" becomes "My_Doc". Byte-array input keeps
			// the name "output.pdf" unchanged.
			name = name.substring(0, name.length() - 4);
			name=name.replaceAll(" ", "_");
		}

		//set directory for file if we are writing this
		if(outputDir ==null){

			if(customIO ==null)
				throw new RuntimeException("Output directory can only be null if customIO set ");

		}else{

			outputDir= new File(outputDir.getAbsolutePath() + separator +name+ separator);

			if (!outputDir.exists()) {
				boolean success = outputDir.mkdirs();
				if (!success) {
					throw new RuntimeException("Unable to create directory " + outputDir);
				}
			}else if(!outputDir.isDirectory()){
				throw new RuntimeException("Unable to create directory - file with same name already exists " + outputDir);
			}

			if(outputMessages)
				System.out.println("SVG will be in  "+ outputDir);
		}

		// Option errors are reported only after the output directory has been created.
		String wrongOptions=options.getErrors();
		if(!wrongOptions.isEmpty()){
			throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + wrongOptions);
		}
		wrongOptions=outputModeOptions.getErrors();
		if(!wrongOptions.isEmpty()){
			throw new PdfException("One or more errors occurred while converting System Properties to options:\n" + wrongOptions);
		}
		SVGDisplay svgOutput;

		try {

			//get count of pages in PDF file
			int end=pdfDecoder.getPageCount();

			// Test runs are capped at 15 pages.
			if(end>15 && DefaultIO.isTest)
				end=15;

			//set the range of pages to convert
			PageRanges pageRange =options.getLogicalPageRange();
			// A logical page range takes priority over a real one; if both are null every page up
			// to end is converted.
			if(pageRange==null)
				pageRange =options.getRealPageRange();

			final PageMetrics pageMetrics = new PageMetrics(pdfDecoder.getPdfPageData(), end, options);
			boolean isRedecode=false;

			for (int page = 1; page <= end; page++) {

				if(pageRange==null || pageRange.contains(page)) {

					// rootDir is null only when outputDir is null, which the check above allows
					// only when customIO is set.
					final String rootDir = outputDir == null ? null : outputDir.getAbsolutePath() + separator;

					svgOutput =new SVGDisplay(rootDir, page, pageMetrics, options, outputModeOptions, pdfDecoder.getObjectStore());

					svgOutput.setIsRedecode(isRedecode, isRedecode);

					//page is being decoded again, so recreate the form objects
					if(isRedecode){
						// On a redecode the page's existing form list is cleared and the form factory
						// is wired in again as handler 3 and as the renderer's factory,
						// so form objects are rebuilt from scratch.
						pdfDecoder.getFormRenderer().getCompData().setListForPage(page, null, true);

						svgFormFactory.setDVR(svgOutput, pdfDecoder.getJavaScript());
						svgFormFactory.reset(pdfDecoder.getFormRenderer().getFormResources(), pdfDecoder.getFormRenderer().getActionHandler(), pdfDecoder.getPdfPageData(), pdfDecoder.getIO());
						pdfDecoder.addExternalHandler(svgFormFactory, 3);
						pdfDecoder.getFormRenderer().setFormFactory(svgFormFactory);
					}

					//image handler for images in SVG files
					if(customIO==null)
						customIO=new DefaultIO(true, options.getUseLegacyImageFileType());

					// One CustomIO instance is created on first use and shared by every page, so
					// completeDocument runs once for the whole document.
					svgOutput.setIO(customIO);

					//file name if there.
					if(this.pdfFile!=null) {
						//34 = add file name
						svgOutput.writeCustom(34, pdfFile.getName());
					}

					//20 = SVG display handler
					pdfDecoder.addExternalHandler(svgOutput, 20);

					//link form factory to this page's output
					svgFormFactory.setDVR(svgOutput, pdfDecoder.getJavaScript());
					svgFormFactory.reset(pdfDecoder.getFormRenderer().getFormResources(), pdfDecoder.getFormRenderer().getActionHandler(), pdfDecoder.getPdfPageData(), pdfDecoder.getIO());

					//write outline, document info and page labels on first and last page
					if(page==1 || page==end){

						//write outlines
						svgOutput.writeCustom(29, pdfDecoder.getOutlineAsXML());

						//docInfo
						svgOutput.writeCustom(30, pdfDecoder.getFileInformationData());

						//page labels
						svgOutput.writeCustom(33, pdfDecoder.getIO().getPageLabels());
					}

					//set to false in case set (36 = render HTML preview)
					svgOutput.writeCustom(36, false);


					pdfDecoder.decodePage(page);

					//check whether resources such as images were decoded
					if(!pdfDecoder.getPageDecodeStatus(2)) {

						final StringBuilder message = new StringBuilder("One or more images could not be processed on page ");
						message.append(page);
						message.append(".\nThe most common cause is insufficient memory to decode the images on this page.");
						message.append("\nTry allocating Java more memory. This can be done with the -Xmx VM argument.");
						message.append("\nFor example to allocate 512MB, use java -Xmx512M.");
						message.append("\n-------------------------------------------------");
						System.err.println(message.toString());
					}

					// Releases per-page decoded objects before the next page is decoded.
					pdfDecoder.flushObjectValues(true);

					// When the display asks for a redecode, the page counter is stepped back so
					// the loop's increment lands on the same page again, and the next pass runs
					// with isRedecode true.
					isRedecode = svgOutput.needsRedecode();

					if (isRedecode) {
						//redo page
						page--;
					}
				}
			}

		} catch (Exception e) {
			// Failures while decoding pages are printed and rethrown, so the caller sees a failed
			// or partial conversion; the finally block still completes the output and closes the file.
			e.printStackTrace(System.err);
			throw new PdfException("Fatal exception occurred whilst converting document.", e);
		} finally {
			if(customIO !=null){
				customIO.completeDocument();
			}
			// close file
			pdfDecoder.closePdfFile();
		}
	}

	public void setCustomErrorTracker(final ErrorTracker customErrorTracker) {
		this.customErrorTracker = customErrorTracker;
	}

	public void setCustomIO(final CustomIO customIO){
		this.customIO = customIO;
	}

	/**
	 * @param password a password */
	public void setPassword(final String password) {
		this.password = password;
	}

	private static void showCommandLineValues() {
		System.out.println("Example takes 2 or 3 parameters");

		System.out.println("Value 1 is the file name or directory of PDF files to process");
		System.out.println("Value 2 is the path to write out SVG and directories and must end with / or \\ character)");
		System.out.println("Value 3 (optional) password for PDF file");
	}
}
