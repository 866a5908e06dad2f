/*
 * Reads output-mode settings from one map that merges system properties with caller options, and
 * normalizes each key so the dashed command-line form and the property form match.
 * handleJvmOptions() merges first and then hands the whole map to the subclass's
 * setValuesFromJVMProperties(Map). The two-argument form handles the settings every mode shares
 * and ignores all other keys. A bad value leaves the current setting (or gives false for a
 * boolean) and appends a line to errors, which is never cleared.
 */
package org.jpedal.render.output;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Options of an output mode (the viewer, the form viewer, bare content). Settings come from the
 * system properties {@code org.jpedal.pdf2html.*} and from an options map (command line keys such
 * as {@code --output-thumbnails}, or property names); the map wins. Values that cannot be used are
 * collected in getErrors().
 */
public abstract class OutputModeOptions {

    static final String PROPERTY_PREFIX = "org.jpedal.pdf2html.";

    /**
     * Filled by subclasses and read through getBooleanValue(String, boolean) and getStringValue.
     */
    protected Map<String, Boolean> booleanValues = new HashMap<>();
    protected Map<String, String> stringValues = new HashMap<>();

    /**
     * Never cleared, so a second call to handleJvmOptions adds its errors to those of the first.
     */
    private final StringBuilder errors = new StringBuilder();

    private boolean generateSearchFile;
    private boolean outputThumbnails;
    /**
     * Kept when the setting is absent or invalid.
     */
    private int thumbnailMaxWidth = 150;
    private int thumbnailMaxHeight = 200;

    /**
     * @param options the options map, or null for the system properties alone
     */
    protected void handleJvmOptions(final Map<String, String> options) {
        setValuesFromJVMProperties(mergeWithSystemProperties(options));
    }

    /**
     * @return the {@code org.jpedal.pdf2html.*} system properties with the map's entries over them
     */
    static Map<String, String> mergeWithSystemProperties(final Map<String, String> options) {
        // Keeps the system properties first, in their iteration order; putAll then replaces the
        // value of any key that is equal as a string. A command-line key and its property form are
        // different strings, so both stay in the map, and which one takes effect depends on the
        // order in which they are handled.
        final Map<String, String> merged = new LinkedHashMap<>();
        for (final String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX)) {
                merged.put(name, System.getProperty(name));
            }
        }
        if (options != null) {
            merged.putAll(options);
        }
        return merged;
    }

    /**
     * @return the option's name without the property prefix or the leading "--", in lower case and
     * without '-' (so "--output-thumbnails" and "org.jpedal.pdf2html.outputThumbnails" both give
     * "outputthumbnails"), or null for a key that is neither form
     */
    static String normalizeKey(final String key) {
        final String name;
        if (key.startsWith(PROPERTY_PREFIX)) {
            name = key.substring(PROPERTY_PREFIX.length());
        } else if (key.startsWith("--")) {
            name = key.substring(2);
        } else {
            return null;
        }
        // Removing '-' before lower-casing makes the match ignore dashes and case, so
        // "--Thumbnail-Max-Width" matches "thumbnailmaxwidth" too.
        return name.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * @return the view mode the displays branch on: 0 content, 12 viewer, 13 form viewer
     */
    protected abstract int getValue();

    protected abstract void setValuesFromJVMProperties(Map<String, String> options);

    /**
     * Handles the settings every output mode has; any other key is ignored, since one map feeds
     * several option objects.
     */
    protected void setValuesFromJVMProperties(final String key, final String value) {
        // A key in neither form, such as a plain name without "--", is ignored silently.
        final String name = normalizeKey(key);
        if (name == null) {
            return;
        }
        switch (name) {
            case "generatesearchfile":
                setGenerateSearchFile(getBooleanValue(key, value));
                break;
            case "outputthumbnails":
                setOutputThumbnails(getBooleanValue(key, value));
                break;
            case "thumbnailmaxwidth":
                // An invalid width keeps the current value, so a bad setting never undoes an
                // earlier good one.
                setThumbnailMaxWidth(getPositiveIntValue(key, value, thumbnailMaxWidth));
                break;
            case "thumbnailmaxheight":
                setThumbnailMaxHeight(getPositiveIntValue(key, value, thumbnailMaxHeight));
                break;
            default:
                break;
        }
    }

    /**
     * @return the value as a boolean; anything but "true" or "false" (any case) is an error and
     * gives false
     */
    protected boolean getBooleanValue(final String key, final String value) {
        // A null value is neither "true" nor "false", so it is reported as an error too.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if (!"false".equalsIgnoreCase(value)) {
            addError("Setting " + key + " failed with value: " + value + ". The value must be true or false.");
        }
        return false;
    }

    private int getPositiveIntValue(final String key, final String value, final int current) {
        try {
            // trim() allows surrounding spaces, e.g. " 300 " gives 300, while "0", "-5" and "abc"
            // all fall through to the error.
            final int number = Integer.parseInt(value.trim());
            if (number > 0) {
                return number;
            }
        } catch (final NumberFormatException e) {
            // reported below
        }
        addError("Setting " + key + " failed with value: " + value + ". The value must be a whole number above 0.");
        return current;
    }

    protected void addError(final String error) {
        // Each error ends with a newline, so getErrors() ends with one whenever it is not empty.
        errors.append(error).append('\n');
    }

    /**
     * @return every error found while reading the settings, one a line; "" when there were none
     */
    public String getErrors() {
        return errors.toString();
    }

    /**
     * Reads booleanValues, not the parsed settings; the key is looked up as given, without
     * normalizing.
     */
    public boolean getBooleanValue(final String key, final boolean defaultValue) {
        final Boolean value = booleanValues.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * @return the setting, or null when it is not set
     */
    public String getStringValue(final String key) {
        return stringValues.get(key);
    }

    public void setGenerateSearchFile(final boolean value) {
        generateSearchFile = value;
    }

    public void setOutputThumbnails(final boolean value) {
        outputThumbnails = value;
    }

    public void setThumbnailMaxWidth(final int value) {
        thumbnailMaxWidth = value;
    }

    public void setThumbnailMaxHeight(final int value) {
        thumbnailMaxHeight = value;
    }

    boolean getOutputThumbnails() {
        return outputThumbnails;
    }

    boolean getGenerateSearchFile() {
        return generateSearchFile;
    }

    int getThumbnailMaxWidth() {
        return thumbnailMaxWidth;
    }

    int getThumbnailMaxHeight() {
        return thumbnailMaxHeight;
    }
}
