/*
 * Fixes, once per PDF font, the CSS family list, weight and style its text is written with. The
 * constructor makes every choice from the lowercased font name, with any subset prefix removed,
 * and from the font's flags. getFont returns the stored family. For an embedded font with web
 * data, it also registers the font with the page's FontHelper under that same string, so the
 * helper can later match it against the families marked as used.
 */
package org.jpedal.render.output;

import java.util.Locale;

import org.jpedal.fonts.PdfFont;

/**
 * How the text of one PDF font is written in CSS. An embedded font a browser can read is used by
 * its web name (its @font-face is written by FontHelper); any other font is mapped to installed
 * families by its name and its serif and fixed-pitch flags. The weight and style come from the
 * font's flags and name; for an embedded font they stay "normal", since its glyphs are already bold
 * or italic.
 */
public class FontMapper {

    private final PdfFont font;
    private final boolean isWebFont;
    private final String family;
    private final String weight;
    private final String style;

    FontMapper(final PdfFont font) {
        this.font = font;
        final String name = FontHelper.getFontName(font).toLowerCase(Locale.ROOT);
        // Needs both the embedded flag and web font data; an embedded font without web data falls
        // back to installed families.
        isWebFont = font.isFontEmbedded && font.getWebFontData() != null;
        final String generic = getGenericFamilies(name, font);
        if (isWebFont) {
            // The web name leads and the generic list follows as a fallback, e.g. 'Arial_7',
            // Arial, Helvetica, 'Liberation Sans', sans-serif.
            family = '\'' + FontHelper.getWebName(font) + "', " + generic;
            weight = "normal";
            style = "normal";
        } else {
            family = generic;
            // Keywords are matched as substrings of the lowercased name, so "Arial-BoldMT" and
            // "Helvetica-Black" both give bold.
            weight = font.isBold() || name.contains("bold") || name.contains("black") || name.contains("heavy") ? "bold" : "normal";
            style = font.isItalic() || name.contains("italic") || name.contains("oblique") ? "italic" : "normal";
        }
    }

    private static String getGenericFamilies(final String name, final PdfFont font) {
        // Tests run in order: a fixed-pitch flag or monospace-like name wins over the symbol,
        // dingbat and serif tests, and anything unmatched falls to the sans-serif list.
        if (font.isFixedPitch() || name.contains("courier") || name.contains("mono") || name.contains("consol")
                || name.contains("nimbusmon")) {
            return "'Courier New', Courier, 'Liberation Mono', monospace";
        } else if (name.contains("symbol")) {
            return "Symbol, serif";
        } else if (name.contains("dingbat")) {
            return "'ZapfDingbats', 'Zapf Dingbats', serif";
        } else if (name.contains("times") || name.contains("roman") || name.contains("nimbusrom") || name.contains("georgia") || name.contains("garamond")
                || name.contains("cambria") || name.contains("palatino") || name.contains("minion") || name.contains("serif") && !name.contains("sans")
                || font.isSerif()) {
            // && binds tighter than ||, so "sans" vetoes only the bare "serif" term. A name like
            // "msreferencesansserif" falls to sans-serif unless the serif flag is set, while
            // "timessans" still gives serif through "times".
            return "'Times New Roman', Times, 'Liberation Serif', serif";
        }
        return "Arial, Helvetica, 'Liberation Sans', sans-serif";
    }

    public String getWeight() {
        return weight;
    }

    public String getStyle() {
        return style;
    }

    /**
     * @return the CSS font family list for the block's text; an embedded font is registered with
     * the helper so its @font-face can be written
     */
    public String getFont(final TextBlock textBlock, final FontHelper fontHelper) {
        if (isWebFont) {
            // Registering on every call is harmless, since the helper's map keeps one font per
            // family string.
            fontHelper.registerWebFont(family, font);
        }
        return family;
    }
}
