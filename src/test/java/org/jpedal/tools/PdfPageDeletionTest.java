/*
 * Tests the page-deletion tool on PDFs that PDFBox builds during each test in a JUnit temporary
 * folder. sixPages makes a six-page document whose outline and one link annotation point at known
 * pages, so a test can see whether references to deleted pages are removed along with the pages.
 * One test runs the command-line entry with a list of pages and ranges, then reads back the text,
 * the page objects, the outline and the annotations. One deletes a page from a file with only an
 * owner password and checks that the permissions survive. One checks that bad arguments produce no
 * output and log a reason on standard error.
 */
package org.jpedal.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.standard.PageRanges;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfPageDeletionTest {

    /**
     * JUnit injects a new directory for each test method, so every test can reuse names such as
     * out.pdf without meeting another test's output.
     */
    @TempDir
    Path dir;

    /** Six pages "Page 1".."Page 6"; outline entries to pages 1 and 4; a link on page 1 to page 4. */
    private File sixPages(final String name) throws Exception {
        final File file = dir.resolve(name).toFile();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= 6; i++) {
                final PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    // A standard 14 font needs no embedding, and the text is drawn once per page,
                    // so PDFTextStripper reads back exactly "Page i" for page i.
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.newLineAtOffset(50, 700);
                    cs.showText("Page " + i);
                    cs.endText();
                }
            }
            final PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            // Targets are 1-based page numbers, turned into indexes by target - 1; page 4 is among
            // those the first test deletes and page 1 is kept.
            for (final int target : new int[]{1, 4}) {
                final PDOutlineItem item = new PDOutlineItem();
                item.setTitle("To " + target);
                item.setDestination(doc.getPage(target - 1));
                outline.addLast(item);
            }
            final PDPageFitDestination dest = new PDPageFitDestination();
            // Index 3 is page 4, the same page as the second outline entry.
            dest.setPage(doc.getPage(3));
            final PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(dest);
            final PDAnnotationLink link = new PDAnnotationLink();
            link.setAction(goTo);
            // The link is placed on page 1, which survives deletion, so its removal shows that the
            // tool drops links whose target is gone, not only annotations on deleted pages.
            doc.getPage(0).getAnnotations().add(link);
            doc.save(file);
        }
        return file;
    }

    @Test
    void mainWritesTheKeptPagesAndDropsWhatPointedAtTheOthers() throws Exception {
        final File out = dir.resolve("out.pdf").toFile();
        // "2,4-5" names pages 2, 4 and 5 of 6, so pages 1, 3 and 6 should remain, in that order.
        PdfPageDeletion.main(new String[]{sixPages("in.pdf").getPath(), out.getPath(), "2,4-5"});

        try (PDDocument doc = Loader.loadPDF(out)) {
            final List<String> texts = new ArrayList<>();
            final PDFTextStripper stripper = new PDFTextStripper();
            // The stripper reads one page at a time so each list entry holds one page's text; trim
            // removes the line break it appends.
            for (int i = 1; i <= doc.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                texts.add(stripper.getText(doc).trim());
            }
            assertEquals(List.of("Page 1", "Page 3", "Page 6"), texts);
            // The page tree could show three pages while the removed page objects stayed in the
            // file unreferenced, so the objects themselves are counted.
            assertEquals(3, doc.getDocument().getObjectsByType(COSName.PAGE).size(), "deleted pages left in the file");
            final List<String> titles = new ArrayList<>();
            doc.getDocumentCatalog().getDocumentOutline().children().forEach(item -> titles.add(item.getTitle()));
            // "To 4" pointed at a deleted page and must be gone, while "To 1" keeps its place.
            assertEquals(List.of("To 1"), titles);
            // The only annotation on old page 1 linked to page 4, which was deleted, so none is
            // left.
            assertTrue(doc.getPage(0).getAnnotations().isEmpty());
        }
    }

    /** a file with only an owner password opens without one: the kept pages are written, encrypted with its permissions */
    @Test
    void ownerPasswordFileKeepsItsPagesAndPermissions() throws Exception {
        final File in = dir.resolve("owner.pdf").toFile();
        try (PDDocument doc = Loader.loadPDF(sixPages("plain.pdf"))) {
            final AccessPermission permission = new AccessPermission();
            // Printing is switched off so the check after deletion can tell whether the original
            // permissions were carried over.
            permission.setCanPrint(false);
            doc.protect(new StandardProtectionPolicy("owner", "", permission));
            doc.save(in);
        }
        final File out = dir.resolve("out.pdf").toFile();
        // Deleting page 2 of 6 should leave 5 pages.
        PdfPageDeletion.deleteSinglePage(in, out, 2);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals(5, doc.getNumberOfPages());
            // Both conditions are needed: encryption alone would also pass with different
            // permissions, and a file written decrypted would report full permissions.
            assertTrue(doc.isEncrypted() && !doc.getCurrentAccessPermission().canPrint());
        }
    }

    @Test
    void refusedArgumentsWriteNothingAndSayWhy() throws Exception {
        final File in = sixPages("in.pdf");
        final File out = dir.resolve("out.pdf").toFile();
        // Cases, in order: pages 0 and 7 lie outside 1..6; the range 4..2 is reversed; "1-6" would
        // delete every page; the input is named with a .PDF extension; the output path is an
        // existing directory. The test expects each one to be refused.
        final List<Refusal> refusals = List.of(
                () -> PdfPageDeletion.deleteSinglePage(in, out, 0),
                () -> PdfPageDeletion.deleteSinglePage(in, out, 7),
                () -> PdfPageDeletion.deletePageRange(in, out, 4, 2),
                () -> PdfPageDeletion.deletePageRange(in, out, new PageRanges("1-6")),
                () -> PdfPageDeletion.deleteSinglePage(sixPages("in.PDF"), out, 2),
                () -> PdfPageDeletion.deletePageRange(in, dir.toFile(), 2, 3));
        // The real stream is kept so the finally block restores it even when an assertion fails;
        // otherwise later tests would log into a discarded buffer.
        final PrintStream err = System.err;
        try {
            for (final Refusal refusal : refusals) {
                final ByteArrayOutputStream log = new ByteArrayOutputStream();
                // Each case gets its own buffer, so the check below sees only the message from
                // that refusal.
                System.setErr(new PrintStream(log, true));
                refusal.run();
                // All cases share one output path, so a file left by any case fails at that case,
                // before later cases run.
                assertFalse(out.exists());
                assertTrue(log.toString().contains("PdfPageDeletion"), "no reason logged");
            }
        } finally {
            System.setErr(err);
        }
    }

    /**
     * Works like Runnable but may throw checked exceptions, so the lambdas can call the deletion
     * methods and sixPages, which declare Exception.
     */
    private interface Refusal {
        void run() throws Exception;
    }
}
