package store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preference store: the "adaptive_vpn_prefs" file that also holds the settings
 * VpnUtils loads and saves. Getters return "", false or 0 for a missing key. Writes use apply().
 */
public final class PrefStore {
    public final SharedPreferences sharedPrefs;

    /**
     * Every caller passes 16; the value selects nothing.
     */
    public PrefStore(Context context, int kind) {
        this.sharedPrefs = context.getSharedPreferences("adaptive_vpn_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        String value = this.sharedPrefs.getString(key, "");
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return this.sharedPrefs.getBoolean(key, false);
    }

    public long getLong(String key) {
        return this.sharedPrefs.getLong(key, 0L);
    }

    public void putString(String key, String value) {
        this.sharedPrefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        this.sharedPrefs.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        this.sharedPrefs.edit().putLong(key, value).apply();
    }
}
