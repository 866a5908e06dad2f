/*
 * Static helpers for writing JSON text: object() starts an empty JsonObject, and quote() is where
 * strings are escaped, used by JsonObject for every member name and string value.
 */
package org.jpedal.render.output.json;

/**
 * Entry point for building JSON output.
 */
public final class Json {

    private Json() {
    }

    public static JsonObject object() {
        return new JsonObject();
    }

    /**
     * @return the text as a quoted JSON string, with quotes, backslashes and control characters
     * escaped; "&lt;/" is written as "&lt;\/" so the text can sit inside a script element
     */
    public static String quote(final String text) {
        // text must not be null, since its length is read before anything else.
        final StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        char previous = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '/':
                    // A slash is escaped only right after '<', tracked through previous, so
                    // "</script>" becomes "<\/script>" and cannot end an enclosing script element;
                    // other slashes stay as they are.
                    sb.append(previous == '<' ? "\\/" : "/");
                    break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
            previous = c;
        }
        return sb.append('"').toString();
    }
}
