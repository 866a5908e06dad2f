/*
 * Converts strings to and from Base64 text. encode64 turns the string's UTF-8 bytes into Base64,
 * with a CRLF after every 76 output characters. decode64 reverses this after removing every
 * character outside the alphabet and '='. Bytes travel as ISO-8859-1 chars, so each char holds one
 * byte value from 0 to 255. main round-trips a sample XML header.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.nio.charset.StandardCharsets;

public class XCoding {
    private static final String base64chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode64(String original) {
        String out = "";
        String pad = "";
        // Reading the UTF-8 bytes back as ISO-8859-1 makes each char equal one byte, which the
        // 8-bit shifts below rely on.
        original = new String(original.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);

        // Pads the input to a multiple of three with NULs and adds one '=' per NUL; for example,
        // length 4 gives k=1, so two NULs and "==".
        int k = original.length() % 3;
        if (k > 0) {
            for (; k < 3; k++) {
                pad += "=";
                original += "\0";
            }
        }

        for (int i = 0; i < original.length(); i = i + 3) {
            // i/3*4 is the number of characters output so far, so a line break comes after each 76
            // characters (19 groups).
            if (i > 0 && (i / 3 * 4) % 76 == 0) {
                out += "\r\n";
            }
            int c = (original.charAt(i) << 16) + (original.charAt(i + 1) << 8) + original.charAt(i + 2);
            out += "" + base64chars.charAt(c >> 18 & 0x3f) + base64chars.charAt(c >> 12 & 0x3f) + base64chars.charAt(c >> 6 & 0x3f) + base64chars.charAt(c & 0x3f);
        }

        // Replaces the trailing characters produced only from NUL padding with the '=' marks.
        return out.substring(0, out.length() - pad.length()) + pad;
    }

    public static String decode64(String codedString) {
        codedString = codedString.replaceAll("[^" + base64chars + "=" + "]", "");
        // Each trailing '=' becomes an 'A' (value 0) so indexOf gives zero bits, and the same
        // count of decoded bytes is cut off at the end.
        String padding = codedString.charAt(codedString.length() - 1) == '=' ? (codedString.charAt(codedString.length() - 2) == '=' ? "AA" : "A") : "";

        String original = "";
        codedString = codedString.substring(0, codedString.length() - padding.length()) + padding;
        for (int i = 0; i < codedString.length(); i += 4) {
            // Packs four 6-bit values into 24 bits, which the next line splits into three bytes.
            int c = (base64chars.indexOf(codedString.charAt(i)) << 18) + (base64chars.indexOf(codedString.charAt(i + 1)) << 12) + (base64chars.indexOf(codedString.charAt(i + 2)) << 6) + base64chars.indexOf(codedString.charAt(i + 3));
            original += "" + (char) (c >>> 16 & 255) + (char) (c >>> 8 & 255) + (char) (c & 255);
        }

        return new String(original.substring(0, original.length() - padding.length()).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) {
        String enc = encode64("<xml version='1.0'>");
        System.out.println(decode64(enc));
    }

}
