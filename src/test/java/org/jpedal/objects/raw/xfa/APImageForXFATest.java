/*
 * Builds a combo box appearance and its field by hand, flattens them to an image with
 * APImageForXFA.flattenAPForm, and probes pixels for the border, the white background, the arrow
 * and centred text. The field's DA string draws "Hello" with a font named /Helv, and the field's
 * Resources dictionary, wrapped from a PDFBox PDResources, maps that name to Helvetica.
 */
package org.jpedal.objects.raw.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FormAppearanceObject;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.parser.ParserOptions;
import org.junit.jupiter.api.Test;

class APImageForXFATest {

    private static boolean dark(final int argb) {
        // True only for a fully opaque pixel whose red, green and blue are each below 100; any
        // alpha under 255 fails, so transparent or blended edge pixels never count.
        return (argb >>> 24) == 255 && ((argb >> 16) & 255) < 100 && ((argb >> 8) & 255) < 100 && (argb & 255) < 100;
    }

    /** a 100x30 combo box: its background, the arrow button at the right and the field's text drawn from its stream, centred */
    @Test
    void comboBoxImageHasArrowAndText() throws Exception {
        final FormAppearanceObject appearance = new FormAppearanceObject("1 0 R");
        appearance.setSubtype(2);
        appearance.setBorderStroke(0);
        appearance.setWidth(100);
        appearance.setHeight(30);

        final PDResources resources = new PDResources();
        // The key matches the /Helv that the DA string selects with Tf.
        resources.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        final FormObject field = new FormObject("2 0 R");
        field.setTextStreamValue(PdfDictionary.getIntKey("DA"), "BT /Helv 10 Tf 2 4 Td (Hello) Tj ET");
        field.setDictionary(PdfDictionary.getIntKey("Resources"), new PdfObject(resources.getCOSObject(), null));

        final BufferedImage image;
        try (PDDocument document = new PDDocument()) {
            image = APImageForXFA.flattenAPForm(appearance, field, new ParserOptions(), new PdfObjectReader(document));
        }

        final int w = image.getWidth(), h = image.getHeight();
        // The 100 by 30 box comes out 400 by 120, four times its size in each direction.
        assertEquals(400, w);
        assertEquals(120, h);
        assertTrue(dark(image.getRGB(0, 0)), "outer border of the combo box");
        assertEquals(0xffffffff, image.getRGB(w / 2, h / 2), "field background");
        // A point 19 pixels in from the right edge and 3 above the middle falls on the arrow drawn
        // in the button.
        assertTrue(dark(image.getRGB(w - 19, h / 2 - 3)), "arrow of the button");

        int text = 0, top = h, bottom = 0;
        // A 6-pixel margin keeps the scan off the border, and only the left half is searched, away
        // from the button.
        for (int y = 6; y < h - 6; y++) {
            for (int x = 6; x < w / 2; x++) {
                if (dark(image.getRGB(x, y))) {
                    text++;
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue(text > 100, "dark text pixels on the left: " + text);
        // top plus bottom near h means the text's middle row is near h/2. Example: with h = 120,
        // dark rows from 50 to 68 sum to 118, within the 8 allowed.
        assertTrue(Math.abs(top + bottom - h) <= 8, "text rows " + top + "-" + bottom + " centred in " + h);
    }
}
