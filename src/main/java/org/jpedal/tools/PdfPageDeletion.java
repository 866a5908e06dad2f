package org.jpedal.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.stream.IntStream;

import javax.print.attribute.standard.PageRanges;

import org.jpedal.examples.PdfUtilities;
import org.jpedal.exception.PdfException;
import org.jpedal.io.annotation.utils.AnnotInfo;
import org.jpedal.io.annotation.utils.AnnotOREF;
import org.jpedal.utils.LogWriter;

/**
 * Gives ability to delete pages from a file.
 */
public final class PdfPageDeletion {

    private PdfPageDeletion() {

    }

    /**
     * Deletes a page from a file
     *
     * @param input the file on to delete a single page from
     * @param output the file the newly modified pdf will be written to
     * @param pageToDelete a single page to delete
     * @throws IOException if unable to open the input file or write to output file
     */
    public static void deleteSinglePage(File input, File output, int pageToDelete) throws IOException {

        // The extension test is case-sensitive, so a name ending ".PDF" is refused. Invalid
        // arguments are only logged and the method returns without writing output.
        if (!input.getName().endsWith(".pdf")) {
            LogWriter.writeLog("PdfPageDeletion requires input file to be a PDF");
            return;
        }

        if (output.isDirectory()) {
            LogWriter.writeLog("PdfPageDeletion requires output to be a file");
            return;
        }

        PdfUtilities utils = new PdfUtilities(input.getAbsolutePath());

        try {
            utils.openPDFFile();

            final int pageCount = utils.getPageCount();

            // The file is opened here only to read the page count. It is closed again because
            // deletePages loads it separately through PDFOptimizer.
            utils.closePDFfile();

            if (pageToDelete < 1 || pageToDelete > pageCount) {
                LogWriter.writeLog("PdfPageDeletion.deleteSinglePage requires the page to delete to be within the range of 1 - PageCount");
                return;
            }
        } catch (final PdfException ignored) {
            // Any PdfException from opening or counting becomes an IOException, and the original
            // cause is not attached.
            throw new IOException("Unable to open file");
        }

        // PageRanges numbers pages from 1, matching the range check above.
        PageRanges pagesToDelete = new PageRanges(pageToDelete);

        deletePages(input, output, pagesToDelete);

    }

    /**
     * Deletes pages within the range specified
     *
     * @param input the file on which to delete pages in the range
     * @param output The file the newly modified pdf will be written to
     * @param rangeStart the page to start on in the range
     * @param rangeEnd the page to end on in the range
     * @throws IOException if unable to open the input file or write to output file
     */
    public static void deletePageRange(File input, File output, int rangeStart, int rangeEnd) throws IOException {

        if (!input.getName().endsWith(".pdf")) {
            LogWriter.writeLog("PdfPageDeletion requires input file to be a PDF");
            return;
        }

        if (output.isDirectory()) {
            LogWriter.writeLog("PdfPageDeletion requires output to be a file");
            return;
        }

        PdfUtilities utils = new PdfUtilities(input.getAbsolutePath());

        try {
            utils.openPDFFile();

            final int pageCount = utils.getPageCount();

            utils.closePDFfile();

            // Both ends must lie within 1 to pageCount. For a 10-page file, 3-12 is refused rather
            // than trimmed.
            if (rangeStart < 1 || rangeStart > pageCount) {
                LogWriter.writeLog("PdfPageDeletion.deletePageRange requires the pages to delete to be within the range of 1 - PageCount");
                return;
            }
            if (rangeEnd < 1 || rangeEnd > pageCount) {
                LogWriter.writeLog("PdfPageDeletion.deletePageRange requires the pages to delete to be within the range of 1 - PageCount");
                return;
            }

            if (rangeEnd < rangeStart) {
                LogWriter.writeLog("PdfPageDeletion.deletePageRange requires rangeEnd to be larger then rangeStart");
                return;
            }

        } catch (final PdfException ignored) {
            throw new IOException("Unable to open file");
        }

        // This builds text such as "3-7". The rangeEnd < rangeStart check above stops a reversed
        // range from reaching the PageRanges parser.
        PageRanges pagesToDelete = new PageRanges(rangeStart + "-" + rangeEnd);

        deletePages(input, output, pagesToDelete);
    }

    /**
     * Deletes pages based on a PageRange object
     *
     * @param input the file on which to delete pages in the page range
     * @param output the file the newly modified pdf will be written to
     * @param pagesToDelete a PageRange object containing which pages to delete
     * @throws IOException if unable to open the input file or write to output file
     */
    public static void deletePageRange(File input, File output, PageRanges pagesToDelete) throws IOException {

        if (!input.getName().endsWith(".pdf")) {
            LogWriter.writeLog("PdfPageDeletion requires input file to be a PDF");
            return;
        }

        if (output.isDirectory()) {
            LogWriter.writeLog("PdfPageDeletion requires output to be a file");
            return;
        }

        PdfUtilities utils = new PdfUtilities(input.getAbsolutePath());

        try {
            utils.openPDFFile();

            final int pageCount = utils.getPageCount();
            utils.closePDFfile();

            // Pages outside 1 to pageCount are not checked here. They simply match nothing when
            // the page list is filtered. A file with zero pages leaves allRemoved true, so nothing
            // is written.
            boolean allRemoved = true;

            for (int i = 1; i <= pageCount; i++) {
                if (!pagesToDelete.contains(i)) {
                    allRemoved = false;
                    break;
                }
            }

            if (allRemoved) {
                LogWriter.writeLog("PdfPageDeletion.deletePageRange variable pagesToDelete will remove all pages so not output produced");
                return;
            }

        } catch (final PdfException ignored) {
            throw new IOException("Unable to open file");
        }

        deletePages(input, output, pagesToDelete);

    }

	static void deletePages(File input, File output, PageRanges pagesToDelete) throws IOException {
		AnnotInfo pdfInfo = PDFOptimizer.loadFile(input);

		// The page list is filtered first, so the unused-object pass only sees the kept pages.
		removePageReferences(pdfInfo, pagesToDelete);

		PDFOptimizer.removeUnusedObjects(pdfInfo, pdfInfo.pageOffsets);

		byte[] outputBuf = PDFOptimizer.createFileBytes(pdfInfo);

		final File parentDir = output.getParentFile();
		// A bare file name has no parent, so nothing is created. A directory that cannot be
		// created stops the method before any output is written.
		if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
			throw new IOException("Unable to create output file");
		}

		try (FileOutputStream outputStream = new FileOutputStream(output)) {
			outputStream.write(outputBuf);
			outputStream.flush();
		}
		pdfInfo.mainBuffer.close();
	}

	private static void removePageReferences(AnnotInfo pdfInfo, PageRanges pages) {
		final AnnotOREF[] pagesOffsets = pdfInfo.pageOffsets; // Old list of pages

		// Remove pages
		pdfInfo.pageOffsets = IntStream.range(0, pagesOffsets.length).filter(i -> !pages.contains(i + 1))
				.mapToObj(i -> pagesOffsets[i]).toArray(AnnotOREF[]::new);
	}

    public static void main(String[] args) {

        int argCount = args.length;

        if (argCount == 3) {
            File input = new File(args[0]);
            File output = new File(args[1]);
            PageRanges pages = new PageRanges(args[2]);

            try {
                // This calls deletePages directly, so none of the argument checks in the public
                // methods apply. args[2] uses PageRanges syntax, for example "1,3-5".
                deletePages(input,output,pages);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            LogWriter.writeLog("PdfPageDeletion requires 3 args to split a file. [Input filename, Output filename, Pagerange of pages to delete");
        }
    }

}
