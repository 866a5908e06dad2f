/*
 * Gives CSS class names to SVG text by collapsing repeated combinations of font size, family,
 * colour, weight and style into one shared style. Each attribute value gets a small integer key
 * from its own counter, and the five keys together form a composite key into an insertion-ordered
 * map of Style records. getStyleClass creates a new class only for an unseen combination, and
 * getStyles returns the recorded styles in the order they were created. Weight and style values of
 * "normal" are never stored and share the key -1.
 */
package org.jpedal.render.output.svg.style.text;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Responsible for storing styles
 *
 *
 */
public class SVGTextStyleStore {

    /**
     * Counters start at 1, so assigned keys never clash with the -1 used for "normal" weight or
     * style; each counter advances only when a new value is registered.
     */
    private int fontSizeKey = 1;
    private int fontFamilyKey = 1;
    private int fontColorKey = 1;
    private int fontWeightKey = 1;
    private int fontStyleKey = 1;
    /**
     * Numbers classes in creation order across all pages, so the page suffix in a class name does
     * not restart it.
     */
    private int stylesID = 1;

    private final HashMap<String, Integer> fontSizeMap = new HashMap<String, Integer>();
    private final HashMap<String, Integer> fontFamilyMap = new HashMap<String, Integer>();
    private final HashMap<Integer, Integer> fontColorMap = new HashMap<Integer, Integer>();
    private final HashMap<String, Integer> fontWeightMap = new HashMap<String, Integer>();
    private final HashMap<String, Integer> fontStyleMap = new HashMap<String, Integer>();
    /**
     * LinkedHashMap keeps styles in first-use order, which getStyles exposes.
     */
    private final HashMap<StylesKey,Style> stylesMap = new LinkedHashMap<StylesKey, Style>();

    /**
     * Composite key of the five per-attribute keys; equals and hashCode both use every field, so
     * the same combination always finds the same entry.
     */
    private class StylesKey {

        private final int fontSizeKey;
        private final int fontFamilyKey;
        private final int fontColorKey;
        private final int fontWeightKey;
        private final int fontStyleKey;

        StylesKey(int fontSizeKey, int fontFamilyKey, int fontColorKey, int fontWeightKey, int fontStyleKey) {
            this.fontSizeKey = fontSizeKey;
            this.fontFamilyKey = fontFamilyKey;
            this.fontColorKey = fontColorKey;
            this.fontWeightKey = fontWeightKey;
            this.fontStyleKey = fontStyleKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final StylesKey stylesKey = (StylesKey) o;

            if (fontColorKey != stylesKey.fontColorKey) return false;
            if (fontFamilyKey != stylesKey.fontFamilyKey) return false;
            if (fontSizeKey != stylesKey.fontSizeKey) return false;
            if (fontStyleKey != stylesKey.fontStyleKey) return false;
            if (fontWeightKey != stylesKey.fontWeightKey) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = fontSizeKey;
            // Standard multiply-by-31 combination; for keys (1,1,1,-1,-1) the steps give 1, 32,
            // 993, 30782 and 954241.
            result = 31 * result + fontFamilyKey;
            result = 31 * result + fontColorKey;
            result = 31 * result + fontWeightKey;
            result = 31 * result + fontStyleKey;
            return result;
        }
    }

    /**
     * Immutable record of one attribute combination and its class name; weight and style are null
     * when the request passed "normal".
     */
    public class Style {

        private final String fontSize;
        private final String fontFamily;
        private final int fontColor;
        private final String fontWeight;
        private final String fontStyle;
        private final String styleClass;

        public Style(String fontSize, String fontFamily, int fontColor, String fontWeight, String fontStyle, String styleClass) {
            this.fontSize = fontSize;
            this.fontFamily = fontFamily;
            this.fontColor = fontColor;
            this.fontWeight = fontWeight;
            this.fontStyle = fontStyle;
            this.styleClass = styleClass;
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

        public String getFontWeight() {
            return fontWeight;
        }

        public String getFontStyle() {
            return fontStyle;
        }

        public String getStyleClass() {
            return styleClass;
        }
    }

    /**
     * fontWeight and fontStyle must be non-null because equals is called on them, and
     * outputPageNumber only affects the name when a new combination is registered.
     */
    public String getStyleClass(String fontSize, String fontFamily, int fontColor, String fontWeight, String fontStyle, final int outputPageNumber) {

        Integer currentFontWeightKey = -1;

        // "normal" keeps key -1 and is not added to the weight map.
        if (!fontWeight.equals("normal")) {
            final Integer tmpFontWeightKey = fontWeightMap.get(fontWeight);
            if (tmpFontWeightKey == null) {
                currentFontWeightKey = fontWeightKey;
                fontWeightMap.put(fontWeight, currentFontWeightKey);
                fontWeightKey++;
            } else currentFontWeightKey = tmpFontWeightKey;
        }
        Integer currentFontStyleKey = -1;
        if (!fontStyle.equals("normal")) {
            final Integer tmpFontStyleKey = fontStyleMap.get(fontStyle);
            if (tmpFontStyleKey == null) {
                currentFontStyleKey = fontStyleKey;
                fontStyleMap.put(fontStyle, currentFontStyleKey);
                fontStyleKey++;
            }
            else currentFontStyleKey = tmpFontStyleKey;

        }

        // Looks up the size's key or assigns one: the first distinct size gets 1, the next
        // distinct size gets 2, and a repeated size reuses its key.
        Integer currentFontSizeKey = fontSizeMap.get(fontSize);
        if (currentFontSizeKey == null) {
            currentFontSizeKey = fontSizeKey;
            fontSizeMap.put(fontSize, fontSizeKey);
            fontSizeKey++;
        }
        Integer currentFontFamilyKey = fontFamilyMap.get(fontFamily);
        if (currentFontFamilyKey == null) {
            currentFontFamilyKey = fontFamilyKey;
            fontFamilyMap.put(fontFamily, fontFamilyKey);
            fontFamilyKey++;
        }
        Integer currentFontColorKey = fontColorMap.get(fontColor);
        if (currentFontColorKey == null) {
            currentFontColorKey = fontColorKey;
            fontColorMap.put(fontColor, fontColorKey);
            fontColorKey++;
        }
        final StylesKey stylesKey = new StylesKey(currentFontSizeKey,currentFontFamilyKey,currentFontColorKey,currentFontWeightKey,currentFontStyleKey);
        Style style = stylesMap.get(stylesKey);
        if (style == null){
            // The name is "s" + ID + "_" + page, so the first new combination seen on page 3
            // becomes "s1_3"; a later request from another page reuses this name unchanged.
            style = new Style(fontSize, fontFamily, fontColor, (currentFontWeightKey != -1) ? fontWeight : null, (currentFontStyleKey != -1) ? fontStyle : null,"s"+stylesID+'_'+outputPageNumber);
            stylesMap.put(stylesKey,style);
            stylesID++;
        }

        return style.getStyleClass();
    }

    /**
     * Returns the map's values view in creation order rather than a copy, so later registrations
     * show up in it.
     */
    public Collection<Style> getStyles() {
        return stylesMap.values();
    }
}
