/*
 * Two entry points share one set of rules. The string form splits a single line into arguments,
 * honouring double quotes, and passes them to the array form, which builds an ordered map. Keys
 * keep their leading dashes. A key given twice keeps its first position and its last value.
 */
package org.jpedal.render.output;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jpedal.utils.LogWriter;

/**
 * Turns command line arguments into an options map that both the conversion options and the
 * output mode options read.
 * <ul>
 * <li>{@code --name value} and {@code --name=value} give ("--name", value);</li>
 * <li>{@code --name} followed by another option or by nothing gives ("--name", "true");</li>
 * <li>{@code -Dkey=value} gives (key, value), as the same setting as a system property would.</li>
 * </ul>
 * Any other argument is reported and skipped.
 */
public final class CommandLineOptionsParser {

    private CommandLineOptionsParser() {
    }

    public static Map<String, String> parseOptions(final String[] args) {
        final Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            if (arg.startsWith("--")) {
                final int equals = arg.indexOf('=');
                // Since the argument starts with "--", any '=' lies past index 1. "--a=" gives
                // "--a" an empty value.
                if (equals > 0) {
                    options.put(arg.substring(0, equals), arg.substring(equals + 1));
                } else if (i + 1 < args.length && !isOption(args[i + 1])) {
                    // The next argument is taken as the value unless it starts with "--" or "-D",
                    // so "--scaling -1" takes -1 as its value. The pre-increment skips that value
                    // on the next pass.
                    options.put(arg, args[++i]);
                } else {
                    options.put(arg, "true");
                }
            } else if (arg.startsWith("-D") && arg.indexOf('=') > 2) {
                // The '=' must lie past index 2, which refuses "-D=x" because it has no key.
                final int equals = arg.indexOf('=');
                options.put(arg.substring(2, equals), arg.substring(equals + 1));
            } else {
                LogWriter.writeLog("Ignoring unexpected argument: " + arg);
            }
        }
        return options;
    }

    /**
     * Splits the string at spaces outside double quotes, then parses it as arguments; for example
     * {@code --viewer-ui "simple"}.
     */
    public static Map<String, String> parseOptions(final String options) {
        final List<String> args = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean hasToken = false;
        for (final char c : options.toCharArray()) {
            // Quotes only switch quoting and are not copied. Marking a token here makes "" give an
            // empty argument. An unclosed quote keeps the rest of the line in one argument, and
            // --title "my doc" gives the single value my doc.
            if (c == '"') {
                inQuotes = !inQuotes;
                hasToken = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (hasToken) {
                    args.add(current.toString());
                    current.setLength(0);
                    hasToken = false;
                }
            } else {
                current.append(c);
                hasToken = true;
            }
        }
        if (hasToken) {
            args.add(current.toString());
        }
        return parseOptions(args.toArray(new String[0]));
    }

    private static boolean isOption(final String arg) {
        return arg.startsWith("--") || arg.startsWith("-D");
    }
}
