/*
 * A JSON object model with string keys kept in insertion order. Values pass through
 * VpnUtils.toJsonValue on entry, and null keys or values are not stored. The opt accessors read a
 * key and give a fallback, or null, when the stored value is missing or of the wrong type. put
 * with a null value removes the key. formatIndented follows the same layout as JsonArray and
 * quotes keys with VpnUtils.quoteJson.
 */
package com.obnemex.app;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class JsonObject {
    /**
     * Insertion order drives the output order; putting a key that already exists replaces its
     * value but keeps its place.
     */
    public final LinkedHashMap values;

    public JsonObject() {
        this(null);
    }

    public JsonObject(Map map) {
        this.values = new LinkedHashMap();
        if (map != null) {
            // Keys of any type become their toString text, so two keys with the same text collapse
            // into one entry and the later one wins.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Entries with a null key or value are left out
                if (key != null && value != null) {
                    this.values.put(key.toString(), app.vpn.util.VpnUtils.toJsonValue(value));
                }
            }
        }
    }

    /**
     * A missing key gives an empty string; any other value gives its text form.
     */
    public static String getString(JsonObject jsonObject, String key) {
        return jsonObject.optString(key, "");
    }

    public final boolean optBoolean(String key, boolean fallback) {
        Object value = this.values.get(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof String) {
            String text = (String) value;
            // The match ignores case, so "TRUE" gives true; any other text, and numbers, give the
            // fallback.
            if (kotlin.text.StringsKt.equals(text, "true", true)) {
                return true;
            }
            if (kotlin.text.StringsKt.equals(text, "false", true)) {
                return false;
            }
        }
        return fallback;
    }

    /**
     * The fallback comes before the key here. Numbers are cut by intValue, so 3.9 gives 3; strings
     * are trimmed and then parsed, so " 42 " gives 42 while "4.2" gives the fallback.
     */
    public final int optInt(int fallback, String key) {
        Object value = this.values.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            Integer intOrNull = kotlin.text.StringsKt.toIntOrNull(kotlin.text.StringsKt.trim((String) value).toString());
            if (intOrNull != null) {
                return intOrNull.intValue();
            }
        }
        return fallback;
    }

    public final JsonArray optArray(String key) {
        Object value = this.values.get(key);
        // Gives null, not an empty array, when the key is missing or holds another type.
        return value instanceof JsonArray ? (JsonArray) value : null;
    }

    public final JsonObject optObject(String key) {
        Object value = this.values.get(key);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    /**
     * Any non-null value is turned into text, so a nested object gives its compact JSON rather
     * than the fallback.
     */
    public final String optString(String key, String fallback) {
        Object value = this.values.get(key);
        if (value == null) {
            return fallback;
        }
        return value.toString();
    }

    /**
     * The value comes before the key here; a null value deletes the key instead of storing null.
     */
    public final void put(Object value, String key) {
        if (value == null) {
            this.values.remove(key);
        } else {
            this.values.put(key, app.vpn.util.VpnUtils.toJsonValue(value));
        }
    }

    public final String formatIndented(int depth, int indent) {
        if (this.values.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        int childIndent = indent > 0 ? depth + indent : 0;
        boolean first = true;
        for (Map.Entry entry : (Set<Map.Entry>) this.values.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (!first) {
                sb.append(',');
            }
            if (indent > 0) {
                sb.append('\n');
                for (int i = 0; i < childIndent; i++) {
                    sb.append(' ');
                }
            }
            sb.append(app.vpn.util.VpnUtils.quoteJson(key));
            // Indented output puts a space after the colon and compact output does not: compact
            // gives {"a":1}, while indented puts "a": 1 on its own line.
            sb.append(indent > 0 ? ": " : ":");
            sb.append(app.vpn.util.VpnUtils.formatJsonValue(value, childIndent, indent));
            first = false;
        }
        if (indent > 0) {
            sb.append('\n');
            for (int i = 0; i < depth; i++) {
                sb.append(' ');
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public final String toString() {
        return formatIndented(0, 0);
    }
}
