/*
 * Adds two more id tables to the text style ids, numbered the same way. getFontYScaleKey numbers
 * each distinct scale string, and getFontMatrixKey each distinct four-value matrix, both from 1 in
 * first-use order. The two tables are independent of each other and of the style ids, so the same
 * number can occur in all three.
 */
package org.jpedal.render.output.html.style;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jpedal.render.output.TextStyleStore;

/**
 * The text styles of an HTML page, plus the horizontal scales and the transform matrices that text
 * spans use as extra classes; each distinct value gets an id from 1 upwards.
 */
public class HTMLTextStyleStore extends TextStyleStore {

    private final Map<String, Integer> fontYScaleMap = new LinkedHashMap<>();
    private final Map<MatrixKey, Integer> fontMatrixMap = new LinkedHashMap<>();

    /**
     * @param yScale horizontal to vertical scale of the glyphs, as written into the CSS
     */
    public int getFontYScaleKey(final String yScale) {
        // Keys are the CSS strings themselves, so scales written differently, such as "1.5" and
        // "1.50", get separate ids.
        return fontYScaleMap.computeIfAbsent(yScale, k -> fontYScaleMap.size() + 1);
    }

    public Map<String, Integer> getFontYScaleMap() {
        return Collections.unmodifiableMap(fontYScaleMap);
    }

    /**
     * @return the id of the 2x2 matrix (a b c d, as written into the CSS)
     */
    public int getFontMatrixKey(final String a, final String b, final String c, final String d) {
        return fontMatrixMap.computeIfAbsent(new MatrixKey(a, b, c, d), k -> fontMatrixMap.size() + 1);
    }

    public Map<MatrixKey, Integer> getFontMatrixMap() {
        return Collections.unmodifiableMap(fontMatrixMap);
    }

    /**
     * Wraps the four strings, so two matrices with equal strings in the same order count as one
     * key.
     */
    public static final class MatrixKey {
        private final String[] values;

        private MatrixKey(final String a, final String b, final String c, final String d) {
            // The array is private and only returned as a copy, so a key cannot change after it is
            // stored in the map.
            values = new String[]{a, b, c, d};
        }

        /**
         * @return a copy of the four values a b c d
         */
        public String[] getMatrixArray() {
            return values.clone();
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof MatrixKey && Arrays.equals(values, ((MatrixKey) o).values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }
    }
}
