/*
 * Stand-in for the PDF engine's per-content resource cache (org.jpedal.parser.PdfObjectCache): fonts by name,
 * read (PdfFont) and not read yet: a resource's value as bytes ("num gen R" or a direct dictionary) for
 * FontResolver, or a font dictionary, which PdfStreamDecoder.resolveFont reads.
 */
package org.jpedal.parser;

import java.util.HashMap;
import java.util.Map;

public class PdfObjectCache {

    public final Map<String, Object> resolvedFonts = new HashMap<>(), unresolvedFonts = new HashMap<>();
}
