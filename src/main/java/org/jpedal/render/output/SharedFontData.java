/*
 * Holds three maps of font data shared between output components: glyph mappings and mapped-value
 * sets, each keyed by a String, and width tables keyed by an Integer. Each getter returns the
 * field itself rather than a copy, so every caller reads and fills the same maps.
 */
package org.jpedal.render.output;

import java.util.HashMap;
import java.util.HashSet;

import org.jpedal.fonts.tt.conversion.GlyphMapping;

public class SharedFontData {

    private final HashMap<String, HashMap<String, GlyphMapping>> newFontCmaps = new HashMap<String, HashMap<String, GlyphMapping>>();

    private final HashMap<String, HashSet<String>> newFontMappedValues = new HashMap<String, HashSet<String>>();

    private final HashMap<Integer, HashMap<String, Integer>> widths = new HashMap<Integer, HashMap<String, Integer>>();

    public HashMap<Integer, HashMap<String, Integer>> getFontWidths() {
        return widths;
    }

    public HashMap<String, HashMap<String, GlyphMapping>> getNewFontCmaps() {
        return newFontCmaps;
    }

    public HashMap<String, HashSet<String>> getNewFontMappedValues() {
        return newFontMappedValues;
    }
}
