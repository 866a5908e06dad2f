/*
 * Stand-in for the PDF engine's per-document object store (org.jpedal.io.ObjectStore): one per open
 * document; it also reads whole files for the code that embeds them.
 */
package org.jpedal.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ObjectStore {

    public static byte[] readFromFile(final String path, final Object unused) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /** releases what the store keeps; this stand-in keeps nothing (no temporary files), so there is nothing to release */
    public void flush() {
    }
}
