package com.obnemex.app;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keys are strings, kept in insertion order.
 */
public final class JsonObject {
    public final LinkedHashMap values;

    public JsonObject() {
        this(null);
    }

    /**
     * A null map gives an empty object. Keys are stored by toString, so two keys with the same
     * text merge: the later value wins and the first position is kept.
     */
    public JsonObject(Map map) {
        this.values = new LinkedHashMap();
        if (map != null) {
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

    public static String getString(JsonObject jsonObject, String key) {
        return jsonObject.optString(key, "");
    }

    /**
     * A missing key or a value of any other type returns the fallback.
     */
    public final boolean optBoolean(String key, boolean fallback) {
        Object obj = this.values.get(key);
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        }
        if (obj instanceof String) {
            String str = (String) obj;
            if (kotlin.text.StringsKt.equals(str, "true", true)) {
                return true;
            }
            if (kotlin.text.StringsKt.equals(str, "false", true)) {
                return false;
            }
        }
        return fallback;
    }

    /**
     * The fallback comes before the key here, unlike in the other getters. A Number is cut to an
     * int, so 2.9 gives 2.
     */
    public final int optInt(int fallback, String key) {
        Object obj = this.values.get(key);
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        if (obj instanceof String) {
            Integer intOrNull = kotlin.text.StringsKt.toIntOrNull(kotlin.text.StringsKt.trim((String) obj).toString());
            if (intOrNull != null) {
                return intOrNull.intValue();
            }
        }
        return fallback;
    }

    public final JsonArray optArray(String key) {
        Object obj = this.values.get(key);
        return obj instanceof JsonArray ? (JsonArray) obj : null;
    }

    public final JsonObject optObject(String key) {
        Object obj = this.values.get(key);
        return obj instanceof JsonObject ? (JsonObject) obj : null;
    }

    /**
     * Any stored value is turned into text, so a nested object or array comes back as compact
     * JSON. Only a missing key gives the fallback.
     */
    public final String optString(String key, String fallback) {
        Object obj = this.values.get(key);
        if (obj == null) {
            return fallback;
        }
        return obj.toString();
    }

    /**
     * The value comes before the key. Passing null removes the key, so null is never stored.
     */
    public final void put(Object obj, String key) {
        if (obj == null) {
            this.values.remove(key);
        } else {
            this.values.put(key, app.vpn.util.VpnUtils.toJsonValue(obj));
        }
    }

    /**
     * Entries print in insertion order. With indent 2 at depth 0, an entry prints as 2 spaces, the
     * key, ": " and then the value.
     */
    public final String formatIndented(int depth, int indent) {
        if (this.values.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        int i3 = indent > 0 ? depth + indent : 0;
        boolean z2 = true;
        for (Map.Entry entry : (Set<Map.Entry>) this.values.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (!z2) {
                sb.append(',');
            }
            if (indent > 0) {
                sb.append('\n');
                for (int i4 = 0; i4 < i3; i4++) {
                    sb.append(' ');
                }
            }
            sb.append(app.vpn.util.VpnUtils.quoteJson(key));
            sb.append(indent > 0 ? ": " : ":");
            sb.append(app.vpn.util.VpnUtils.formatJsonValue(value, i3, indent));
            z2 = false;
        }
        if (indent > 0) {
            sb.append('\n');
            for (int i5 = 0; i5 < depth; i5++) {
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
