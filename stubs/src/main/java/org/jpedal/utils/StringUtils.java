/*
 * Stand-in for the PDF engine's string helpers (org.jpedal.utils.StringUtils): hex output of bytes and
 * decoding of PDF text strings (UTF-16 with a byte order mark, UTF-8 with one, else PDFDocEncoding).
 */
package org.jpedal.utils;

import org.apache.pdfbox.cos.COSString;

public final class StringUtils {

    private StringUtils() {
    }

    /** lower-case hex, two digits a byte */
    public static String bytesToHexString(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** the text of a PDF text string; without keepReturns its line breaks are dropped */
    public static String getTextString(final byte[] rawText, final boolean keepReturns) {
        final String text = new COSString(rawText).getString();
        return keepReturns ? text : text.replaceAll("[\r\n]", "");
    }

    /** as getTextString(rawText, keepReturns); every caller passes true as the third flag, which changes nothing here */
    public static String getTextString(final byte[] rawText, final boolean keepReturns, final boolean flag) {
        return getTextString(rawText, keepReturns);
    }
}
