/*
 * Serves DataReader from an in-memory array. getU8 and read take bytes at a cursor that moveTo
 * sets and each read advances, and the inherited number readers build on getU8 in the order the
 * constructor passes up. close frees nothing, so the array stays usable afterwards.
 */
package com.fenrevia.image;

import java.io.EOFException;
import java.io.IOException;

/** Reads image data held in a byte array, high byte first. */
public class DataByteBig extends DataReader {

    private final byte[] data;

    /**
     * Index of the next byte; starts at 0 and may lie past the end after moveTo, in which case
     * only the next read fails.
     */
    private int position;

    public DataByteBig(final byte[] data) {
        this(data, true);
    }

    DataByteBig(final byte[] data, final boolean bigEndian) {
        super(bigEndian);
        this.data = data;
    }

    @Override
    public int getU8() throws IOException {
        if (position < 0 || position >= data.length) {
            throw new EOFException("Read past the end of the data");
        }
        return data[position++] & 0xFF;
    }

    @Override
    public void read(final byte[] buffer) throws IOException {
        // Comparing against data.length - buffer.length means no sum can overflow. With 10 bytes,
        // position 8 and a 4-byte buffer, 8 > 6 throws, and a buffer longer than the data makes
        // the bound negative, so it always throws.
        if (position < 0 || position > data.length - buffer.length) {
            throw new EOFException("Read past the end of the data");
        }
        System.arraycopy(data, position, buffer, 0, buffer.length);
        position += buffer.length;
    }

    @Override
    public void moveTo(final int position) throws IOException {
        if (position < 0) {
            throw new IOException("Negative position " + position);
        }
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void close() {
        // nothing to release
    }
}
