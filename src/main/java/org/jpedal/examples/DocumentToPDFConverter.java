package org.jpedal.examples;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * This utility helps to convert an office document into a PDF using LibreOffice
 *
 */
public final class DocumentToPDFConverter {

    /**
     * Always ends with a separator, so file names can be appended directly.
     */
    private static final String TEMP_DIR;
    /**
     * Entries are upper case; lookups upper-case the extension to match.
     */
    private static final String[] FILE_TYPES = { "ODT" /*OpenOffice Text Document*/, "FODT" /*Flat OpenOffice Text Document*/,
        "ODS" /*OpenOffice Spreadsheet Document*/, "FODS" /*Flat OpenOffice Spreadsheet Document*/,
        "ODP" /*OpenOffice Presentation Document*/, "FODP" /*Flat OpenOffice Presentation Document*/,
        "ODB" /*OpenOffice Database Document*/, "ODG" /*OpenOffice Drawing Document*/, "FODG" /*Flat OpenOffice Drawing Document*/,
        "ODF" /*OpenOffice Formula Document*/, "SXW" /*StarOffice Writer Text Document*/, "STW" /*StarOffice Writer Template*/,
        "SXC" /*StarOffice Calc Spreadsheet*/, "STC" /*StarOffice Calc Template*/, "SXI" /*StarOffice Impress Presentation*/,
        "STI" /*StarOffice Impress Template*/, "SXD" /*StarOffice Draw Graphic*/, "STD" /*StarOffice Draw Template*/,
        "SXM" /*StarOffice Math Formula*/, "DOCX" /*Microsoft Word Document*/, "XLSX" /*Microsoft Excel Spreadsheet*/,
        "PPTX" /*Microsoft PowerPoint Presentation*/, "DOC" /*Microsoft Word Document*/, "DOT" /*Microsoft Word Template*/,
        "PPT" /*Microsoft PowerPoint Presentation*/, "PPS" /*	Microsoft Powerpoint Show*/, "POT" /*Microsoft Powerpoint Template*/,
        "XLS" /*Microsoft Excel Spreadsheet*/, "XLW" /*Microsoft Excel Spreadsheet*/, "XLT" /*Microsoft Excel Template*/
    };
    private static final Set<String> FILE_TYPES_SET;

    static {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // Either separator is accepted, since the temp dir property may end with '/' or '\'.
        if (!tmpDir.endsWith("/") && !tmpDir.endsWith("\\")) {
            tmpDir += System.getProperty("file.separator");
        }
        TEMP_DIR = tmpDir;
        FILE_TYPES_SET = new HashSet<String>(Arrays.asList(FILE_TYPES));
    }

    /**
     * Only static methods; no instances.
     */
    private DocumentToPDFConverter() {
    }

    /**
     * Converts a document to a PDF using LibreOffice. The PDF will be saved in
     * the same directory as the initial document, with the same name.
     *
     * @param document the document to convert
     * @param libreOfficeExecutablePath the path where LibreOffice is installed
     * (ex: <code>C:\LibreOfficePortable\App\libreoffice\program\soffice.exe</code>
     * for a portable version for Windows) or /usr/bin/soffice for *nix.
     * @param allowOverwrite if true then any existing PDF with the same name
     * will be overwritten
     * @return the exit code of the LibreOffice subprocess
     * @throws IOException if the document to convert does not exist, has no
     * valid file extension or the output PDF already exists and
     * <code>allowOverwrite</code> is false
     * @throws InterruptedException if the current thread was interrupted while
     * waiting for the LibreOffice conversion process to finish
     */
    public static int convert(final File document, final String libreOfficeExecutablePath, final boolean allowOverwrite) throws IOException, InterruptedException {
        if (!document.exists()) {
            throw new FileNotFoundException(document.getAbsolutePath());
        }
        // No dot, or a dot as the first character, is rejected. For example, "/docs/report.docx"
        // leads to "/docs/report.pdf".
        final int idx = document.getAbsolutePath().lastIndexOf('.');
        if (idx < 1 || idx <= document.getAbsolutePath().length() - document.getName().length()) {
            throw new IOException("Document does not have a valid file extension: " + document.getAbsolutePath());
        }
        final String outputDocumentPath = document.getAbsolutePath().substring(0, idx) + ".pdf";
        final File outputDocument = new File(outputDocumentPath);
        if (outputDocument.exists()) {
            if (!allowOverwrite) {
                throw new IOException("Output file already exists: " + outputDocumentPath);
            }
            // Deleting first lets the check above detect a leftover output.
            outputDocument.delete();
        }
        final String uniqueLOProfile = (TEMP_DIR + "LO-" + UUID.randomUUID()).replace('\\', '/');
        final ProcessBuilder pb = new ProcessBuilder(
            libreOfficeExecutablePath,
            "-env:UserInstallation=file:///" + uniqueLOProfile,
            "--headless",
            "--convert-to", "pdf",
            document.getName());
        // LibreOffice resolves the bare file name and writes the PDF in this working directory,
        // placing it beside the input.
        pb.directory(document.getParentFile());
        try {
            // Blocks until LibreOffice exits; the exit code is returned as is, without checking
            // that the PDF exists.
            return pb.start().waitFor();
        } finally {
            // The profile is removed even if waiting is interrupted.
            deleteFolder(new File(uniqueLOProfile));
        }
    }

    /**
     * Converts a document to a PDF using LibreOffice. The PDF will be saved in
     * the same directory as the initial document, with the same name.
     *
     * @param document the document to convert
     * @param libreOfficeExecutablePath the path where LibreOffice is installed
     * (ex: <code>C:\LibreOfficePortable\App\libreoffice\program\soffice.exe</code>
     * for a portable version for Windows) or /usr/bin/soffice for *nix.
     * @return the exit code of the LibreOffice subprocess
     * @throws IOException if the document to convert does not exist, has no
     * valid file extension or the output PDF already exists
     * @throws InterruptedException if the current thread was interrupted while
     * waiting for the LibreOffice conversion process to finish
     */
    public static int convert(final File document, final String libreOfficeExecutablePath) throws IOException, InterruptedException {
        return convert(document, libreOfficeExecutablePath, false);
    }

    /**
     * Checks whether the specified {@link File} has a convertible file type.
     * Convertible file types include OpenOffice documents, Microsoft Office
     * documents, StarOffice documents, etc.
     *
     * @param file the file to check
     * @return true if the specified file is convertible using LibreOffice
     */
    public static boolean hasConvertibleFileType(final File file) {
        final int idx = file.getAbsolutePath().lastIndexOf('.');
        // Matching ignores case, so "report.Docx" matches "DOCX". convert() does not call this
        // check itself.
        return idx > 0 && FILE_TYPES_SET.contains(file.getAbsolutePath().substring(idx + 1).toUpperCase());
    }

    /**
     * Deletes depth-first; files that cannot be deleted are skipped silently.
     */
    private static void deleteFolder(final File dirPath) {
        File[] files = dirPath.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                }
                file.delete();
            }
        }
        dirPath.delete();
    }
}
