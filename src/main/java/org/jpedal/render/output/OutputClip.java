/*
 * Immutable value pairing a clip path string with its winding rule. Equality and hashing combine
 * both fields, so clips with the same path and rule compare equal.
 */
package org.jpedal.render.output;

public class OutputClip {

    private final String path;
    private final int windingRule;

    public OutputClip(final String path, final int windingRule) {
        this.path = path;
        this.windingRule = windingRule;
    }

    public String getPath() {
        return path;
    }

    public int getWindingRule() {
        return windingRule;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final OutputClip that = (OutputClip) o;
        return windingRule == that.windingRule &&
                path.equals(that.path);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination; a null path would throw here and in equals.
        int result = path.hashCode();
        result = 31 * result + windingRule;
        return result;
    }
}
