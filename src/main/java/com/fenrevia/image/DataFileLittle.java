/*
 * Opens the file through the package-private constructor with the flag false, so numbers are
 * assembled low byte first.
 */
package com.fenrevia.image;

import java.io.File;
import java.io.IOException;

/** Reads image data from a file, low byte first. close() releases the file. */
public class DataFileLittle extends DataFileBig {

    public DataFileLittle(final File file) throws IOException {
        super(file, false);
    }
}
