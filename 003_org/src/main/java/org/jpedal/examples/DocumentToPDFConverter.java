package org.jpedal.examples;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * <p>This class is used by JPedal to convert non-PDF into PDF. This methods in
 * this class interface with LibreOffice in the background. In order for this
 * to work LibreOffice (or OpenOffice) should be installed on the host
 * device. Once LibreOffice is installed the path to the executable needs to
 * be passed to {@link DocumentToPDFConverter#convert}.</p>
 */
public final class DocumentToPDFConverter {

    /**
     *  This is a list of supported document file-types, these file-types are the ones that
     *  may be converted to PDF files.
     */
    private static final String[] FILE_TYPES = {"ODT", "FODT", "ODS", "FODS", "ODP", "FODP", "ODB", "ODG", "FODG", "ODF",  //OpenOffice Document Types
            "SXW", "STW", "SXC", "STC", "SXI", "STI", "SXD", "STD", "SXM",  //StarOffice Document Types
            "DOCX", "XLSX", "PPTX",  //MS Office Document Types
            "DOC", "DOT", "PPT", "PPS", "POT", "XLS", "XLW", "XLT" //Old Style MS Office Document Types
    };

    /**
     * Fixed-size list view over FILE_TYPES, used only for lookups. Entries are upper case, so
     * callers must upper-case the extension before calling contains.
     */
    private static final List<String> FILE_TYPES_LIST = Arrays.asList(FILE_TYPES);

    /**
     *  Private constructor, the class is only used through its static methods.
     */
    private DocumentToPDFConverter() {
    }

    /**
     *  <p>This method is used for converting a non-PDF document into a PDF format. To accomplish this we interact with LibreOffice to create PDFs.
     *
     *  <p>If this is to function abiding by the following:
     *
     *  <ul>
     *      <li>The file must exist</li>
     *      <li>There must be a valid extension on the file-name</li>
     *      <li>The output file may not already exist with a PDF at the same Absolute-Path</li>
     *  </ul>
     *
     *  <p>After converting the PDF, It outputs the PDF to the same location as the input file, and is named the same as the file-name. (excluding file extension).
     *
     * @param file The document to convert
     * @param exe  The path to the LibreOffice executable
     * @return A int representing the exit code returned by the LibreOffice process.
     * @throws IOException              If there is an error reading or writing any files
     * @throws InterruptedException     If the thread is interrupted while waiting for the process
     * @throws FileNotFoundException    If the input file cannot be found
     */
    public static int convert(final File file, final String exe) throws IOException, InterruptedException {

        // Checked first so a missing input fails before any output path is worked out or any
        // process starts.
        if(!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }

        final int dotPos = file.getAbsolutePath().lastIndexOf('.');

        // Rejects a file name without a dot, or with a dot only as its first character; a dot in a
        // folder name does not count.
        if(dotPos < 1 || dotPos <= file.getAbsolutePath().length() - file.getName().length()) {
            throw new IOException("Document does not have a valid file extension: " + file.getAbsolutePath());
        }

        // Replaces everything after the last dot. For example, "/docs/report.docx" has its dot at
        // 12 and becomes "/docs/report.pdf".
        final String filename = file.getAbsolutePath().substring(0, dotPos) + ".pdf";

        // Existing output is never overwritten. The check runs before the process starts.
        if (new File(filename).exists()) {
            throw new IOException("Output file already exists: " + filename);
        }

        // Only the bare file name is passed. It resolves against the working directory set on the
        // next line, which is the input's folder.
        final ProcessBuilder pb = new ProcessBuilder(exe, "--headless", "--convert-to", "pdf", file.getName());
        pb.directory(file.getParentFile());

        final Process p = pb.start();
        // Blocks until the external process exits. A non-zero code is returned as is, not thrown.
        final int retCode = p.waitFor();

        return retCode;
    }

    /**
     *  This method determines if a {@link File} has an extension present in {@link DocumentToPDFConverter#FILE_TYPES}
     * @param file The document to be converted
     * @return If the document has a file extension present in {@link DocumentToPDFConverter#FILE_TYPES}
     */
    public static boolean hasConvertibleFileType(final File file) {
        final String filePath = file.getAbsolutePath();

        final int dotPos = filePath.lastIndexOf('.');
        // Upper-casing makes "x.docx" and "x.DOCX" match alike. Only text after the last dot
        // counts, so "a.tar.docx" is checked as "DOCX".
        return dotPos > 0 && FILE_TYPES_LIST.contains(filePath.substring(dotPos + 1).toUpperCase());
    }
}
