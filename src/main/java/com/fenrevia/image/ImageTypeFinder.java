/*
 * Checks a byte array against a fixed PNG signature through static methods only; the private
 * constructor means no instance is ever made.
 */
package com.fenrevia.image;

/** Tells image formats apart by their leading bytes. */
public final class ImageTypeFinder {

    /**
     * Both this table and the input are signed bytes, so the (byte) cast on 0x89 lets them be
     * compared directly.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private ImageTypeFinder() {
    }

    /** true when the data starts with the eight-byte PNG signature */
    public static boolean isPNG(final byte[] data) {
        // Null input, or fewer than eight bytes, cannot hold the signature and answers false
        // instead of throwing.
        if (data == null || data.length < PNG_SIGNATURE.length) {
            return false;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (data[i] != PNG_SIGNATURE[i]) {
                return false;
            }
        }
        return true;
    }
}
