/*
 * Stand-in for the PDF engine's parsed-file holder (org.jpedal.io.annotation.utils.AnnotInfo): the
 * loaded file (a PDFBox document, closed through mainBuffer) and its pages in document order.
 */
package org.jpedal.io.annotation.utils;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class AnnotInfo {

    public final PDDocument mainBuffer;

    /** Entry i is page i + 1 of the file. */
    public AnnotOREF[] pageOffsets;

    public AnnotInfo(final PDDocument mainBuffer, final AnnotOREF[] pageOffsets) {
        this.mainBuffer = mainBuffer;
        this.pageOffsets = pageOffsets;
    }
}
