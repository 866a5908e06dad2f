/*
 * Stand-in for the PDF engine's font (org.jpedal.fonts.PdfFont): one font resource of the document as the
 * engine stand-in resolved it with PDFBox. The display reads its name, style and, for an embedded font a
 * browser can read (TrueType or OpenType), the font program bytes. Layout code measures text with its glyph
 * widths (PDFBox font metrics).
 */
package org.jpedal.fonts;

import java.io.IOException;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class PdfFont {

    public boolean isFontEmbedded;

    private String baseFontName;
    private final String fontID;
    private final boolean bold, italic;
    private final byte[] webFontData;
    private final String webFontType;
    private boolean serif, fixedPitch;

    /**
     * @param fontID unique id of this font in the document (object reference or resource name)
     * @param baseFontName PDF base font name, subset prefix removed
     * @param webFontData TrueType/OpenType bytes of the embedded font a browser can use, else null
     * @param webFontType "ttf" or "otf" for webFontData, else null
     */
    public PdfFont(final String fontID, final String baseFontName, final boolean embedded, final boolean bold, final boolean italic,
                   final byte[] webFontData, final String webFontType) {
        this.fontID = fontID;
        this.baseFontName = baseFontName;
        this.isFontEmbedded = embedded;
        this.bold = bold;
        this.italic = italic;
        this.webFontData = webFontData;
        this.webFontType = webFontType;
    }

    /** the font descriptor's Serif and FixedPitch flags, for choosing a family when the name tells nothing */
    public void setStyleFlags(final boolean serif, final boolean fixedPitch) {
        this.serif = serif;
        this.fixedPitch = fixedPitch;
    }

    public boolean isSerif() {
        return serif;
    }

    public boolean isFixedPitch() {
        return fixedPitch;
    }

    public String getBaseFontName() {
        return baseFontName;
    }

    public void setBaseFontName(final String name) {
        this.baseFontName = name;
    }

    public String getFontID() {
        return fontID;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public byte[] getWebFontData() {
        return webFontData;
    }

    public String getWebFontType() {
        return webFontType;
    }

    // ---- glyph widths, for code that measures text (the XFA layout)

    private PDFont metrics;
    private boolean fontSubstituted;
    private int fontEncoding;

    /**
     * the PDFBox font whose widths this font has; substituted is true when the font is not in the
     * document and a standard or system font stands in for it
     */
    public void setMetrics(final PDFont metrics, final boolean substituted) {
        this.metrics = metrics;
        this.fontSubstituted = substituted;
    }

    public boolean isFontSubstituted() {
        return fontSubstituted;
    }

    /** the encoding (StandardFonts.STD, WIN, MAC) the code reads character codes in */
    public void putFontEncoding(final int encoding) {
        this.fontEncoding = encoding;
    }

    /** advance width of the character for a 1-unit font size; 0 when the font cannot show it */
    public float getWidth(final char ch) {
        if (metrics == null) {
            return 0;
        }
        try {
            return metrics.getStringWidth(String.valueOf(ch)) / 1000f;
        } catch (final IOException | IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * advance width for a 1-unit font size of the glyph named glyphName (a standard font's metrics),
     * else of rawChar
     */
    public float getGlyphWidth(final String glyphName, final char rawChar, final String displayValue) {
        if (metrics != null && metrics.isStandard14() && glyphName != null) {
            final FontMetrics afm = Standard14Fonts.getAFM(metrics.getName());
            final float width = afm == null ? 0 : afm.getCharacterWidth(glyphName);
            if (width > 0) {
                return width / 1000f;
            }
        }
        return getWidth(rawChar);
    }

    /**
     * The generic family used instead of this font when its own program cannot be shown by a browser (not
     * embedded, or embedded in a form other than TrueType/OpenType), else null.
     */
    public String getFallbackFont() {
        if (webFontData != null) {
            return null;
        }
        return fixedPitch ? "monospace" : serif ? "serif" : "sans-serif";
    }
}
