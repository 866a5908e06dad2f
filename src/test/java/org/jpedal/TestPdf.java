/*
 * Builds a two-page Letter-size PDF that exercises text in a standard and an embedded font, vector
 * fills and strokes, a clipped image, a link, a form field and a square annotation. It can
 * optionally encrypt the file, for the HTML converter tests. write draws both pages' content
 * streams first, then adds annotations and the form, and applies protection last, just before
 * saving. text is a small helper that writes one black line at an absolute position.
 */
package org.jpedal;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * Makes the test PDF: page 1 has text in Helvetica (not embedded) and in DejaVu Sans (embedded), a filled
 * red rectangle, a stroked blue line, an image clipped to a rectangle and a URI link; page 2 has text, a
 * filled-in text field and a square annotation.
 */
public final class TestPdf {

    /**
     * The link's URI; public so the annotation output can be matched against it.
     */
    public static final String LINK = "https://example.com/page";

    private TestPdf() {
    }

    /** writes the PDF; with a password it is encrypted (user and owner password alike) */
    public static File write(final File file, final String password) throws IOException {
        // The try-with-resources closes the document after saving, or on failure.
        try (PDDocument doc = new PDDocument()) {
            final PDPage page1 = new PDPage(PDRectangle.LETTER);
            final PDPage page2 = new PDPage(PDRectangle.LETTER);
            doc.addPage(page1);
            doc.addPage(page2);
            // Loads the font from a fixed system path, so write throws an IOException where that
            // file is missing. PDFBox embeds it into the document as a subset.
            final PDType0Font dejavu = PDType0Font.load(doc, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));

            // A 40 by 20 RGB image whose left 20 columns have one colour and right 20 another.
            final BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 40; x++) {
                for (int y = 0; y < 20; y++) {
                    image.setRGB(x, y, x < 20 ? 0x00AA00 : 0xFFCC00);
                }
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, page1)) {
                text(cs, new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24, 72, 700, "Hello standard");
                text(cs, dejavu, 18, 72, 660, "Embedded font text");
                cs.setNonStrokingColor(Color.RED);
                cs.addRect(72, 500, 100, 50);
                cs.fill();
                // The save and restore keep the 2x scale, stroke colour and line width from
                // reaching the drawing that follows.
                cs.saveGraphicsState();
                // With the scale of 2, the line from (100,200) to (250,200) lands at (200,400) to
                // (500,400) in page space, and its 1.5 width becomes 3.
                cs.transform(new org.apache.pdfbox.util.Matrix(2, 0, 0, 2, 0, 0));
                cs.setStrokingColor(Color.BLUE);
                cs.setLineWidth(1.5f);
                cs.moveTo(100, 200);
                cs.lineTo(250, 200);
                cs.stroke();
                cs.restoreGraphicsState();
                // The clip is the square from 300,500 to 400,600, while the image covers 280 to
                // 480 by 480 to 580. Only the part from 300 to 400 by 500 to 580 stays visible.
                // The restore ends the clip.
                cs.saveGraphicsState();
                cs.addRect(300, 500, 100, 100);
                cs.clip();
                cs.drawImage(LosslessFactory.createFromImage(doc, image), 280, 480, 200, 100);
                cs.restoreGraphicsState();
                // This text at baseline y 300 lies inside the link rectangle added below, which
                // spans 295 to 315.
                text(cs, new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14, 72, 300, "Visit the link");
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, page2)) {
                text(cs, new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN), 20, 72, 700, "Second page");
            }
            final PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(72, 295, 100, 20));
            final PDBorderStyleDictionary border = new PDBorderStyleDictionary();
            // A border width of 0 keeps viewers from drawing a frame around the link.
            border.setWidth(0);
            link.setBorderStyle(border);
            final PDActionURI uri = new PDActionURI();
            uri.setURI(LINK);
            link.setAction(uri);
            page1.getAnnotations().add(link);

            final PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            final PDResources resources = new PDResources();
            resources.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(resources);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");
            final PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            // The widget is placed by hand on page 2 and added to that page's annotations; the
            // field does not do either by itself.
            field.getWidgets().get(0).setRectangle(new PDRectangle(72, 600, 200, 24));
            field.getWidgets().get(0).setPage(page2);
            page2.getAnnotations().add(field.getWidgets().get(0));
            form.getFields().add(field);
            // The value is set after the field joins the form, which supplies the default
            // resources and appearance.
            field.setValue("Field value");
            final PDAnnotationSquare square = new PDAnnotationSquare();
            square.setRectangle(new PDRectangle(300, 600, 80, 40));
            square.setColor(new PDColor(new float[]{1, 0, 0}, PDDeviceRGB.INSTANCE));
            // Builds the square's appearance stream from its rectangle and colour, so output does
            // not depend on a viewer drawing it.
            square.constructAppearances(doc);
            page2.getAnnotations().add(square);
            // A null password leaves the file unencrypted. Otherwise the same string serves as
            // user and owner password, with a 128-bit key and a default AccessPermission that
            // grants every permission.
            if (password != null) {
                final StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(file);
        }
        return file;
    }

    private static void text(final PDPageContentStream cs, final org.apache.pdfbox.pdmodel.font.PDFont font, final float size,
                             final float x, final float y, final String text) throws IOException {
        // Each call opens and closes its own text object and resets the fill colour to black,
        // because an earlier fill may have left another colour set.
        cs.beginText();
        cs.setNonStrokingColor(Color.BLACK);
        cs.setFont(font, size);
        cs.newLineAtOffset(x, y);
        cs.showText(text);
        cs.endText();
    }
}
