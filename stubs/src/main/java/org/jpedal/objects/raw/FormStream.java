/*
 * Stand-in for the PDF engine's appearance-stream decoder (org.jpedal.objects.raw.FormStream): finds an
 * annotation's normal appearance and renders an appearance stream to an image with PDFBox, at the
 * annotation's size times the scaling, on a transparent background. XFAFormStream extends it with the XFA
 * parts of the form.
 */
package org.jpedal.objects.raw;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jpedal.io.PdfFileReader;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.utils.LogWriter;

/**
 * Appearances are drawn here by PDFBox on a new one-page document sized to the Rect, while JPedal
 * draws them with its own PDF decoder.
 */
public class FormStream {

    /** the action triggers of a field: A, then the additional-action keys K, C (as C2), V, F, Fo, D, U, E, X, Bl */
    public static final int[] id = {17, 27, 4866, 38, 22, 5695, 20, 37, 21, 40, 4668};

    /** the document's reader, for a subclass that reads form data (XFA) */
    protected PdfObjectReader currentPdfFile;

    /** true when the form is read as an XFA form */
    protected boolean isXFA;

    protected FormStream() {
    }

    /** the raw XFA part (template, datasets or config, by its int); none here */
    public byte[] getXFA(final int type) {
        return null;
    }

    /** true when the form has XFA data (datasets); none here */
    public boolean hasXFADataSet() {
        return false;
    }

    /**
     * @return {String appearance state (AS) or null, PdfObject normal appearance entry (a stream, or a
     *         dictionary of states) or null, PdfObject normal appearance stream for the state or null}
     */
    public static Object[] getNormalKeyValues(final FormObject formObject, final PdfFileReader objectReader) {
        final PDAnnotation annotation;
        try {
            annotation = PDAnnotation.createAnnotation(formObject.getCOSObject());
        } catch (final IOException e) {
            return new Object[3];
        }
        final COSName state = annotation.getAppearanceState();
        final PDAppearanceEntry entry = annotation.getAppearance() == null ? null : annotation.getAppearance().getNormalAppearance();
        final PDAppearanceStream stream = annotation.getNormalAppearanceStream();
        return new Object[]{state == null ? null : state.getName(),
                entry == null ? null : new PdfObject((COSDictionary) entry.getCOSObject(), null),
                stream == null ? null : new PdfObject(stream.getCOSObject(), null)};
    }

    /** the appearance stream ap drawn over the annotation's Rect, scaled; null when it cannot be drawn */
    public static BufferedImage decode(final FormObject formObject, final PdfObjectReader currentPdfFile, final PdfObject ap,
                                       final int subtype, final int unused1, final int unused2, final int unused3, final float scaling) {
        return render(formObject.getCOSObject(), ap.getCOSObject(), scaling);
    }

    /** renders appearance stream ap at the size of annotation's Rect; null when it cannot be drawn */
    public static BufferedImage render(final COSDictionary annotation, final COSDictionary ap, final float scaling) {
        try (PDDocument doc = new PDDocument()) {
            final PDRectangle rect = PDAnnotation.createAnnotation(annotation).getRectangle();
            if (rect == null || rect.getWidth() <= 0 || rect.getHeight() <= 0) {
                return null;
            }
            final PDPage page = new PDPage(new PDRectangle(rect.getWidth(), rect.getHeight()));
            doc.addPage(page);
            final COSDictionary copy = new COSDictionary();
            copy.setItem(COSName.TYPE, COSName.ANNOT);
            copy.setItem(COSName.SUBTYPE, COSName.getPDFName("Stamp"));
            copy.setItem(COSName.RECT, new PDRectangle(rect.getWidth(), rect.getHeight()).getCOSArray());
            final COSDictionary appearance = new COSDictionary();
            appearance.setItem(COSName.N, ap);
            copy.setItem(COSName.AP, appearance);
            page.setAnnotations(List.of(PDAnnotation.createAnnotation(copy)));
            return new PDFRenderer(doc).renderImage(0, scaling, ImageType.ARGB);
        } catch (final IOException e) {
            LogWriter.writeLog("Appearance not drawn: " + e.getMessage());
            return null;
        }
    }
}
