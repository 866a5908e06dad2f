/*
 * Stores each member's value as finished JSON text keyed by name: every add overload renders its
 * argument immediately, quoting strings through Json.quote and arrays of objects through
 * JsonArray, and toString only joins what is stored. Because nested objects are rendered when
 * added, changes made to them afterwards do not show in this object's output.
 */
package org.jpedal.render.output.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object that keeps its members in the order they were added; adding a name again replaces
 * its value in place. toString() gives compact JSON.
 */
public class JsonObject {

    /** member name to its value already written as JSON */
    private final Map<String, String> members = new LinkedHashMap<>();

    /**
     * Replacing an existing name keeps its first position in the LinkedHashMap, so output order
     * follows first addition.
     */
    private JsonObject put(final String name, final String json) {
        members.put(name, json);
        return this;
    }

    public JsonObject add(final String name, final String value) {
        // A null string becomes the bare literal null, not the quoted text "null".
        return put(name, value == null ? "null" : Json.quote(value));
    }

    public JsonObject add(final String name, final int value) {
        return put(name, Integer.toString(value));
    }

    public JsonObject add(final String name, final boolean value) {
        return put(name, Boolean.toString(value));
    }

    public JsonObject add(final String name, final int[] values) {
        // values must not be null; e.g. {1,2,3} gives [1,2,3] and an empty array gives [].
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ",").append(values[i]);
        }
        return put(name, sb.append(']').toString());
    }

    public JsonObject add(final String name, final String[] values) {
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            // Null elements are written as null and the rest quoted, e.g. {"a",null} gives
            // ["a",null].
            sb.append(i == 0 ? "" : ",").append(values[i] == null ? "null" : Json.quote(values[i]));
        }
        return put(name, sb.append(']').toString());
    }

    public JsonObject add(final String name, final JsonObject value) {
        return put(name, value == null ? "null" : value.toString());
    }

    public JsonObject add(final String name, final JsonObject[] values) {
        final JsonArray array = new JsonArray();
        for (final JsonObject value : values) {
            array.add(value);
        }
        return put(name, array.toString());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (final Map.Entry<String, String> member : members.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            // Names are quoted here on output; values are appended exactly as stored.
            sb.append(Json.quote(member.getKey())).append(':').append(member.getValue());
        }
        return sb.append('}').toString();
    }
}
