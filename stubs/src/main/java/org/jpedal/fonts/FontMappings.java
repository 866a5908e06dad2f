/*
 * Stand-in for the PDF engine's font substitution set-up (org.jpedal.fonts.FontMappings). Fonts that a PDF
 * does not embed are replaced by PDFBox's own font mapper (standard 14 metrics and installed system fonts),
 * which needs no set-up, so setFontReplacements has nothing to do.
 */
package org.jpedal.fonts;

public final class FontMappings {

    private FontMappings() {
    }

    public static void setFontReplacements() {
    }
}
