package org.jpedal.render.output;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * This class is updated each time we process a new shape, storing all attribute data
 * in one place, and returning a unique number to group similar groups.
 * <p>
 * This of course assumes that many PDF graphics commands will result in the same
 * commands with an SVG file, and that such SVG commands can be grouped by class
 * styling. Indeed, assumptions can be wrong, but in almost all cases this will
 * both reduce the file size significantly and allow these documents to be
 * re-skinned without the need to process the XML content.
 */
public class SVGShapeStyleStore {

    /**
     * Each counter starts at -1 and hands the next integer to each new distinct value in its map.
     * Within one map, equal indexes therefore mean equal strings.
     */
    private int fillColorKey = -1;
    private int fillOpacityKey = -1;
    private int strokeDashArrayKey = -1;
    private int strokeWidthKey = -1;
    private int strokeMiterLimitKey = -1;
    private int strokeLineCapKey = -1;
    private int strokeLineJoinKey = -1;
    private int strokeColorKey = -1;
    private int strokeOpacityKey = -1;

    /**
     * Counts combinations across all pages and grows only when a new combination is stored.
     */
    private int stylesID = 1;

    /**
     * HashMap accepts a null key, so an absent attribute is indexed like any other value.
     */
    private final HashMap<String, Integer> fillColorMap = new HashMap<>();
    private final HashMap<String, Integer> fillOpacityMap = new HashMap<>();
    private final HashMap<String, Integer> strokeDashArrayMap = new HashMap<>();
    private final HashMap<String, Integer> strokeWidthMap = new HashMap<>();
    private final HashMap<String, Integer> strokeMiterLimitMap = new HashMap<>();
    private final HashMap<String, Integer> strokeLineCapMap = new HashMap<>();
    private final HashMap<String, Integer> strokeLineJoinMap = new HashMap<>();
    private final HashMap<String, Integer> strokeColorMap = new HashMap<>();
    private final HashMap<String, Integer> strokeOpacityMap = new HashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so getSvgCssStyles emits classes in the order they were
     * first created.
     */
    private final HashMap<StylesKey, Style> stylesMap = new LinkedHashMap<>();

    /**
     * A collection of int references to each indexed HashMap of
     * attribute values that we need.
     */
    private final class StylesKey {
        private final int fillColorKey;
        private final int fillOpacityKey;
        private final int strokeDashArrayKey;
        private final int strokeWidthKey;
        private final int strokeMiterLimitKey;
        private final int strokeLineCapKey;
        private final int strokeLineJoinKey;
        private final int strokeColorKey;
        private final int strokeOpacityKey;

        /**
         * Parameter order differs from the field order. Callers pass positionally: fillColor,
         * fillOpacity, strokeColor, dash array, line cap, line join, miter limit, stroke opacity,
         * stroke width.
         */
        private StylesKey(int fillColorKey, int fillOpacityKey, int strokeColorKey, int strokeDashArrayKey, int strokeLineCapKey, int strokeLineJoinKey, int strokeMiterLimitKey, int strokeOpacityKey, int strokeWidthKey) {
            this.fillColorKey = fillColorKey;
            this.fillOpacityKey = fillOpacityKey;
            this.strokeColorKey = strokeColorKey;
            this.strokeDashArrayKey = strokeDashArrayKey;
            this.strokeLineCapKey = strokeLineCapKey;
            this.strokeLineJoinKey = strokeLineJoinKey;
            this.strokeMiterLimitKey = strokeMiterLimitKey;
            this.strokeOpacityKey = strokeOpacityKey;
            this.strokeWidthKey = strokeWidthKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StylesKey stylesKey = (StylesKey) o;

            // Compared field by field, so equal index numbers drawn from different maps never make
            // two keys equal.
            return fillColorKey == stylesKey.fillColorKey &&
                    fillOpacityKey == stylesKey.fillOpacityKey &&
                    strokeColorKey == stylesKey.strokeColorKey &&
                    strokeDashArrayKey == stylesKey.strokeDashArrayKey &&
                    strokeLineCapKey == stylesKey.strokeLineCapKey &&
                    strokeLineJoinKey == stylesKey.strokeLineJoinKey &&
                    strokeMiterLimitKey == stylesKey.strokeMiterLimitKey &&
                    strokeOpacityKey == stylesKey.strokeOpacityKey &&
                    strokeWidthKey == stylesKey.strokeWidthKey;

        }

        @Override
        public int hashCode() {
            // Uses the same nine fields as equals, keeping hashCode consistent with it.
            int result = fillColorKey;
            result = 31 * result + fillOpacityKey;
            result = 31 * result + strokeDashArrayKey;
            result = 31 * result + strokeWidthKey;
            result = 31 * result + strokeMiterLimitKey;
            result = 31 * result + strokeLineCapKey;
            result = 31 * result + strokeLineJoinKey;
            result = 31 * result + strokeColorKey;
            result = 31 * result + strokeOpacityKey;
            return result;
        }
    }

    /**
     * Holds the original strings of one distinct attribute combination together with its class
     * name; stored once per combination.
     */
    public class Style {
        private final String fillColor;
        private final String fillOpacity;
        private final String strokeDashArray;
        private final String strokeWidth;
        private final String strokeMiterLimit;
        private final String strokeLineCap;
        private final String strokeLineJoin;
        private final String strokeColor;
        private final String strokeOpacity;
        private final String styleClass;

        /**
         * A collection of strings describing a single set of attribute values,
         * that will need defining as a style class linked to this store.
         */
        public Style(String fillColor, String fillOpacity, String strokeColor, String strokeDashArray, String strokeLineCap, String strokeLineJoin, String strokeMiterLimit, String strokeOpacity, String strokeWidth, String styleClass) {
            this.fillColor = fillColor;
            this.fillOpacity = fillOpacity;
            this.strokeColor = strokeColor;
            this.strokeDashArray = strokeDashArray;
            this.strokeLineCap = strokeLineCap;
            this.strokeLineJoin = strokeLineJoin;
            this.strokeMiterLimit = strokeMiterLimit;
            this.strokeOpacity = strokeOpacity;
            this.strokeWidth = strokeWidth;
            this.styleClass = styleClass;
        }

        public String getFillColor() {
            return fillColor;
        }

        public String getFillOpacity() {
            return fillOpacity;
        }

        public String getStrokeColor() {
            return strokeColor;
        }

        public String getStrokeDashArray() {
            return strokeDashArray;
        }

        public String getStrokeLineCap() {
            return strokeLineCap;
        }

        public String getStrokeLineJoin() {
            return strokeLineJoin;
        }

        public String getStrokeMiterLimit() {
            return strokeMiterLimit;
        }

        public String getStrokeOpacity() {
            return strokeOpacity;
        }

        public String getStrokeWidth() {
            return strokeWidth;
        }

        public String getStyleClass() {
            return styleClass;
        }
    }

    /**
     * Store the collection of attribute values so they can
     * be referenced at any later point.
     *
     * @param fillColor The RGB value of the fill color in '#012345' format, or 'none'.
     * @param fillOpacity The opacity of the fill area (e.g.: 0.35), or null if none.
     * @param strokeColor The RGB value of the stroke color in '#012345' format, or null if none.
     * @param strokeDashArray The comma-separated list of stroke dashes (for the current stroke width), or null if none.
     * @param strokeLineCap The line cap type (e.g.: 'round' etc), or null if none.
     * @param strokeLineJoin The line join type (e.g.: 'round' etc), or null if none.
     * @param strokeMiterLimit The miter limit of the stroke (e.g.: 4.1), or null if none.
     * @param strokeOpacity The opacity of the stroke area (e.g.: 0.5), or null if none.
     * @param strokeWidth The stroke width, or null if none.
     * @param outputPageNumber The page number, appended to the style class name.
     * @return The style class name to be applied to any element that
     *         wishes to use these attributes.
     */
    public String getStyleClass(String fillColor, String fillOpacity, String strokeColor, String strokeDashArray, String strokeLineCap, String strokeLineJoin, String strokeMiterLimit, String strokeOpacity, String strokeWidth, final int outputPageNumber) {

        // Each lookup falls back to a new index, so the nine lookups never fail, even for null
        // values.
        Integer currentFillColorKey = fillColorMap.get(fillColor);
        if (currentFillColorKey == null) {
            currentFillColorKey = fillColorKey;
            fillColorMap.put(fillColor, fillColorKey++);
        }

        Integer currentFillOpacityKey = fillOpacityMap.get(fillOpacity);
        if (currentFillOpacityKey == null) {
            currentFillOpacityKey = fillOpacityKey;
            fillOpacityMap.put(fillOpacity, fillOpacityKey++);
        }

        Integer currentStrokeColorKey = strokeColorMap.get(strokeColor);
        if (currentStrokeColorKey == null) {
            currentStrokeColorKey = strokeColorKey;
            strokeColorMap.put(strokeColor, strokeColorKey++);
        }

        Integer currentStrokeDashArrayKey = strokeDashArrayMap.get(strokeDashArray);
        if (currentStrokeDashArrayKey == null) {
            currentStrokeDashArrayKey = strokeDashArrayKey;
            strokeDashArrayMap.put(strokeDashArray, strokeDashArrayKey++);
        }

        Integer currentStrokeLineCapKey = strokeLineCapMap.get(strokeLineCap);
        if (currentStrokeLineCapKey == null) {
            currentStrokeLineCapKey = strokeLineCapKey;
            strokeLineCapMap.put(strokeLineCap, strokeLineCapKey++);
        }

        Integer currentStrokeLineJoinKey = strokeLineJoinMap.get(strokeLineJoin);
        if (currentStrokeLineJoinKey == null) {
            currentStrokeLineJoinKey = strokeLineJoinKey;
            strokeLineJoinMap.put(strokeLineJoin, strokeLineJoinKey++);
        }

        Integer currentStrokeMiterLimitKey = strokeMiterLimitMap.get(strokeMiterLimit);
        if (currentStrokeMiterLimitKey == null) {
            currentStrokeMiterLimitKey = strokeMiterLimitKey;
            strokeMiterLimitMap.put(strokeMiterLimit, strokeMiterLimitKey++);
        }

        Integer currentStrokeOpacityKey = strokeOpacityMap.get(strokeOpacity);
        if (currentStrokeOpacityKey == null) {
            currentStrokeOpacityKey = strokeOpacityKey;
            strokeOpacityMap.put(strokeOpacity, strokeOpacityKey++);
        }

        Integer currentStrokeWidthKey = strokeWidthMap.get(strokeWidth);
        if (currentStrokeWidthKey == null) {
            currentStrokeWidthKey = strokeWidthKey;
            strokeWidthMap.put(strokeWidth, strokeWidthKey++);
        }


        // Two calls get the same key exactly when all nine strings are equal, null matching null.
        final StylesKey stylesKey = new StylesKey(currentFillColorKey, currentFillOpacityKey, currentStrokeColorKey, currentStrokeDashArrayKey, currentStrokeLineCapKey, currentStrokeLineJoinKey, currentStrokeMiterLimitKey, currentStrokeOpacityKey, currentStrokeWidthKey);

        Style style = stylesMap.get(stylesKey);
        if (style == null) {
            // The name is "g", the running id, '_' and the page where the combination was first
            // met, e.g. the third new combination, first met on page 2, is "g3_2". The page is not
            // part of the key, so later pages reuse that name.
            style = new Style(fillColor, fillOpacity, strokeColor, strokeDashArray, strokeLineCap, strokeLineJoin, strokeMiterLimit, strokeOpacity, strokeWidth, "g" + stylesID + '_' + outputPageNumber);
            stylesMap.put(stylesKey, style);
            stylesID++;
        }

        return style.getStyleClass();
    }

    /**
     * Get the SVG CSS style classes for all styles stored so far.
     *
     * @param svgShapeStyleStore the methods to access the attribute values.
     * @return a StringBuilder, containing all CSS style classes for the current document.
     */
    public static StringBuilder getSvgCssStyles(SVGShapeStyleStore svgShapeStyleStore) {
        final StringBuilder sb = new StringBuilder();

        for (final Style style : svgShapeStyleStore.stylesMap.values()) {
            final String fillColor = style.getFillColor();
            final String fillOpacity = style.getFillOpacity();
            final String strokeColor = style.getStrokeColor();
            final String strokeDashArray = style.getStrokeDashArray();
            final String strokeLineCap = style.getStrokeLineCap();
            final String strokeLineJoin = style.getStrokeLineJoin();
            final String strokeMiterLimit = style.getStrokeMiterLimit();
            final String strokeOpacity = style.getStrokeOpacity();
            final String strokeWidth = style.getStrokeWidth();
            final String styleName = style.getStyleClass();

            // Black fill with no opacity and no stroke produces no rule, leaving elements of that
            // class on SVG's default black fill.
            if (fillColor.equals("#000000") && fillOpacity == null && strokeColor == null) {//fill color is default

            } else {
                sb.append("\n.").append(styleName).append('{');
                // A fill of "none" is written out like any other colour.
                if (!fillColor.equals("#000000")) {//fill color is not default
                    sb.append("\nfill: ").append(fillColor).append(';');
                }

                if (fillOpacity != null && !fillOpacity.equals("1")) {//fill opacity is not default
                    sb.append("\nfill-opacity: ").append(fillOpacity).append(';');
                }

                // Once strokeColor is non-null, strokeMiterLimit and strokeOpacity must be
                // non-null too, or the equals calls below throw. SVGShape sets all stroke values
                // in the same branch.
                if (strokeColor != null) {
                    sb.append("\nstroke: ").append(strokeColor).append(';');
                    sb.append("\nstroke-width: ").append(strokeWidth).append(';');
                    sb.append("\nstroke-linecap: ").append(strokeLineCap).append(';');

                    sb.append("\nstroke-linejoin: ").append(strokeLineJoin).append(';');

                    // Compares against the trimmed form, so an untrimmed "10.0" would still be
                    // written.
                    if (!strokeMiterLimit.equals("10")) {//line miter limit is not default
                        sb.append("\nstroke-miterlimit: ").append(strokeMiterLimit).append(';');
                    }

                    if (!strokeOpacity.equals("1")) {//stroke opacity is not default
                        sb.append("\nstroke-opacity: ").append(strokeOpacity).append(';');
                    }

                    if (strokeDashArray != null) {//a dash array is defined
                        sb.append("\nstroke-dasharray: ").append(strokeDashArray).append(';');
                    }
                }

                sb.append("\n}");
            }
        }

        return sb;
    }

}
