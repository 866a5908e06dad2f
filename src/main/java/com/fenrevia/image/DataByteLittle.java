/*
 * Reuses the array reader with the flag false, so numbers come low byte first.
 */
package com.fenrevia.image;

/** Reads image data held in a byte array, low byte first. */
public class DataByteLittle extends DataByteBig {

    public DataByteLittle(final byte[] data) {
        super(data, false);
    }
}
