/*
 * A JSON array model whose elements are held in an ArrayList. Every element is brought to a JSON
 * form on entry, so it is null, a Boolean, a Number, a String, a JsonObject or a JsonArray. The
 * constructor and put apply the same rule: maps and collections are wrapped recursively and any
 * other object becomes its toString text. formatIndented writes the array and hands each element
 * to VpnUtils.formatJsonValue; toString uses it with no indentation.
 */
package com.obnemex.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class JsonArray {
    /**
     * Elements keep insertion order and may include null.
     */
    public final ArrayList values;

    public JsonArray() {
        // Passing null gives an empty array.
        this(null);
    }

    public JsonArray(Collection collection) {
        this.values = new ArrayList();
        if (collection != null) {
            for (Object item : collection) {
                Object value = item;
                // JSON values are kept, maps and collections are wrapped, anything else becomes text
                if (value != null && !(value instanceof JsonObject) && !(value instanceof JsonArray) && !(value instanceof Boolean) && !(value instanceof Number) && !(value instanceof String)) {
                    // Map is checked before Collection, so an object that is both is wrapped as a
                    // JsonObject.
                    if (value instanceof Map) {
                        value = new JsonObject((Map) value);
                    } else if (value instanceof Collection) {
                        value = new JsonArray((Collection) value);
                    } else {
                        value = value.toString();
                    }
                }
                this.values.add(value);
            }
        }
    }

    /**
     * Gives an empty string for an index out of range or a null element, otherwise the element's
     * text; for example, index 5 of a three-element array gives an empty string.
     */
    public static String getString(JsonArray jsonArray, int index) {
        String result = "";
        if (index >= 0 && index < jsonArray.values.size()) {
            Object item = jsonArray.values.get(index);
            if (item != null) {
                String text = item.toString();
                if (text != null) {
                    result = text;
                }
            }
        }
        return result;
    }

    public final void put(Object item) {
        Object value = item;
        if (value != null && !(value instanceof JsonObject) && !(value instanceof JsonArray) && !(value instanceof Boolean) && !(value instanceof Number) && !(value instanceof String)) {
            if (value instanceof Map) {
                value = new JsonObject((Map) value);
            } else if (value instanceof Collection) {
                value = new JsonArray((Collection) value);
            } else {
                value = value.toString();
            }
        }
        this.values.add(value);
    }

    /**
     * Null elements are dropped, so the result can be shorter than values and the indexes no
     * longer line up; nested arrays and objects become their compact JSON text.
     */
    public final ArrayList<String> toStringList() {
        ArrayList strings = new ArrayList();
        for (Object item : this.values) {
            String text = null;
            if (item != null) {
                text = item.toString();
            }
            if (text != null) {
                strings.add(text);
            }
        }
        return strings;
    }

    public final String formatIndented(int depth, int indent) {
        // An empty array prints as [] with no line breaks, whatever the indent.
        if (this.values.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        // With indent 0 everything stays on one line; with indent 2 at depth 0, each element
        // starts on its own line after 2 spaces and the closing bracket goes back to column 0.
        int childIndent = indent > 0 ? depth + indent : 0;
        int size = this.values.size();
        for (int index = 0; index < size; index++) {
            if (index > 0) {
                sb.append(',');
            }
            if (indent > 0) {
                sb.append('\n');
                for (int i = 0; i < childIndent; i++) {
                    sb.append(' ');
                }
            }
            // The nested value gets childIndent as its depth, so each level of nesting adds indent
            // more spaces.
            sb.append(app.vpn.util.VpnUtils.formatJsonValue(this.values.get(index), childIndent, indent));
        }
        if (indent > 0) {
            sb.append('\n');
            for (int i = 0; i < depth; i++) {
                sb.append(' ');
            }
        }
        sb.append(']');
        return sb.toString();
    }

    public final String toString() {
        return formatIndented(0, 0);
    }
}
