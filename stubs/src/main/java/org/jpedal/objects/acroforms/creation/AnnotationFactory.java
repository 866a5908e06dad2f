/*
 * Stand-in for the PDF engine's default annotation icons (org.jpedal.objects.acroforms.creation.AnnotationFactory):
 * for a note (Text) or file attachment annotation without an appearance, PDFBox builds the icon named by the
 * annotation's /Name and it is rendered to an image. Other annotations have no icon.
 */
package org.jpedal.objects.acroforms.creation;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.FormStream;

public final class AnnotationFactory {

    private AnnotationFactory() {
    }

    public static BufferedImage getIcon(final FormObject formObject) {
        final String subtype = formObject.getCOSObject().getNameAsString(COSName.SUBTYPE);
        if (!"Text".equals(subtype) && !"FileAttachment".equals(subtype)) {
            return null;
        }
        final COSDictionary copy = new COSDictionary(formObject.getCOSObject());
        copy.removeItem(COSName.AP);
        copy.removeItem(COSName.AS);
        final PDAnnotation annotation;
        try {
            annotation = PDAnnotation.createAnnotation(copy);
        } catch (final IOException e) {
            return null;
        }
        annotation.constructAppearances();
        final PDAppearanceStream icon = annotation.getNormalAppearanceStream();
        return icon == null ? null : FormStream.render(copy, icon.getCOSObject(), 1f);
    }
}
