/*
 * Stand-in for the PDF engine's read-only text field image (org.jpedal.objects.acroforms.overridingImplementations.ReadOnlyTextIcon):
 * draws a text field's value, with Java 2D, into a transparent image the size of the field, in the font
 * size and colour of its default appearance (DA) and with its alignment.
 */
package org.jpedal.objects.acroforms.overridingImplementations;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.SwingConstants;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfObject;

public class ReadOnlyTextIcon {

    /** pixels per PDF unit of the image */
    private static final int RESOLUTION = 2;

    private final Rectangle bounds;
    private int alignment = SwingConstants.LEFT;
    private float fontSize = 12;
    private Color color = Color.BLACK;
    private String fontName;
    private String text = "";

    /**
     * @param formObject the text field
     * @param rotation unused: the image is drawn upright
     * @param currentPdfFile unused
     * @param acroRes unused: the font family comes from the DA font's name
     */
    public ReadOnlyTextIcon(final FormObject formObject, final int rotation, final PdfObjectReader currentPdfFile, final PdfObject acroRes) {
        bounds = formObject.getBoundingRectangle();
    }

    /** SwingConstants.LEFT, CENTER or RIGHT (-1: left) */
    public void setAlignment(final int alignment) {
        this.alignment = alignment == -1 ? SwingConstants.LEFT : alignment;
    }

    /** takes the font size (automatic: 70% of the height), colour and font of the field's default appearance */
    public void decipherAppObject(final FormObject formObject) {
        final int size = formObject.getTextSize();
        fontSize = size > 0 ? size : Math.max(4, bounds.height * 0.7f);
        if (formObject.getTextColor() != null) {
            color = formObject.getTextColor();
        }
        fontName = formObject.getFontName();
    }

    public void setText(final String text) {
        this.text = text == null ? "" : text;
    }

    public BufferedImage drawToBufferedImage() {
        final int w = Math.max(1, bounds.width * RESOLUTION), h = Math.max(1, bounds.height * RESOLUTION);
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        final String lower = fontName == null ? "" : fontName.toLowerCase();
        final String family = lower.startsWith("cour") || lower.contains("mono") ? Font.MONOSPACED
                : lower.startsWith("tiro") || lower.contains("times") ? Font.SERIF : Font.SANS_SERIF;
        g.setFont(new Font(family, Font.PLAIN, 1).deriveFont(fontSize * RESOLUTION));
        g.setColor(color);
        final FontMetrics metrics = g.getFontMetrics();
        final int padding = 2 * RESOLUTION;
        final int width = metrics.stringWidth(text);
        final int x = alignment == SwingConstants.CENTER ? (w - width) / 2 : alignment == SwingConstants.RIGHT ? w - width - padding : padding;
        final int y = (h - metrics.getHeight()) / 2 + metrics.getAscent();
        g.drawString(text, x, y);
        g.dispose();
        return image;
    }
}
