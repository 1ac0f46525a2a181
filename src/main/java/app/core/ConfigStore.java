/*
 * Holds one private preferences file in a process-wide singleton. The first init call creates it
 * and later init calls keep that first instance. Each setter writes through apply, so the call
 * returns before the change reaches disk.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings of the data library, kept in SharedPreferences. init must run before getInstance.
 */
public class ConfigStore {
    private static ConfigStore instance;
    private final SharedPreferences preferences;

    private ConfigStore(Context context) {
        preferences = context.getSharedPreferences("dataacqu_config", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static ConfigStore getInstance() {
        return instance;
    }

    /**
     * @return the stored text, null when none
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // getString right after already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
