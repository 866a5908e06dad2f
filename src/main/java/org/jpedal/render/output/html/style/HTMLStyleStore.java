/*
 * Turns text styling attributes into small integer keys and shares one Style object among all text
 * that has the same combination of attributes. Each attribute has its own map and counter, and
 * each new value gets the next number, starting at 1. getStyleClass builds a combined StylesKey
 * from the per-attribute keys and returns the class name of the matching Style, creating the Style
 * when the combination is first seen. The y-scale and matrix lookups use the same scheme on their
 * own, and their maps are exposed so callers can list every value that was assigned a key.
 */
package org.jpedal.render.output.html.style;

import java.util.Collection;
import java.util.HashMap;

public class HTMLStyleStore {

    /**
     * Each key counter holds the number that the next new value of its attribute will get. A
     * counter only increases, so keys are unique within one store.
     */
    private int fontSizeKey;

    private int fontYScaleKey;

    private int fontMatrixKey;

    private int fontFamilyKey;

    private int fontColorKey;

    private int fontWeightKey;

    private int fontStyleKey;

    /**
     * Next number used in a generated class name; it is shared by all pages.
     */
    private int stylesID;

    private final HashMap<String, Integer> fontSizeMap;

    private final HashMap<String, Integer> fontYScaleMap;

    private final HashMap<MatrixKey, Integer> fontMatrixMap;

    private final HashMap<String, Integer> fontFamilyMap;

    private final HashMap<ColorKey, Integer> fontColorMap;

    private final HashMap<String, Integer> fontWeightMap;

    private final HashMap<String, Integer> fontStyleMap;

    /**
     * Maps each distinct combination of attribute keys to its single Style; getStyles reads from
     * this map.
     */
    private final HashMap<StylesKey, Style> stylesMap;

    public HTMLStyleStore(){
        fontSizeKey = 1;

        fontYScaleKey = 1;

        fontMatrixKey = 1;

        fontFamilyKey = 1;

        fontColorKey = 1;

        fontWeightKey = 1;

        fontStyleKey = 1;

        stylesID = 1;

        fontSizeMap = new HashMap<String, Integer>();

        fontYScaleMap = new HashMap<String, Integer>();

        fontMatrixMap = new HashMap<MatrixKey, Integer>();

        fontFamilyMap = new HashMap<String, Integer>();

        fontColorMap = new HashMap<ColorKey, Integer>();

        fontWeightMap = new HashMap<String, Integer>();

        fontStyleMap = new HashMap<String, Integer>();

        stylesMap = new HashMap<StylesKey, Style>();
    }

    /**
     * Returns the map's live values view, so its iteration order follows hashing rather than
     * creation order.
     */
    public Collection<Style> getStyles(){
        return stylesMap.values();
    }

    /**
     * Returns the live map itself, which maps each y-scale string to its key.
     */
    public HashMap<String, Integer> getFontYScaleMap() {
        return fontYScaleMap;
    }

    public HashMap<MatrixKey, Integer> getFontMatrixMap() {
        return fontMatrixMap;
    }

    /**
     * fontWeight and fontStyle must be non-null, because equals is called on them. fontColor must
     * have at least four elements.
     */
    public String getStyleClass(String fontSize, String fontFamily, int[] fontColor, String fontWeight, String fontStyle, int pageNum){
        // The value -1 stands for "normal". Real keys start at 1, so it can never collide with an
        // interned value in StylesKey.
        Integer fontWeightKey = -1;
        if(!fontWeight.equals("normal")){
            Integer fontWeightKeyTmp = fontWeightMap.get(fontWeight);
            if(fontWeightKeyTmp == null){
                fontWeightKeyTmp = this.fontWeightKey;
                fontWeightMap.put(fontWeight, this.fontWeightKey);
                this.fontWeightKey++;
            }
            fontWeightKey = fontWeightKeyTmp;
        }

        Integer fontStyleKey = -1;
        if(!fontStyle.equals("normal")){
            Integer fontStyleKeyTmp = fontStyleMap.get(fontStyle);
            if(fontStyleKeyTmp == null){
                fontStyleKeyTmp = this.fontStyleKey;
                fontStyleMap.put(fontStyle, this.fontStyleKey);
                this.fontStyleKey++;
            }
            fontStyleKey = fontStyleKeyTmp;
        }

        // Font size and family are always interned, even when they repeat. For example, the first
        // size "12px" gets key 1 and the next distinct size gets key 2.
        Integer fontSizeKeyTmp = fontSizeMap.get(fontSize);
        if(fontSizeKeyTmp == null){
            fontSizeKeyTmp = this.fontSizeKey;
            fontSizeMap.put(fontSize, this.fontSizeKey);
            this.fontSizeKey++;
        }

        Integer fontFamilyKeyTmp = fontFamilyMap.get(fontFamily);
        if(fontFamilyKeyTmp == null){
            fontFamilyKeyTmp = this.fontFamilyKey;
            fontFamilyMap.put(fontFamily, this.fontFamilyKey);
            this.fontFamilyKey++;
        }

        // The color key compares the first four components by value, so separate arrays with equal
        // contents share one key.
        ColorKey colorKey = new ColorKey(fontColor[0], fontColor[1], fontColor[2], fontColor[3]);
        Integer fontColorKeyTmp = fontColorMap.get(colorKey);
        if(fontColorKeyTmp == null){
            fontColorKeyTmp = this.fontColorKey;
            fontColorMap.put(colorKey, this.fontColorKey);
            this.fontColorKey++;
        }

        StylesKey stylesKey = new StylesKey(fontSizeKeyTmp, fontFamilyKeyTmp, fontColorKeyTmp, fontWeightKey, fontStyleKey);
        Style style = stylesMap.get(stylesKey);
        if(style == null){
            // pageNum is only baked in when the style is created. If a style is first seen with
            // stylesID 1 on page 3 it becomes "s1_3", and identical text on page 5 still gets
            // "s1_3". A "normal" weight or style is stored as null. The caller's color array is
            // stored without being copied.
            style = new Style(fontSize, fontFamily, fontColor, (fontWeightKey != -1) ? fontWeight : null, (fontStyleKey != -1) ? fontStyle : null, "s" + stylesID + '_' + pageNum);
            stylesMap.put(stylesKey, style);
            stylesID++;
        }

        return style.getStyleClass();
    }

    /**
     * Returns the existing key for this y-scale string, or assigns the next one. For example,
     * "1.2", then "0.8", then "1.2" return 1, 2 and 1.
     */
    public int getFontYScaleKey(String yScale) {
        Integer yScaleKey = fontYScaleMap.get(yScale);
        if(yScaleKey == null){
            yScaleKey = fontYScaleKey;
            fontYScaleMap.put(yScale, fontYScaleKey);
            fontYScaleKey++;
        }
        return yScaleKey;
    }

    /**
     * The four strings are compared by value as an ordered tuple. None may be null, because
     * MatrixKey's equals and hashCode call methods on each of them.
     */
    public int getFontMatrixKey(String v1, String v2, String v3, String v4) {
        MatrixKey matrixKey = new MatrixKey(v1, v2, v3, v4);
        Integer fontMatrixKeyTmp = fontMatrixMap.get(matrixKey);
        if(fontMatrixKeyTmp == null){
            fontMatrixKeyTmp = fontMatrixKey;
            fontMatrixMap.put(matrixKey, fontMatrixKey);
            fontMatrixKey++;
        }
        return fontMatrixKeyTmp;
    }

    /**
     * Holds the original attribute strings together with the generated class name, which is what
     * callers use to write out each style once.
     */
    public class Style {
        private final String fontSize;

        private final String fontFamily;

        private final int[] fontColor;

        private final String fontWeight;

        private final String fontStyle;

        private final String styleClass;

        public Style(String fontSize, String fontFamily, int[] fontColor, String fontWeight, String fontStyle, String styleClass) {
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

        public int[] getFontColor() {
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
     * Hash key built from the five interned attribute numbers. Two StylesKeys are equal only when
     * all five numbers match.
     */
    private class StylesKey{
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

            StylesKey that = (StylesKey) o;

            return fontColorKey == that.fontColorKey && fontFamilyKey == that.fontFamilyKey && fontSizeKey == that.fontSizeKey && fontStyleKey == that.fontStyleKey && fontWeightKey == that.fontWeightKey;
        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual multiply-by-31 scheme, consistent with equals.
            int result = fontSizeKey;
            result = 31 * result + fontFamilyKey;
            result = 31 * result + fontColorKey;
            result = 31 * result + fontWeightKey;
            result = 31 * result + fontStyleKey;
            return result;
        }
    }

    /**
     * Value key over four color integers, so that equal colors from different arrays map to the
     * same interned number.
     */
    private class ColorKey{
        private final int r;

        private final int g;

        private final int b;

        private final int a;

        ColorKey(int r, int g, int b, int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColorKey key = (ColorKey) o;

            return a == key.a && b == key.b && g == key.g && r == key.r;
        }

        @Override
        public int hashCode() {
            int result = r;
            result = 31 * result + g;
            result = 31 * result + b;
            result = 31 * result + a;
            return result;
        }
    }

    /**
     * Value key for four matrix strings. Its constructor is private, so only the enclosing store
     * creates instances, through getFontMatrixKey.
     */
    public final class MatrixKey {
        private final String v1;

        private final String v2;

        private final String v3;

        private final String v4;


        private MatrixKey(String v1, String v2, String v3, String v4) {
            this.v1 = v1;
            this.v2 = v2;
            this.v3 = v3;
            this.v4 = v4;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MatrixKey matrixKey = (MatrixKey) o;

            return v1.equals(matrixKey.v1) && v2.equals(matrixKey.v2) && v3.equals(matrixKey.v3) && v4.equals(matrixKey.v4);
        }

        @Override
        public int hashCode() {
            int result = v1.hashCode();
            result = 31 * result + v2.hashCode();
            result = 31 * result + v3.hashCode();
            result = 31 * result + v4.hashCode();
            return result;
        }

        /**
         * Returns a new array on each call, in constructor order, so changing it does not change
         * the key.
         */
        public String[] getMatrixArray(){
            return new String[]{v1, v2, v3, v4};
        }
    }
}
