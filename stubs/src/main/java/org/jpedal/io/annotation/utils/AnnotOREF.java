/*
 * Stand-in for the PDF engine's object reference of a page (org.jpedal.io.annotation.utils.AnnotOREF):
 * one page of a loaded file, held as its PDFBox page.
 */
package org.jpedal.io.annotation.utils;

import org.apache.pdfbox.pdmodel.PDPage;

public final class AnnotOREF {

    public final PDPage page;

    public AnnotOREF(final PDPage page) {
        this.page = page;
    }
}
