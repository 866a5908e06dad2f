/*
 * Stand-in for the PDF engine's standard font tables (org.jpedal.fonts.StandardFonts): glyph names of the
 * standard encodings and the names of the 14 standard fonts, from PDFBox's tables.
 */
package org.jpedal.fonts;

import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

public final class StandardFonts {

    /** the encodings by the numbers the code passes: 1 standard, 2 WinAnsi, 3 MacRoman */
    public static final int STD = 1, WIN = 2, MAC = 3;

    private StandardFonts() {
    }

    /** the glyph name of character code ch in encoding (STD, WIN or MAC); ".notdef" when it has none */
    public static String getUnicodeChar(final int encoding, final char ch) {
        // Any encoding value other than STD or MAC falls through to the WinAnsi table here.
        final Encoding table = encoding == STD ? StandardEncoding.INSTANCE : encoding == MAC ? MacRomanEncoding.INSTANCE : WinAnsiEncoding.INSTANCE;
        return table.getName(ch);
    }

    /** true for the name of one of the 14 standard fonts or a usual alias of one (Arial, TimesNewRoman...) */
    public static boolean isStandardFont(final String fontName, final boolean includeAliases) {
        // The includeAliases argument is not read, so the answer comes from PDFBox's name table
        // whatever the flag asks.
        return Standard14Fonts.containsName(fontName);
    }
}
