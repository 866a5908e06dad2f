/*
 * Stand-in for the PDF engine's form helpers (org.jpedal.objects.acroforms.utils.FormUtils): text made safe
 * for HTML attributes and ids, PDF dates as text, the popup of an annotation, a field's border colour and
 * width, and the CSS font of a field (from its default appearance DA).
 */
package org.jpedal.objects.acroforms.utils;

import java.awt.Color;
import java.util.Locale;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;

public final class FormUtils {

    private static final int MK = 7451, BC = PdfDictionary.getIntKey("BC"), BS = 4643, W = 39, POPUP = 1061176672;
    private static final int PARENT = PdfDictionary.getIntKey("Parent"), BORDER = PdfDictionary.getIntKey("Border");

    private FormUtils() {
    }

    /** text for a double- or single-quoted HTML attribute value (&amp; &lt; &gt; &quot; &#39;); null stays null */
    public static String htmlEncodeTextForProperty(final String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** a name usable as an HTML id and a JavaScript identifier: other characters become '_', a leading digit gets '_' before it; null stays null */
    public static String makeNameHtmlSafe(final String name) {
        if (name == null) {
            return null;
        }
        final String safe = name.replaceAll("[^A-Za-z0-9_]", "_");
        return !safe.isEmpty() && Character.isDigit(safe.charAt(0)) ? '_' + safe : safe;
    }

    /** a PDF date (D:YYYYMMDDHHmmSS...) as "YYYY-MM-DD HH:mm:SS"; null gives "", other text stays as it is */
    public static String convertMDateToString(final String date) {
        if (date == null) {
            return "";
        }
        final String d = date.startsWith("D:") ? date.substring(2) : date;
        if (d.length() < 8 || !d.substring(0, 8).chars().allMatch(Character::isDigit)) {
            return date;
        }
        final StringBuilder sb = new StringBuilder().append(d, 0, 4).append('-').append(d, 4, 6).append('-').append(d, 6, 8);
        if (d.length() >= 14 && d.substring(8, 14).chars().allMatch(Character::isDigit)) {
            sb.append(' ').append(d, 8, 10).append(':').append(d, 10, 12).append(':').append(d, 12, 14);
        }
        return sb.toString();
    }

    /** the reference of the annotation that owns the popup (the popup's Parent), else the annotation's own */
    public static String findPopupRef(final FormObject formObject, final PdfObjectReader currentPdfFile) {
        final PdfObject popup = formObject.getDictionary(POPUP);
        final PdfObject owner = popup == null ? null : popup.getDictionary(PARENT);
        return owner != null && !owner.getObjectRefAsString().isEmpty() ? owner.getObjectRefAsString() : formObject.getObjectRefAsString();
    }

    /** the border colour MK BC as {r, g, b, 255}, or null when the field has none */
    public static int[] getBorderColor(final FormObject formObject) {
        final Color color = FormObject.generateColor(formObject.getDictionary(MK).getFloatArray(BC));
        return color == null ? null : new int[]{color.getRed(), color.getGreen(), color.getBlue(), 255};
    }

    /** the border width: BS W, else the third number of Border, else 1 */
    public static int getBorderWidth(final FormObject formObject) {
        final PdfObject bs = formObject.getDictionary(BS);
        if (bs != null && bs.getInt(W) >= 0) {
            return bs.getInt(W);
        }
        final float[] border = formObject.getFloatArray(BORDER);
        return border != null && border.length >= 3 ? Math.round(border[2]) : 1;
    }

    /**
     * The CSS font shorthand of the field: its DA size scaled (an automatic size, 0, is 12 in a text area or
     * multi-line field, else 70% of the field's height up to 12), then the family: fontName when given (a web
     * font of the document), else the DA font, with a generic family after it.
     */
    public static String addFont(final FormObject formObject, final String fontName, final boolean area, final boolean isMultiLine,
                                 final PdfPageData pageData, final int page, final float scaling) {
        float size = formObject.getTextSize();
        if (size <= 0) {
            size = area || isMultiLine ? 12 : Math.max(6, Math.min(12, formObject.getBoundingRectangle().height * 0.7f));
        }
        final String daFont = formObject.getFontName();
        final String lower = daFont == null ? "" : daFont.toLowerCase(Locale.ROOT);
        final String generic = lower.startsWith("cour") || lower.contains("mono") ? "monospace"
                : lower.startsWith("tiro") || lower.contains("times") || lower.contains("serif") && !lower.contains("sans") ? "serif" : "sans-serif";
        final String family = fontName != null ? fontName : lower.startsWith("helv") ? "Helvetica, Arial" : lower.startsWith("tiro") ? "'Times New Roman', Times"
                : lower.startsWith("cour") ? "'Courier New', Courier" : daFont == null ? null : '\'' + daFont.replace("'", "") + '\'';
        return Math.round(size * scaling * 10) / 10f + "px " + (family == null ? generic : family + ", " + generic);
    }
}
