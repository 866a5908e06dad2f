/*
 * Converts a PDF, or each matching file in a folder, into HTML using the form-aware converter,
 * driven from the command line. main checks the arguments, then passes each chosen file to
 * convert, which can first turn an office document into a PDF beside it through LibreOffice when
 * the org.jpedal.pdf2html.libreOfficeExecutablePath property is set. The static outputMessages
 * flag, shared by every call, decides whether the banner and elapsed time are printed.
 */
package org.jpedal.examples.html;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.jpedal.PdfDecoderServer;
import org.jpedal.examples.DocumentToPDFConverter;
import org.jpedal.exception.PdfException;
import org.jpedal.render.output.FormViewerOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;

/**
 *
 * <p><b>Converts PDF form (AcroForm) into interactive HTML+SVG Webpage</b></p>
 *
 * <p>This operates in same manner as {@link PDFtoHTML5Converter} but
 * includes support for interactive form elements. It is included as an example of how to do this.
 *
 */

public class FormToHTML5Converter extends PDFtoHTML5Converter {



    public FormToHTML5Converter(final byte[] PDFdata, final File outputDir, HTMLConversionOptions options, final OutputModeOptions options2) {
        super(PDFdata, outputDir, options, options2);
    }

    public FormToHTML5Converter(final File PDFfile, final File outputDir, HTMLConversionOptions options,final OutputModeOptions options2) {
        super(PDFfile, outputDir, options, options2);
    }

  public static void main(final String[] args) {
        
    	long time=System.currentTimeMillis();

        if(outputMessages) {
            System.out.println("Form to HTML5 Converter by Example Software");
        }

    	/**check user has passed in both needed parameters*/
        final boolean hasInput = (args.length != 0);
        // With no arguments this notice is shown, and the dialog too when a display exists;
        // control then falls into the argument-count check below, which prints usage and exits.
        if (!hasInput) {
            System.out.println("Software version is 2016.08.02");
            System.out.println("This code needs to be run from the command line see \n https://docs.vendor.example/jpdfforms/support/");
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null,
                        "This code needs to be run from the command line see \n https://docs.vendor.example/jpdfforms/support/");
            }
        } 
        
        // Only two or three arguments go on to conversion; any other count ends in System.exit(0),
        // so the timing line at the end is never reached.
        if (args.length != 2 && args.length != 3) { //check valid arguments

            PdfDecoderServer.showExpiry();
            System.out.println("");

            // The entered arguments are echoed only when at least one was given, one per line.
            if ( hasInput ) {
                System.out.println("wrong number of arguments entered");
                final StringBuilder sb = new StringBuilder();
                for ( final String aString : args ) {
                    sb.append(aString).append('\n');
                }
                System.out.println("you entered:\n" + sb + "as the arguments");
            }

            showCommandLineValues();
            System.exit(0);
        } else {

            /**
             * pdf to convert
             */
            final File in = new File(args[0]);

            /**
             * output directory
             */
            final File outputDir = new File(args[1]);

            /**
             * convert the files
             */
            if (in.isDirectory()) {
                // A file qualifies if its name ends in .pdf in any case and does not start with a
                // dot, or if the LibreOffice property is set and its extension is in the
                // converter's list; for example, report.DOCX qualifies only when the property is
                // set.
                for (final File file : in.listFiles()) {
                    final String name = file.getName();
                    /**
                     * check filename and extension
                     */

                    if ((name.toLowerCase().endsWith(".pdf") && !name.startsWith(".")) ||
                            (System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath") != null && DocumentToPDFConverter.hasConvertibleFileType(file))) {
                        convert(args, file, outputDir);
                    }
                }
            }else {
                convert(args, in, outputDir);
            }
        }
        // Integer division gives whole seconds, so 2500 ms prints time=2.
        if(outputMessages) {
            System.out.println("time=" + (System.currentTimeMillis() - time) / 1000);
        }
    }

    /** prints the start and the time taken */
    public static boolean outputMessages;

    /**
     * converts one file with the form factory (FormViewerOptions); args[2], when given, is its password. With
     * org.jpedal.pdf2html.libreOfficeExecutablePath set, a file that is no PDF is first turned into the PDF beside it.
     */
    static void convert(final String[] args, File inputFile, final File outputDir) {
        final String libreOfficePath = System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");
        final int lastIndexOfDot = inputFile.getAbsolutePath().lastIndexOf('.');
        // The substring starts at the dot, so it is compared with ".pdf" ignoring case. Unlike
        // DocumentToPDFConverter, a dot in a folder name counts here; such a file then fails there
        // with an IOException that is reported below.
        if (libreOfficePath != null && lastIndexOfDot > 0 && !inputFile.getAbsolutePath().substring(lastIndexOfDot).equalsIgnoreCase(".pdf")) {
            try {
                DocumentToPDFConverter.convert(inputFile, libreOfficePath);
                // The output path is rebuilt the same way DocumentToPDFConverter builds it, so
                // /d/a.docx becomes /d/a.pdf. The process exit code is ignored; whether that PDF
                // now exists decides success.
                inputFile = new File(inputFile.getAbsolutePath().substring(0, lastIndexOfDot) + ".pdf");
                if (!inputFile.exists()) {
                    throw new IOException("PDF file was not generated.");
                }
            } catch (final Exception e) {
                System.out.println("Document conversion to PDF failed. " + e.getMessage());
                // Returning skips only this file, so a folder run carries on with the rest.
                return;
            }
        }
        // Fresh option objects are built for every file, so no settings carry over from one
        // conversion to the next.
        final FormToHTML5Converter converter = new FormToHTML5Converter(inputFile, outputDir, new HTMLConversionOptions(), new FormViewerOptions());
        if (args.length > 2) {
            converter.setPassword(args[2]);
        }
        try {
            // A PdfException is printed and not rethrown, so one bad file does not stop a folder
            // run.
            converter.convert();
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
