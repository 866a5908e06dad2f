/*
 * Stand-in for the PDF engine's destination helpers (org.jpedal.objects.acroforms.actions.DestHandler): reads
 * a destination array [page /Type values...] of a link or GoTo action, resolving named destinations.
 */
package org.jpedal.objects.acroforms.actions;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.utils.LogWriter;

public final class DestHandler {

    private static final Pattern REF = Pattern.compile("(\\d+) (\\d+) R");

    private DestHandler() {
    }

    /** a named destination (one name or string) replaced by its destination array; others as they are */
    public static PdfArrayIterator resolveIfIndirect(final PdfObject owner, final PdfArrayIterator dest, final PdfObjectReader currentPdfFile) {
        if (dest == null || dest.getTokenCount() != 1) {
            return dest;
        }
        dest.resetToStart();
        final String name = dest.getNextValueAsString(false);
        try {
            final PDPageDestination pageDest = currentPdfFile.getDocument().getDocumentCatalog().findNamedDestinationPage(new PDNamedDestination(name));
            return pageDest == null ? null : new PdfArrayIterator(pageDest.getCOSObject().toList());
        } catch (final IOException e) {
            LogWriter.writeLog("Named destination " + name + " not found: " + e.getMessage());
            return null;
        }
    }

    /** the 1-based page the destination points at, or -1 */
    public static int getPageNumberFromLink(final PdfArrayIterator dest, final PdfObjectReader currentPdfFile) {
        if (dest == null || dest.getTokenCount() == 0) {
            return -1;
        }
        dest.resetToStart();
        final String target = dest.getNextValueAsString(false);
        final Matcher m = REF.matcher(target);
        if (m.matches()) {
            final PDDocument doc = currentPdfFile.getDocument();
            final COSObject ref = doc.getDocument().getObjectFromPool(new COSObjectKey(Long.parseLong(m.group(1)), Integer.parseInt(m.group(2))));
            final COSBase page = ref == null ? null : ref.getObject();
            if (page instanceof COSDictionary) {
                final int index = doc.getPages().indexOf(new PDPage((COSDictionary) page));
                return index < 0 ? -1 : index + 1;
            }
            return -1;
        }
        try {
            // a remote destination gives a 0-based page index
            return (int) Float.parseFloat(target) + 1;
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    /** the values after the page: {type, values...} as strings ("null" for none), or null when there are none */
    public static Object[] getZoomFromDest(final PdfObjectReader currentPdfFile, final PdfArrayIterator dest) {
        if (dest == null || dest.getTokenCount() < 2) {
            return null;
        }
        final Object[] zoom = new Object[dest.getTokenCount() - 1];
        dest.resetToStart();
        dest.getNextValueAsString(true);
        for (int i = 0; i < zoom.length; i++) {
            zoom[i] = dest.getNextValueAsString(true);
        }
        dest.resetToStart();
        return zoom;
    }

    /** the zoom values joined by spaces, e.g. "XYZ 0 792 null" */
    public static String convertZoomArrayToString(final Object[] zoom) {
        final StringBuilder sb = new StringBuilder();
        for (final Object value : zoom) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
