/*
 * Holds one lazily created SharedPreferences wrapper; putString writes asynchronously through
 * apply and silently does nothing until another part assigns the preferences field.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.SharedPreferences;

public final class PreferencesManager {

    public SharedPreferences preferences;

    public static PreferencesManager instance;

    public static PreferencesManager getInstance() {
        if (null == instance) {
            instance = new PreferencesManager();
        }
        return instance;
    }

    public final void putString(String key, String value) {
        if (preferences == null) {
            return;
        }
        preferences.edit().putString(key, value).apply();
    }

}
