/*
 * Standalone command-line tool that converts PDFs to HTML5 with form-viewer output. It takes an
 * input file or directory, an output directory and an optional password, and gives each PDF to its
 * own PDFtoHTML5Converter with default HTMLConversionOptions and new FormViewerOptions. Zero
 * arguments print the version and help, a wrong argument count exits with status 0, and any
 * conversion failure is logged and exits with status 1.
 */
package org.jpedal.examples.html;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JOptionPane;

import org.jpedal.PdfDecoderServer;
import org.jpedal.exception.PdfException;
import org.jpedal.render.output.FormViewerOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HTMLDisplay;
import org.jpedal.utils.LogWriter;

public final class FormVu {

    private FormVu() {}

    public static void main(final String[] args) {
        final int count = args.length;


        // Zero arguments print the message and show a plain dialog when a display exists, then
        // still reach the usage branch below, because 0 fails the count check.
        if (args.length == 0) {
            System.out.println("Software version is " + HTMLDisplay.HTMLversion);

            final String message = "This code needs to be run from the command line see \n " + "https://docs.converter.example/tutorials/run-forms-from-the-command-line";

            System.out.println(message);

            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, message);
            }
        }

        final boolean failed = (count != 2 && count != 3);
        if (failed) {
            PdfDecoderServer.showExpiry();


            System.out.println();
            if (count != 0) {
                System.out.println("wrong number of arguments entered");

                final StringBuilder arguments = new StringBuilder();
                for (final String arg : args) {
                    arguments.append(arg).append('\n');
                }
                System.out.println("you entered:\n" + arguments + "as the arguments");
            }

            showCommandLineValues();

            System.exit(0);
        } else {
            // Only the positional form is supported here; there is no option parsing, view-mode
            // choice or conversion of other document types.
            final File pdfFile = new File(args[0]);
            final File outputDir = new File(args[1]);
            final String password = args.length > 2 ? args[2] : null;

            try {
                if (pdfFile.isDirectory()) {
                    convertDirectory(pdfFile, outputDir, password);
                } else {
                    convertFile(pdfFile, outputDir, password);
                }
            } catch (PdfException e) {
                LogWriter.writeLog(e);
                e.printStackTrace(System.err);
                System.exit(1);
            }
        }
    }

    /**
     * Scans one level only and skips names that do not end in .pdf or that start with a dot; a
     * null listing converts nothing and raises no error. Per-file errors are logged and remembered
     * so the remaining files still run, then reported as one exception.
     */
    private static void convertDirectory(final File input, final File outputDir, final String password) throws PdfException {
        File[] list = input.listFiles();
        if (list != null) {
            boolean hasFailed = false;
            for (final File file : list) {
                String fileName = file.getName();
                if (fileName.toLowerCase().endsWith(".pdf") && !fileName.startsWith(".")) { // ignore hidden files
                    try {
                        convertFile(file, outputDir, password);
                    } catch (PdfException e) {
                        hasFailed = true;
                        LogWriter.writeLog("File " + file.getAbsolutePath() + " encountered a problem that prevented conversion. " + e.getMessage());
                    }
                }
            }
            if (hasFailed) {
                throw new PdfException("One or more documents encountered a problem that prevented conversion. Please see logs for details.");
            }
        }
    }

    /**
     * A fresh converter and fresh option objects are built for every file, so no settings carry
     * over between files in a directory run.
     */
    private static void convertFile(final File input, final File output, final String password) throws PdfException {
        final PDFtoHTML5Converter converter = new PDFtoHTML5Converter(input, output, new HTMLConversionOptions(), new FormViewerOptions());

        if (password != null) {
            converter.setPassword(password);
        }

        converter.convert();
    }


    private static void showCommandLineValues() {
        System.out.println("Example takes 2 or 3 parameters");
        System.out.println("Value 1 is the file name or directory of PDF files to process");
        System.out.println("Value 2 is the path to write out HTML and directories and must end with / or \\ character)");
        System.out.println("Value 3 (optional) password for PDF file");
    }
}
