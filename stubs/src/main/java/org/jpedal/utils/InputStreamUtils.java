/*
 * Stand-in for the PDF engine's stream helper (org.jpedal.utils.InputStreamUtils).
 */
package org.jpedal.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class InputStreamUtils {

    private InputStreamUtils() {
    }

    /** the whole stream as UTF-8 text; the stream is closed. A null stream gives null. */
    public static String readInputStreamToString(final InputStream stream) {
        if (stream == null) {
            return null;
        }
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            LogWriter.writeLog(e);
            return null;
        }
    }
}
