/*
 * Stand-in for the PDF engine's log writer (org.jpedal.utils.LogWriter): only the members that the
 * converter calls. Messages go to standard error, so a refusal or failure is always seen.
 */
package org.jpedal.utils;

public final class LogWriter {

    private LogWriter() {
    }

    public static void writeLog(final String message) {
        System.err.println(message);
    }

    public static void writeLog(final Throwable e) {
        e.printStackTrace(System.err);
    }

    /** true: messages are always written */
    public static boolean isOutput() {
        return true;
    }
}
