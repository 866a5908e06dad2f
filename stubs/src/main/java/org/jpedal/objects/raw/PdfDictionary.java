/*
 * Stand-in for the PDF engine's dictionary key table (org.jpedal.objects.raw.PdfDictionary). The code names
 * PDF keys and name values by ints; this maps a PDF name to its int: the name is cut into 4-character chunks
 * from the right, each chunk read as base-256 digits of (char - 48), and the chunks added (low 32 bits kept).
 * A few names have fixed ints instead (Sound, JavaScript, and the XFA parts template, datasets, config).
 */
package org.jpedal.objects.raw;

public final class PdfDictionary {

    private PdfDictionary() {
    }

    /** the int the code uses for the PDF name (without the leading slash) */
    public static int getIntKey(final String name) {
        if ("Sound".equals(name)) {
            return 1061502534;
        } else if ("JavaScript".equals(name)) {
            return -2006286978;
        } else if ("template".equals(name)) {
            return 1013350773;
        } else if ("datasets".equals(name)) {
            return 1130793076;
        } else if ("config".equals(name)) {
            return 1043741046;
        }
        int total = 0;
        int end = name.length();
        while (end > 0) {
            final int start = Math.max(0, end - 4);
            int chunk = 0;
            for (int i = start; i < end; i++) {
                chunk = chunk * 256 + (name.charAt(i) - 48);
            }
            total += chunk;
            end = start;
        }
        return total;
    }

    /** names the code turns back from ints: the action triggers of fields and pages */
    private static final String[] KNOWN_NAMES = {"A", "K", "C2", "V", "F", "Fo", "D", "U", "E", "X", "Bl", "O", "C", "PO", "PC", "PV", "PI"};

    /** "PdfDictionary." and the name of a known key, or null */
    public static String showAsConstant(final int key) {
        for (final String name : KNOWN_NAMES) {
            if (getIntKey(name) == key) {
                return "PdfDictionary." + name;
            }
        }
        return null;
    }
}
