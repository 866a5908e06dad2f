/*
 * Assigns short CSS class names to SVG shape styles and later writes those classes out as a
 * stylesheet. getStyleClass turns each of the nine style property strings into a small int through
 * its own per-property map and counter. It combines the nine ints into a StylesKey and looks that
 * key up in stylesMap, creating a Style with a new class name the first time a combination
 * appears. getSvgCssStyles then walks the same stylesMap to emit one CSS rule per stored Style.
 * Calls to getStyleClass must therefore come before the stylesheet is built for it to include
 * their classes.
 */
package org.jpedal.render.output;

import java.util.Collection;
import java.util.HashMap;

public class SVGShapeStyleStore {

    /**
     * Next ID to hand out for each property; all start at -1, so the first distinct value of a
     * property gets -1, the second 0, and so on, each ID unique within its own property only.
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
     * Counter for the number part of generated class names, starting at 1 and increased once per
     * new property combination.
     */
    private int stylesID = 1;


    /**
     * Each map interns one property's raw string to its ID; HashMap accepts a null key, so a null
     * value also receives its own ID.
     */
    private final HashMap<String, Integer> fillColorMap = new HashMap<String, Integer>();
    private final HashMap<String, Integer> fillOpacityMap = new HashMap<String, Integer>();
    private final HashMap<String, Integer> strokeDashArrayMap = new HashMap<String, Integer>();
    private final HashMap<String, Integer> strokeWidthMap = new HashMap<String, Integer>();
    private final HashMap<String, Integer> strokeMiterLimitMap = new HashMap<String, Integer>();
    private final HashMap<String, Integer> strokeLineCapMap = new HashMap<String, Integer>();
    private final HashMap<String, Integer> strokeLineJoinMap = new HashMap<String, Integer>();
    private final HashMap<String, Integer> strokeColorMap = new HashMap<String, Integer>();
    private final HashMap<String, Integer> strokeOpacityMap = new HashMap<String, Integer>();

    /**
     * One Style per distinct combination of the nine property IDs, so identical combinations share
     * one class name.
     */
    private final HashMap<StylesKey, Style> stylesMap = new HashMap<StylesKey, Style>();

    /**
     * Returns the class name for this property combination, creating and storing a new Style if
     * the combination has not been seen; type goes into the name but not into the key, so a
     * repeated combination returns the name built with the type of its first call.
     */
    public String getStyleClass(String fillColor,
                                String fillOpacity,
                                String strokeColor,
                                String strokeDashArray,
                                String strokeLineCap,
                                String strokeLineJoin,
                                String strokeMiterLimit,
                                String strokeOpacity,
                                String strokeWidth,
                                int type){


        Integer fillColorID = fillColorMap.get(fillColor);
        // A value seen for the first time takes the current counter as its ID, and the counter
        // moves on so the next new value gets a different one.
        if(fillColorID == null){
            fillColorID = Integer.valueOf(fillColorKey);
            fillColorMap.put(fillColor, fillColorKey);
            ++fillColorKey;
        }

        Integer fillOpacityID = fillOpacityMap.get(fillOpacity);
        if(fillOpacityID == null){
            fillOpacityID = Integer.valueOf(fillOpacityKey);
            fillOpacityMap.put(fillOpacity, fillOpacityKey);
            ++fillOpacityKey;
        }

        Integer strokeColorID = strokeColorMap.get(strokeColor);
        if(strokeColorID == null){
            strokeColorID = Integer.valueOf(strokeColorKey);
            strokeColorMap.put(strokeColor, strokeColorKey);
            ++strokeColorKey;
        }

        Integer strokeDashArrayID = strokeDashArrayMap.get(strokeDashArray);
        if(strokeDashArrayID == null){
            strokeDashArrayID = Integer.valueOf(strokeDashArrayKey);
            strokeDashArrayMap.put(strokeDashArray, strokeDashArrayKey);
            ++strokeDashArrayKey;
        }

        Integer strokeLineCapID = strokeLineCapMap.get(strokeLineCap);
        if(strokeLineCapID == null){
            strokeLineCapID = Integer.valueOf(strokeLineCapKey);
            strokeLineCapMap.put(strokeLineCap, strokeLineCapKey);
            ++strokeLineCapKey;
        }

        Integer strokeLineJoinID = strokeLineJoinMap.get(strokeLineJoin);
        if(strokeLineJoinID == null){
            strokeLineJoinID = Integer.valueOf(strokeLineJoinKey);
            strokeLineJoinMap.put(strokeLineJoin, strokeLineJoinKey);
            ++strokeLineJoinKey;
        }

        Integer strokeMiterLimitID = strokeMiterLimitMap.get(strokeMiterLimit);
        if(strokeMiterLimitID == null){
            strokeMiterLimitID = Integer.valueOf(strokeMiterLimitKey);
            strokeMiterLimitMap.put(strokeMiterLimit, strokeMiterLimitKey);
            ++strokeMiterLimitKey;
        }

        Integer strokeOpacityID = strokeOpacityMap.get(strokeOpacity);
        if(strokeOpacityID == null){
            strokeOpacityID = Integer.valueOf(strokeOpacityKey);
            strokeOpacityMap.put(strokeOpacity, strokeOpacityKey);
            ++strokeOpacityKey;
        }

        Integer strokeWidthID = strokeWidthMap.get(strokeWidth);
        if(strokeWidthID == null){
            // Autoboxing here has the same effect as the Integer.valueOf calls used for the other
            // properties.
            strokeWidthID = strokeWidthKey;
            strokeWidthMap.put(strokeWidth, strokeWidthKey);
            ++strokeWidthKey;
        }

        // Equal keys mean every one of the nine properties matched an earlier call, since each ID
        // stands for exactly one string of its property.
        StylesKey key = new StylesKey(fillColorID,
                fillOpacityID,
                strokeColorID,
                strokeDashArrayID,
                strokeLineCapID,
                strokeLineJoinID,
                strokeMiterLimitID,
                strokeOpacityID,
                strokeWidthID);

        Style style = stylesMap.get(key);
        // For example, the first new combination with type 3 gets class "g1_3", and the next new
        // one with type 0 gets "g2_0"; the char 'g' joined to a String yields string
        // concatenation, not a numeric sum.
        if(style == null){
            style = new Style(fillColor,
                    fillOpacity,
                    strokeColor,
                    strokeDashArray,
                    strokeLineCap,
                    strokeLineJoin,
                    strokeMiterLimit,
                    strokeOpacity,
                    strokeWidth,
                    'g' + String.valueOf(stylesID)+ '_' + type);

            stylesMap.put(key,style);
            ++stylesID;
        }

        return style.getStyleClass();
    }

    /**
     * Builds the CSS text from every Style in the given store; rule order follows HashMap
     * iteration, not creation order.
     */
    public static StringBuilder getSvgCssStyles(SVGShapeStyleStore styleStore) {

        StringBuilder builder = new StringBuilder();

        Collection<Style> styles = styleStore.stylesMap.values();
        for(Style style: styles){

            String fillColor = style.getFillColor();
            String fillOpacity = style.getFillOpacity();
            String strokeColor = style.getStrokeColor();
            String strokeDashArray = style.getStrokeDashArray();
            String strokeLineCap = style.getStrokeLineCap();
            String strokeLineJoin = style.getStrokeLineJoin();
            String strokeMiterLimit = style.getStrokeMiterLimit();
            String strokeOpacity = style.getStrokeOpacity();
            String strokeWidth = style.getStrokeWidth();
            String styleClass = style.getStyleClass();

            // A style with black fill, no fill opacity and no stroke is skipped entirely;
            // fillColor must be non-null here or equals throws.
            if(fillColor.equals("#000000") && fillOpacity == null && strokeColor == null) {
                continue;
            }

            // Each rule starts on a new line, e.g. fill "#ff0000", opacity "0.5" and no stroke
            // give "\n.g2_1{\nfill: #ff0000;\nfill-opacity: 0.5;\n}".
            builder.append("\n.");
            builder.append(styleClass);
            builder.append('{');

            // Black fill is left out of the rule, and so is a fill opacity of "1".
            if(!fillColor.equals("#000000")) {
                builder.append("\nfill: ");
                builder.append(fillColor);
                builder.append(';');
            }
            if(fillOpacity!= null && !fillOpacity.equals("1")) {
                builder.append("\nfill-opacity: ");
                builder.append(fillOpacity);
                builder.append(';');
            }
            // Stroke width, cap and join are written only when a stroke color is set; within this
            // branch strokeMiterLimit and strokeOpacity must be non-null for the equals checks.
            if(strokeColor != null){
                builder.append("\nstroke: ");
                builder.append(strokeColor);
                builder.append(';');

                builder.append("\nstroke-width: ");
                builder.append(strokeWidth);
                builder.append(';');

                builder.append("\nstroke-linecap: ");
                builder.append(strokeLineCap);
                builder.append(';');

                builder.append("\nstroke-linejoin: ");
                builder.append(strokeLineJoin);
                builder.append(';');

                // A miter limit of "10" and a stroke opacity of "1" are left out of the rule.
                if(!strokeMiterLimit.equals("10")) {
                    builder.append("\nstroke-miterlimit: ");
                    builder.append(strokeMiterLimit);
                    builder.append(';');
                }
                if(!strokeOpacity.equals("1")) {
                    builder.append("\nstroke-opacity: ");
                    builder.append(strokeOpacity);
                    builder.append(';');
                }
                // The dash array is optional even when there is a stroke; null omits the
                // declaration.
                if(strokeDashArray != null){
                    builder.append("\nstroke-dasharray: ");
                    builder.append(strokeDashArray);
                    builder.append(';');
                }
            }


            builder.append("\n}");
        }

        return builder;
    }

    /**
     * Immutable holder of one combination's raw property strings and its generated class name,
     * read back by getSvgCssStyles.
     */
    public class Style{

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

        public Style(String fillColor,
                     String fillOpacity,
                     String strokeColor,
                     String strokeDashArray,
                     String strokeLineCap,
                     String strokeLineJoin,
                     String strokeMiterLimit,
                     String strokeOpacity,
                     String strokeWidth,
                     String styleClass){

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
     * Map key made of the nine per-property IDs, so two keys are equal exactly when all nine IDs
     * match.
     */
    private final class StylesKey{

        private final int fillColorKey;
        private final int fillOpacityKey;
        private final int strokeDashArrayKey;
        private final int strokeWidthKey;
        private final int strokeMiterLimitKey;
        private final int strokeLineCapKey;
        private final int strokeLineJoinKey;
        private final int strokeColorKey;
        private final int strokeOpacityKey;

        private StylesKey(int fillColorKey,
                          int fillOpacityKey,
                          int strokeColorKey,
                          int strokeDashArrayKey,
                          int strokeLineCapKey,
                          int strokeLineJoinKey,
                          int strokeMiterLimitKey,
                          int strokeOpacityKey,
                          int strokeWidthKey) {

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

        /**
         * Compares every ID field; getClass equality rejects any other type.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final StylesKey that = (StylesKey) o;

            if (fillColorKey != that.fillColorKey) return false;
            if (fillOpacityKey != that.fillOpacityKey) return false;
            if (strokeColorKey != that.strokeColorKey) return false;
            if (strokeDashArrayKey != that.strokeDashArrayKey) return false;
            if (strokeLineCapKey != that.strokeLineCapKey) return false;
            if (strokeLineJoinKey != that.strokeLineJoinKey) return false;
            if (strokeMiterLimitKey != that.strokeMiterLimitKey) return false;
            if (strokeOpacityKey != that.strokeOpacityKey) return false;
            return strokeWidthKey == that.strokeWidthKey;
        }

        /**
         * Folds the nine IDs with multiplier 31 in a different order from equals, which still
         * keeps equal keys giving equal hashes since every field takes part.
         */
        @Override
        public int hashCode() {
            int result;
            int multiplier = 31;
            result = fillColorKey;
            result = multiplier * result + fillOpacityKey;
            result = multiplier * result + strokeDashArrayKey;
            result = multiplier * result + strokeWidthKey;
            result = multiplier * result + strokeMiterLimitKey;
            result = multiplier * result + strokeLineCapKey;
            result = multiplier * result + strokeLineJoinKey;
            result = multiplier * result + strokeColorKey;
            result = multiplier * result + strokeOpacityKey;
            return result;
        }
    }
}
