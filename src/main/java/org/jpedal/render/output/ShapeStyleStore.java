/*
 * Hands out shape style ids in first-use order: getStyleId returns the id an equal style already
 * holds or stores the style under the next number, and getStyles exposes the map read-only.
 */
package org.jpedal.render.output;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives every distinct shape style of a page an id, from 1 upwards in the order the styles are
 * first met; SVGShape turns each id into a CSS class.
 */
public class ShapeStyleStore {

    private final Map<ShapeStyle, Integer> styles = new LinkedHashMap<>();

    public int getStyleId(final ShapeStyle style) {
        return styles.computeIfAbsent(style, k -> styles.size() + 1);
    }

    public Map<ShapeStyle, Integer> getStyles() {
        return Collections.unmodifiableMap(styles);
    }
}
