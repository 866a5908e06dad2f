/*
 * Stand-in for the PDF engine's decoder settings (org.jpedal.parser.DecoderOptions): here only whether the
 * JVM runs on Windows, which decides how the code encodes text it builds.
 */
package org.jpedal.parser;

public final class DecoderOptions {

    public static boolean isRunningOnWindows = System.getProperty("os.name", "").startsWith("Windows");

    private DecoderOptions() {
    }
}
