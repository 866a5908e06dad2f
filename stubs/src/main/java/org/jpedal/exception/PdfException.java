/*
 * Stand-in for the PDF engine's checked exception (org.jpedal.exception.PdfException).
 */
package org.jpedal.exception;

public class PdfException extends Exception {

    public PdfException(final String message) {
        super(message);
    }

    public PdfException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
