/*
 * Removes duplicate text styles in SVG output. getStyleClass turns each attribute (size, family,
 * color, weight, style) into a small integer id, using a separate map and counter for each
 * attribute. It then combines the five ids into a StylesKey and either reuses the matching Style
 * or creates one, and returns that Style's class name. stylesMap holds one Style per distinct
 * combination, and getStyles exposes them so the class definitions can be written out. Repeated
 * calls with the same attributes return the same class name.
 */
package org.jpedal.render.output.svg.style.text;

import java.util.Collection;
import java.util.HashMap;

public class SVGTextStyleStore {

    /**
     * Each counter starts at 1 and supplies the next id for a newly seen value of its attribute;
     * -1 is kept apart to mark a "normal" weight or style.
     */
    private int fontSizeKey = 1;

    private int fontFamilyKey = 1;

    private int fontColorKey = 1;

    private int fontWeightKey = 1;

    private int fontStyleKey = 1;

    /**
     * Numbers each new class name and is bumped only when a new attribute combination is stored.
     */
    private int stylesID = 1;

    private final HashMap<String, Integer> fontSizeMap = new HashMap<String, Integer>();

    private final HashMap<String, Integer> fontFamilyMap = new HashMap<String, Integer>();

    private final HashMap<Integer, Integer> fontColorMap = new HashMap<Integer, Integer>();

    private final HashMap<String, Integer> fontWeightMap = new HashMap<String, Integer>();

    private final HashMap<String, Integer> fontStyleMap = new HashMap<String, Integer>();

    /**
     * Maps each distinct combination of attribute ids to the single Style created for it.
     */
    private final HashMap<StylesKey, Style> stylesMap = new HashMap<StylesKey, Style>();

    public Collection<Style> getStyles() {
        // Returns the map's live values view, so styles added later show up in it; the order
        // follows HashMap iteration, not creation order.
        return stylesMap.values();
    }

    /**
     * Example: a first call with (12px, Arial, 0xFF0000, bold, normal, 3) gets size 1, family 1,
     * color 1, weight 1, style -1 and class "s1_3". An identical later call with classIndex 7
     * still returns "s1_3", because classIndex is not part of the key.
     */
    public String getStyleClass(final String fontSize, final String fontFamily, final int fontColor, final String fontWeight, final String fontStyle, final int classIndex) {


        // A "normal" weight never gets an id; -1 stands in the key, and the Style stores null for
        // the weight. A null fontWeight throws NullPointerException on equals.
        Integer weightKey = -1;
        if (!fontWeight.equals("normal")) {

            final Integer existingWeightKey = this.fontWeightMap.get(fontWeight);
            if (existingWeightKey == null) {
                weightKey = this.fontWeightKey;
                this.fontWeightMap.put(fontWeight, weightKey);
                ++this.fontWeightKey;
            } else {
                weightKey = existingWeightKey;
            }
        }

        Integer styleKey = -1;
        if (!fontStyle.equals("normal")) {

            final Integer existingStyleKey = this.fontStyleMap.get(fontStyle);
            if (existingStyleKey == null) {
                styleKey = this.fontStyleKey;
                this.fontStyleMap.put(fontStyle, styleKey);
                ++this.fontStyleKey;
            } else {
                styleKey = existingStyleKey;
            }
        }

        // Size, family and color always get ids, even when the value is a default.
        Integer sizeKey = this.fontSizeMap.get(fontSize);
        if (sizeKey == null) {
            sizeKey = this.fontSizeKey;
            this.fontSizeMap.put(fontSize, this.fontSizeKey);
            ++this.fontSizeKey;
        }

        Integer familyKey = this.fontFamilyMap.get(fontFamily);
        if (familyKey == null) {
            familyKey = this.fontFamilyKey;
            this.fontFamilyMap.put(fontFamily, this.fontFamilyKey);
            ++this.fontFamilyKey;
        }

        Integer colorKey = this.fontColorMap.get(fontColor);
        if (colorKey == null) {
            colorKey = this.fontColorKey;
            this.fontColorMap.put(fontColor, this.fontColorKey);
            ++this.fontColorKey;
        }

        final StylesKey key = new StylesKey(sizeKey, familyKey, colorKey, weightKey, styleKey);

        Style style = this.stylesMap.get(key);
        if (style == null) {
            // classIndex only shapes the name of a newly created style; the weight and style
            // arguments are passed as null when they were "normal".
            style = new Style(fontSize, fontFamily, fontColor, weightKey != -1 ? fontWeight : null, styleKey != -1 ? fontStyle: null, "s" + this.stylesID + '_' + classIndex);
            this.stylesMap.put(key, style);
            ++this.stylesID;
        }

        return style.getStyleClass();
    }

    /**
     * Holds the attribute values behind one class name and never changes after construction;
     * weight and style are null when they were normal.
     */
    public class Style {

        private final String fontSize;
        private final String fontFamily;
        private final int fontColor;
        private final String fontWeight;
        private final String fontStyle;
        private final String styleClass;

        public Style(final String fontSize, final String fontFamily, final int fontColor, final String fontWeight, final String fontStyle, final String styleClass) {
            this.fontSize = fontSize;
            this.fontFamily = fontFamily;
            this.fontColor = fontColor;
            this.fontWeight = fontWeight;
            this.fontStyle = fontStyle;
            this.styleClass = styleClass;
        }

        public String getFontSize() {
            return this.fontSize;
        }

        public String getFontFamily() {
            return this.fontFamily;
        }

        public int getFontColor() {
            return this.fontColor;
        }

        public String getFontWeight() {
            return this.fontWeight;
        }

        public String getFontStyle() {
            return this.fontStyle;
        }

        public String getStyleClass() {
            return this.styleClass;
        }
    }

    /**
     * Value key built from the five attribute ids; equals and hashCode compare all five, so an
     * equal combination finds the same stylesMap entry.
     */
    private class StylesKey {

        private final int fontSizeKey;
        private final int fontFamilyKey;
        private final int fontColorKey;
        private final int fontWeightKey;
        private final int fontStyleKey;

        StylesKey(final int fontSizeKey, final int fontFamilyKey, final int fontColorKey, final int fontWeightKey, final int fontStyleKey) {
            this.fontSizeKey = fontSizeKey;
            this.fontFamilyKey = fontFamilyKey;
            this.fontColorKey = fontColorKey;
            this.fontWeightKey = fontWeightKey;
            this.fontStyleKey = fontStyleKey;
        }

        @Override
        public boolean equals(final Object o) {

            if (this == o) {
                return true;
            }

            if (o == null || this.getClass() != o.getClass()) {
                return false;
            }

            final StylesKey key = (StylesKey) o;

            if (this.fontColorKey != key.fontColorKey) {
                return false;
            }

            if (this.fontFamilyKey != key.fontFamilyKey) {
                return false;
            }

            if (this.fontSizeKey != key.fontSizeKey) {
                return false;
            }

            if (this.fontStyleKey != key.fontStyleKey) {
                return false;
            }

            if (this.fontWeightKey != key.fontWeightKey) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {

            // Combines the ids with the usual multiply-by-31 scheme, in the same field order every
            // time, so equal keys hash equally.
            int result = this.fontSizeKey;

            result = 31 * result + this.fontFamilyKey;
            result = 31 * result + this.fontColorKey;
            result = 31 * result + this.fontWeightKey;
            result = 31 * result + this.fontStyleKey;

            return result;
        }
    }
}
