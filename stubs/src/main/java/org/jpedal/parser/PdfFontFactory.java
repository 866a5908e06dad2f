/*
 * Stand-in for the PDF engine's font maker (org.jpedal.parser.PdfFontFactory): reads font dictionaries of
 * the open document (through its object reader) for FontResolver; the source tells where the fonts come from.
 */
package org.jpedal.parser;

import org.jpedal.fonts.FontSource;
import org.jpedal.io.PdfObjectReader;

public class PdfFontFactory {

    final PdfObjectReader currentPdfFile;
    FontSource source;

    public PdfFontFactory(final PdfObjectReader currentPdfFile) {
        this.currentPdfFile = currentPdfFile;
    }

    public void setSource(final FontSource source) {
        this.source = source;
    }
}
