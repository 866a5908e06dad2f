/*
 * Subclasses supply byte access through getU8, read, moveTo, getPosition and close. This class
 * builds skip and the 2-, 4- and 8-byte unsigned readers on top of them, with the byte order fixed
 * once by the constructor flag.
 */
package com.fenrevia.image;

import java.io.IOException;

/**
 * Reads bytes and unsigned numbers from image data in the byte order of the reader. A read past
 * the end throws an EOFException; moveTo may point past the end, as a file seek may.
 */
public abstract class DataReader {

    /**
     * Fixed at construction; it picks the branch taken in getUnsigned.
     */
    private final boolean bigEndian;

    protected DataReader(final boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /** the next byte, 0 to 255 */
    public abstract int getU8() throws IOException;

    /** fills the whole buffer from the current position */
    public abstract void read(byte[] buffer) throws IOException;

    /** moves to an absolute position */
    public abstract void moveTo(int position) throws IOException;

    public abstract int getPosition() throws IOException;

    public abstract void close() throws IOException;

    public void skip(final int count) throws IOException {
        // A negative count moves back; a result below zero makes the subclass's moveTo or seek
        // throw.
        moveTo(getPosition() + count);
    }

    public int getU16() throws IOException {
        return (int) getUnsigned(2);
    }

    /** four bytes; values of 2^31 and more come back negative */
    public int getU32() throws IOException {
        return (int) getUnsigned(4);
    }

    /**
     * Eight bytes fill the whole long, so a leading byte (big-endian) or trailing byte
     * (little-endian) of 0x80 or more comes back negative.
     */
    public long getU64() throws IOException {
        return getUnsigned(8);
    }

    private long getUnsigned(final int count) throws IOException {
        long value = 0;
        for (int i = 0; i < count; i++) {
            final long b = getU8();
            // Big-endian shifts the running value up and puts the new byte at the bottom;
            // little-endian places byte i at bit 8*i. Bytes 0x12 0x34 read as 0x1234 (4660) high
            // byte first and as 0x3412 (13364) low byte first.
            value = bigEndian ? (value << 8) | b : value | (b << (8 * i));
        }
        return value;
    }
}
