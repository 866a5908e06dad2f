/*
 * Serves DataReader from a file opened read-only in the constructor. Every read and moveTo acts on
 * the RandomAccessFile pointer, so getPosition reports where the last call left it. The file stays
 * open until close.
 */
package com.fenrevia.image;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads image data from a file, high byte first. close() releases the file. */
public class DataFileBig extends DataReader {

    private final RandomAccessFile file;

    public DataFileBig(final File file) throws IOException {
        this(file, true);
    }

    DataFileBig(final File file, final boolean bigEndian) throws IOException {
        super(bigEndian);
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public int getU8() throws IOException {
        // RandomAccessFile.read gives -1 at end of file; that becomes an EOFException, the same
        // failure the array reader gives.
        final int b = file.read();
        if (b < 0) {
            throw new EOFException("Read past the end of the file");
        }
        return b;
    }

    @Override
    public void read(final byte[] buffer) throws IOException {
        // readFully fills the whole buffer or throws EOFException when the file ends first.
        file.readFully(buffer);
    }

    @Override
    public void moveTo(final int position) throws IOException {
        // seek may go past the end without error, which DataReader allows; a negative position
        // makes it throw IOException.
        file.seek(position);
    }

    @Override
    public int getPosition() throws IOException {
        return (int) file.getFilePointer();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
