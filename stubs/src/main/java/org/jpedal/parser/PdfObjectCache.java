/*
 * Stand-in for the PDF engine's per-content resource cache (org.jpedal.parser.PdfObjectCache): font resources
 * not yet resolved, by resource name, each as the bytes of its value ("num gen R" or a direct dictionary).
 */
package org.jpedal.parser;

import java.util.HashMap;
import java.util.Map;

public class PdfObjectCache {

    public final Map<String, byte[]> unresolvedFonts = new HashMap<>();
}
