/*
 * Deduplicates text styles. getStyleId wraps its seven values in a Style, then returns the id an
 * equal Style already has, or stores the new one under the next number. Style compares every value
 * and stores a null weight or style as "normal", so the same look always maps to one id. getStyles
 * gives the map read-only, in first-use order, for writing the CSS classes.
 */
package org.jpedal.render.output;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Gives every distinct text style of a page an id, from 1 upwards in the order the styles are
 * first met; the writers turn each id into a CSS class.
 */
public class TextStyleStore {

    /**
     * Insertion-ordered, so iterating the map follows the ids 1, 2, 3 and so on.
     */
    private final Map<Style, Integer> styles = new LinkedHashMap<>();

    /**
     * @param fontSize    CSS font size without its unit
     * @param fontFamily  CSS font family list
     * @param fontColor   ARGB fill colour, alpha 0 for none
     * @param fontWeight  CSS font weight
     * @param fontStyle   CSS font style
     * @param strokeColor CSS stroke colour, or null for no stroke
     * @param strokeWidth stroke width, or null for no stroke
     * @return the style's id
     */
    public int getStyleId(final String fontSize, final String fontFamily, final int fontColor, final String fontWeight, final String fontStyle,
                          final String strokeColor, final String strokeWidth) {
        // The function runs only for a new key, before that key is stored, so size()+1 is the next
        // free id; the first style gets 1, and an equal style met later gets 1 again.
        return styles.computeIfAbsent(new Style(fontSize, fontFamily, fontColor, fontWeight, fontStyle, strokeColor, strokeWidth), k -> styles.size() + 1);
    }

    /**
     * @return each style with its id, in the order of the ids
     */
    public Map<Style, Integer> getStyles() {
        return Collections.unmodifiableMap(styles);
    }

    /**
     * Immutable map key; only the store can create one, since the constructor is private.
     */
    public static final class Style {
        private final String fontSize;
        private final String fontFamily;
        private final int fontColor;
        private final String fontWeight;
        private final String fontStyle;
        private final String strokeColor;
        private final String strokeWidth;

        private Style(final String fontSize, final String fontFamily, final int fontColor, final String fontWeight, final String fontStyle,
                      final String strokeColor, final String strokeWidth) {
            this.fontSize = fontSize;
            this.fontFamily = fontFamily;
            this.fontColor = fontColor;
            // A missing weight or style becomes "normal", so a call with null and a call with
            // "normal" share one id.
            this.fontWeight = fontWeight != null ? fontWeight : "normal";
            this.fontStyle = fontStyle != null ? fontStyle : "normal";
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
        }

        public String getFontSize() {
            return fontSize;
        }

        public String getFontFamily() {
            return fontFamily;
        }

        public int getFontColor() {
            return fontColor;
        }

        /**
         * @return the weight, "normal" when none was given
         */
        public String getFontWeight() {
            return fontWeight;
        }

        /**
         * @return the style, "normal" when none was given
         */
        public String getFontStyle() {
            return fontStyle;
        }

        public String getStrokeColor() {
            return strokeColor;
        }

        public String getStrokeWidth() {
            return strokeWidth;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Style)) {
                return false;
            }
            final Style other = (Style) o;
            // fontSize and fontFamily are compared by calling equals on this instance's values, so
            // they must not be null; stroke colour and width may be null and are compared
            // null-safely.
            return fontColor == other.fontColor && fontSize.equals(other.fontSize) && fontFamily.equals(other.fontFamily)
                    && fontWeight.equals(other.fontWeight) && fontStyle.equals(other.fontStyle)
                    && Objects.equals(strokeColor, other.strokeColor) && Objects.equals(strokeWidth, other.strokeWidth);
        }

        @Override
        public int hashCode() {
            // Hashes the same seven values that equals compares, keeping map lookups consistent
            // with equality.
            return Objects.hash(fontSize, fontFamily, fontColor, fontWeight, fontStyle, strokeColor, strokeWidth);
        }
    }
}
