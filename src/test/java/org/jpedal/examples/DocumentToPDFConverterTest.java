/*
 * Tests the conversion of office documents to PDF ahead of HTML and form output, plus the
 * file-type check that decides which files go that way. Tests that need LibreOffice pass through
 * runWithLibreOffice. That method finds soffice on the PATH, sets the converter's executable
 * property for one run and always clears it after, so later tests do not inherit it. Each test
 * writes its inputs into a fresh temporary directory.
 */
package org.jpedal.examples;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import org.jpedal.TestFormPdf;
import org.jpedal.examples.html.BuildVuHtml;
import org.jpedal.examples.html.FormToHTML5Converter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentToPDFConverterTest {

    /**
     * A minimal flat OpenDocument text file whose one paragraph, "Office letter", is the text the
     * tests look for in the HTML.
     */
    private static final String FODT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\""
            + " office:mimetype=\"application/vnd.oasis.opendocument.text\">\n"
            + "<office:body><office:text><text:p>Office letter</text:p></office:text></office:body></office:document>\n";

    @TempDir
    Path dir;

    /** sets the LibreOffice path and runs the converter's main on args; a test without LibreOffice is skipped */
    private static void runWithLibreOffice(final Main main, final String... args) throws Exception {
        // Takes the first directory on the PATH that holds an executable named soffice; the search
        // covers only that exact name.
        final Optional<File> soffice = Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .map(path -> new File(path, "soffice")).filter(File::canExecute).findFirst();
        assumeTrue(soffice.isPresent(), "LibreOffice (soffice) is not installed");
        // Set only after the assumption holds, and cleared in finally even when main throws.
        System.setProperty("org.jpedal.pdf2html.libreOfficeExecutablePath", soffice.get().getPath());
        try {
            main.run(args);
        } finally {
            System.clearProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");
        }
    }

    /**
     * Lets main methods that throw checked exceptions be passed as method references such as
     * BuildVuHtml::main.
     */
    private interface Main {
        void run(String[] args) throws Exception;
    }

    /** an office document in a directory goes through LibreOffice to PDF, then to HTML pages; other files are skipped */
    @Test
    void officeDocumentIsConvertedThroughLibreOffice() throws Exception {
        final Path in = Files.createDirectory(dir.resolve("in"));
        Files.writeString(in.resolve("letter.fodt"), FODT);
        Files.writeString(in.resolve("notes.txt"), "not converted");
        runWithLibreOffice(BuildVuHtml::main, in.toString(), dir.resolve("out").toString());
        // The converter is expected to leave letter.pdf in the input directory next to its source,
        // and to write the pages under a folder named after it.
        assertTrue(Files.exists(in.resolve("letter.pdf")), "the PDF beside the document");
        final String page = new String(Files.readAllBytes(dir.resolve("out/letter/1.html")), StandardCharsets.UTF_8);
        assertTrue(page.contains(">Office letter</span>"), page);
        // notes.txt has no convertible extension, so it must give no output folder.
        assertFalse(Files.exists(dir.resolve("out/notes")));
    }

    /** the form converter answers the PDF made of an office document like any PDF, and converts the form beside it */
    @Test
    void formConverterTurnsOfficeDocumentsIntoPdfFirst() throws Exception {
        final Path in = Files.createDirectory(dir.resolve("in"));
        Files.writeString(in.resolve("letter.fodt"), FODT);
        TestFormPdf.write(in.resolve("form.pdf").toFile());
        // Standard output is captured to read the converter's messages and is restored in finally,
        // so later tests print normally.
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            runWithLibreOffice(FormToHTML5Converter::main, in.toString(), dir.resolve("out").toString());
        } finally {
            System.setOut(stdout);
        }
        assertTrue(Files.exists(in.resolve("letter.pdf")), "the PDF beside the document");
        // The PDF made from the letter has no form, so this message is expected for it while
        // form.pdf is still converted.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("File is not a form."), printed.toString(StandardCharsets.UTF_8));
        assertTrue(Files.exists(dir.resolve("out/form/form.html")));
    }

    @Test
    void convertibleFileTypes() {
        assertTrue(DocumentToPDFConverter.hasConvertibleFileType(new File("letter.fodt")));
        assertTrue(DocumentToPDFConverter.hasConvertibleFileType(new File("report.Docx")), "extension in any case");
        assertTrue(DocumentToPDFConverter.hasConvertibleFileType(new File("sheet.xls")));
        assertFalse(DocumentToPDFConverter.hasConvertibleFileType(new File("in.pdf")));
        assertFalse(DocumentToPDFConverter.hasConvertibleFileType(new File("notes.txt")));
        assertFalse(DocumentToPDFConverter.hasConvertibleFileType(new File("odt")), "no extension");
        // Only the last path segment's extension counts: "my.odt/letter" has no extension, and
        // case is ignored, so "Docx" matches.
        assertFalse(DocumentToPDFConverter.hasConvertibleFileType(new File("my.odt/letter")), "a dot in a folder name only");
    }
}
