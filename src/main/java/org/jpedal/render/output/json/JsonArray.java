/*
 * Renders each added object to JSON text at once and joins the stored texts with commas inside
 * brackets; a null object is stored as null.
 */
package org.jpedal.render.output.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array; toString() gives compact JSON.
 */
public class JsonArray {

    private final List<String> values = new ArrayList<>();

    public JsonArray add(final JsonObject value) {
        values.add(value == null ? "null" : value.toString());
        return this;
    }

    @Override
    public String toString() {
        return '[' + String.join(",", values) + ']';
    }
}
