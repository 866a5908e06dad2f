/*
 * Stand-in for the PDF engine's glyph mapping of a converted font (org.jpedal.fonts.tt.conversion.GlyphMapping):
 * only its type is used (SharedFontData keeps maps of them); the stand-in engine converts no fonts this way.
 */
package org.jpedal.fonts.tt.conversion;

public class GlyphMapping {
}
