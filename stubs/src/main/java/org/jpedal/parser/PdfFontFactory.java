/*
 * Stand-in for the PDF engine's font factory (org.jpedal.parser.PdfFontFactory): turns a font dictionary
 * into a PdfFont with glyph widths. A font with its program in the file is read by PDFBox; one without
 * (as the code builds for a font name) gets the metrics of the standard font its name maps to, and is
 * flagged substituted; a name no standard font stands for gets Helvetica's metrics, not flagged.
 * It also keeps the open document's object reader and the font source for FontResolver.
 */
package org.jpedal.parser;

import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.FontSource;
import org.jpedal.fonts.PdfFont;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfObject;

public class PdfFontFactory {

    private static final int BASEFONT = 678461817;

    final PdfObjectReader currentPdfFile;
    FontSource source;

    public PdfFontFactory(final PdfObjectReader currentPdfFile) {
        this.currentPdfFile = currentPdfFile;
    }

    public void setSource(final FontSource source) {
        this.source = source;
    }

    /**
     * @param fontObject the font dictionary
     * @param fontID the name the code knows the font by
     */
    public PdfFont createFont(final PdfObject fontObject, final String fontID, final ObjectStore objectStore, final boolean renderPage,
                              final Object errorTracker, final boolean isHTML) throws PdfException {
        // objectStore, renderPage, errorTracker and isHTML are ignored in this stub. A font that
        // cannot be read throws PdfException here rather than being reported to errorTracker.
        final COSDictionary dic = fontObject.getCOSObject();
        final COSDictionary descriptor = dic.getCOSDictionary(COSName.FONT_DESC);
        if (descriptor != null && (descriptor.containsKey(COSName.FONT_FILE) || descriptor.containsKey(COSName.FONT_FILE2)
                || descriptor.containsKey(COSName.FONT_FILE3)) || dic.containsKey(COSName.DESCENDANT_FONTS)) {
            try {
                final PDFont font = PDFontFactory.createFont(dic);
                final PdfFont pdfFont = PdfStreamDecoder.createPdfFont(font);
                pdfFont.setMetrics(font, false);
                return pdfFont;
            } catch (final IOException e) {
                throw new PdfException("Font " + fontID + " not read: " + e.getMessage());
            }
        }
        final String baseFont = fontObject.getTextStreamValue(BASEFONT) != null ? fontObject.getTextStreamValue(BASEFONT) : fontID;
        final String standard = getStandardName(baseFont);
        final Standard14Fonts.FontName mapped = Standard14Fonts.getMappedFontName(standard != null ? standard : "Helvetica");
        final String name = mapped.getName();
        final PdfFont pdfFont = new PdfFont(fontID, baseFont, false, name.contains("Bold"), name.contains("Italic") || name.contains("Oblique"), null, null);
        pdfFont.setMetrics(new PDType1Font(mapped), standard != null);
        return pdfFont;
    }

    /**
     * the standard font name (or alias) for a font name such as "Arial-Bold", "TimesNewRomanPS-ItalicMT"
     * or "Courier New", or null when no standard font stands for it
     */
    private static String getStandardName(final String fontName) {
        final String name = fontName.replace(" ", "");
        final int cut = Math.max(name.indexOf('-'), name.indexOf(','));
        String family = cut < 0 ? name : name.substring(0, cut);
        final String style = cut < 0 ? "" : name.substring(cut + 1);
        if (family.endsWith("PS")) {
            family = family.substring(0, family.length() - 2);
        }
        final boolean bold = style.contains("Bold"), italic = style.contains("It") || style.contains("Oblique");
        final String styled = family + (bold && italic ? ",BoldItalic" : bold ? ",Bold" : italic ? ",Italic" : "");
        if (Standard14Fonts.containsName(styled)) {
            return styled;
        } else if (Standard14Fonts.containsName(name)) {
            return name;
        }
        return Standard14Fonts.containsName(family) ? family : null;
    }
}
