/*
 * Holds a glyph's written text, its extracted text and its extra-space mark, all fixed at
 * construction.
 */
package org.jpedal.render.output;

/**
 * One glyph of a text block: the text written for it and the text extracted from the PDF for it,
 * which differ when a character cannot be written as it is (a tab or a no-break space becomes a
 * space, for example). hasAdditionalSpace marks a glyph that has a space inserted before it to
 * stand for a gap on the page.
 */
public class OutputGlyph {

    private final String glyph;
    private final String originalGlyph;
    private final boolean additionalSpace;

    /**
     * Package-private, so only code in this package creates glyphs; the values are stored as
     * given, with no null checks.
     */
    OutputGlyph(final String glyph, final String originalGlyph, final boolean additionalSpace) {
        this.glyph = glyph;
        this.originalGlyph = originalGlyph;
        this.additionalSpace = additionalSpace;
    }

    public String getGlyph() {
        return glyph;
    }

    public String getOriginalGlyph() {
        return originalGlyph;
    }

    public boolean hasAdditionalSpace() {
        return additionalSpace;
    }
}
