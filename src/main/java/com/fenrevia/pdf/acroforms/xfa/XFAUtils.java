/*
 * Static helpers the XFA layout code calls on raw template text: measurements become points, SOM
 * names get explicit indexes, images are fitted into boxes and CSS colour values become PdfColor
 * objects. No method keeps state, so they can be called in any order.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.awt.Color;
import java.awt.Rectangle;

import org.jpedal.color.PdfColor;

/**
 * Unit, name and colour helpers shared by the XFA layout code.
 */
public class XFAUtils {

    private XFAUtils() {
    }

    /**
     * Converts an XFA measurement (or a CSS length of rich text) to points: "10pt", "0.5in", "2mm",
     * "1cm" and "12px" (96 to the inch). A number without a unit is in inches, the XFA default.
     * Text that does not start with a number gives 0.
     */
    public static double convertToPoints(final String measurement) {
        if (measurement == null) {
            return 0;
        }
        final String value = measurement.trim();
        // The number is the longest leading run of digits, signs and dots, and these may appear
        // anywhere in the run. So "1-2pt" gives the run "1-2", which Double.parseDouble refuses,
        // and the method returns 0.
        int end = 0;
        while (end < value.length() && ("+-.".indexOf(value.charAt(end)) >= 0 || Character.isDigit(value.charAt(end)))) {
            end++;
        }
        final double number;
        try {
            // An empty run, as in "pt" or "auto", also throws here and gives 0.
            number = Double.parseDouble(value.substring(0, end));
        } catch (final NumberFormatException e) {
            return 0;
        }
        // The rest, trimmed and lower-cased, picks the unit: "2mm" gives 2 * 72 / 25.4, about
        // 5.67, and "12px" gives 9.
        switch (value.substring(end).trim().toLowerCase()) {
            case "pt":
                return number;
            case "mm":
                return number * 72 / 25.4;
            case "cm":
                return number * 72 / 2.54;
            case "px":
                return number * 0.75;
            // Inches and every suffix not listed above land here, so "0.5in" gives 36 and "3"
            // gives 216.
            default:
                return number * 72;
        }
    }

    /**
     * True when the text holds a line break.
     */
    public static boolean hasLineFeed(final String text) {
        return text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0;
    }

    /**
     * Gives every segment of a SOM name an index: "form1.page.name" becomes
     * "form1[0].page[0].name[0]"; a given index stays, and "[*]" (every occurrence) becomes [0].
     */
    public static String convertXFANameToZeroArrayFormat(final String somName) {
        final StringBuilder result = new StringBuilder();
        // Empty segments are skipped, so "a..b" and ".a.b" give "a[0].b[0]".
        for (final String segment : somName.split("\\.")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append('.');
            }
            if (segment.endsWith("[*]")) {
                result.append(segment, 0, segment.length() - 3).append("[0]");
            } else if (segment.endsWith("]")) {
                // Any other bracketed ending, such as "item[2]", is kept as written.
                result.append(segment);
            } else {
                result.append(segment).append("[0]");
            }
        }
        return result.toString();
    }

    /**
     * The size of an imgW x imgH image scaled to fit inside a boxW x boxH box, keeping its aspect
     * ratio; at 0,0.
     */
    public static Rectangle propotionate(final int imgW, final int imgH, final double boxW, final double boxH) {
        // The smaller of the two ratios makes the limiting side fill the box. A 200 x 100 image in
        // a 100 x 100 box scales by 0.5 to 100 x 50, and a smaller image is enlarged in the same
        // way.
        final double scale = Math.min(boxW / imgW, boxH / imgH);
        // The casts truncate, so a side can come out one unit short of the box.
        return new Rectangle(0, 0, (int) (imgW * scale), (int) (imgH * scale));
    }

    /**
     * The colour of a CSS colour value: "#rgb", "#rrggbb", "rgb(r,g,b)" or a colour name of
     * java.awt.Color (red, blue...); null when it cannot be read.
     */
    public static PdfColor getPdfColorFromStyle(final String css) {
        // Lower-casing makes "#AABBCC", "RGB(...)" and "Red" read the same as their lower-case
        // forms.
        final String value = css.trim().toLowerCase();
        try {
            if (value.startsWith("#")) {
                String hex = value.substring(1);
                if (hex.length() == 3) {
                    // The short form doubles each digit, so "#f80" becomes "ff8800".
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                if (hex.length() != 6) {
                    return null;
                }
                // Characters that are not hex make parseInt throw, and the catch turns that into
                // null.
                final int rgb = Integer.parseInt(hex, 16);
                return new PdfColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
            } else if (value.startsWith("rgb(") && value.endsWith(")")) {
                // Only the first three parts are read. Fewer than three parts, or a part such as
                // "50%", throws and gives null.
                final String[] parts = value.substring(4, value.length() - 1).split(",");
                return new PdfColor(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            // Reflection looks for a public field of java.awt.Color with exactly the lower-cased
            // name. So "red" resolves, but "darkgray" does not, since the field is spelled
            // darkGray. A missing field throws and gives null.
            final Color named = (Color) Color.class.getField(value).get(null);
            return new PdfColor(named.getRed(), named.getGreen(), named.getBlue());
        } catch (final ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
