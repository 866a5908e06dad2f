/*
 * Stand-in for the PDF engine's font (org.jpedal.fonts.PdfFont): one font resource of the document as the
 * engine stand-in resolved it with PDFBox. The display reads its name, style and, for an embedded font a
 * browser can read (TrueType or OpenType), the font program bytes.
 */
package org.jpedal.fonts;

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
