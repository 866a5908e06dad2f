/*
 * Adds two settings to the output mode options and reads them from the same options map. Entries
 * it recognises go to its setters, which store them in the inherited value maps under the two
 * SETTING keys. Every other entry goes back to the inherited handler.
 */
package org.jpedal.render.output;

import java.util.Map;

/**
 * Options for content mode: each page is written bare, without a viewer around it. By default a
 * page is a fragment (its container div) for placing into another page; completeDocument makes it
 * a whole HTML document.
 */
public class ContentOptions extends OutputModeOptions {

    static final String SETTING_COMPLETE_DOCUMENT = "SETTING_COMPLETE_DOCUMENT";
    static final String SETTING_CONTAINER_ID = "SETTING_CONTAINER_ID";

    public ContentOptions(final Map<String, String> options) {
        // Passes the map to the inherited handleJvmOptions; the no-argument constructor passes
        // null.
        handleJvmOptions(options);
    }

    public ContentOptions() {
        this(null);
    }

    @Override
    protected int getValue() {
        return 0;
    }

    @Override
    protected void setValuesFromJVMProperties(final Map<String, String> options) {
        for (final Map.Entry<String, String> option : options.entrySet()) {
            final String key = option.getKey();
            // normalizeKey may give null, which matches neither case. Such keys also reach the
            // inherited handler, with their original key.
            final String name = normalizeKey(key);
            if ("completedocument".equals(name)) {
                setCompleteDocument(getBooleanValue(key, option.getValue()));
            } else if ("containerid".equals(name)) {
                setContainerId(option.getValue());
            } else {
                setValuesFromJVMProperties(key, option.getValue());
            }
        }
    }

    /**
     * @param value true writes each page as a whole HTML document instead of a fragment
     */
    public void setCompleteDocument(final boolean value) {
        booleanValues.put(SETTING_COMPLETE_DOCUMENT, value);
    }

    /**
     * @param value id of each page's container div (by default "p" and the page number)
     */
    public void setContainerId(final String value) {
        stringValues.put(SETTING_CONTAINER_ID, value);
    }
}
