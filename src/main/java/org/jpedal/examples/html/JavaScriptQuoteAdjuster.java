/*
 * Walks the script once, character by character. String literals go to copyString, comments are
 * copied whole, and everything else passes through append, which writes the HTML entities. Because
 * comments and strings are copied as units, a quote character inside a comment is never taken as
 * the start of a string.
 */
package org.jpedal.examples.html;

/**
 * Makes a script fit inside a double-quoted HTML attribute (an onclick handler): its double-quoted string
 * literals become single-quoted ones, and the characters HTML would read (", &amp;, &lt;) are written as
 * entities, which the browser turns back before it runs the script. A script whose string or comment does
 * not end is refused.
 */
class JavaScriptQuoteAdjuster {

    String process(final String script) {
        final StringBuilder out = new StringBuilder(script.length() + 16);
        int i = 0;
        while (i < script.length()) {
            final char c = script.charAt(i);
            // Single-quoted and template literals keep their quote; only double-quoted ones change
            // theirs.
            if (c == '"' || c == '\'' || c == '`') {
                i = copyString(script, i, out);
            } else if (c == '/' && i + 1 < script.length() && script.charAt(i + 1) == '/') {
                // A line comment is copied up to its line break but not including it; the next
                // pass copies the break as an ordinary character.
                final int end = script.indexOf('\n', i);
                append(out, script.substring(i, end == -1 ? script.length() : end));
                i = end == -1 ? script.length() : end;
            } else if (c == '/' && i + 1 < script.length() && script.charAt(i + 1) == '*') {
                final int end = script.indexOf("*/", i + 2);
                if (end == -1) {
                    throw new IllegalArgumentException("Comment without end at " + i);
                }
                append(out, script.substring(i, end + 2));
                i = end + 2;
            } else {
                append(out, String.valueOf(c));
                i++;
            }
        }
        return out.toString();
    }

    /** copies the string literal starting at start as a single-quoted one; returns the index after it */
    private static int copyString(final String script, final int start, final StringBuilder out) {
        final char quote = script.charAt(start);
        out.append(quote == '"' ? '\'' : quote);
        int i = start + 1;
        while (i < script.length()) {
            final char c = script.charAt(i);
            // An escape pair is copied as it stands. So \" inside a double-quoted literal stays an
            // escaped double quote, written as \&quot;.
            if (c == '\\' && i + 1 < script.length()) {
                append(out, "\\" + script.charAt(i + 1));
                i += 2;
            } else if (c == quote) {
                out.append(quote == '"' ? '\'' : quote);
                return i + 1;
            } else if (c == '\n' && quote != '`') {
                // A line break ends a quote or double-quote literal without closing it, and the
                // throw below reports that; template literals may span lines.
                break;
            } else {
                // Inside a former double-quoted literal, a bare single quote would close the new
                // literal, so it is escaped: "it's" becomes 'it\'s'.
                append(out, quote == '"' && c == '\'' ? "\\'" : String.valueOf(c));
                i++;
            }
        }
        throw new IllegalArgumentException("String without end at " + start);
    }

    private static void append(final StringBuilder out, final String text) {
        out.append(text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"));
    }
}
