/*
 * Keeps config JSON text for one app and template pair in its own private SharedPreferences file,
 * keyed by the decimal text of the int key; nothing here checks that the text is valid JSON.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 每个 appId 与模版的配置存储：1002 远程配置，1008 本地默认配置，无值为 "{}"
 */
public final class TemplateConfigStore {
    private final SharedPreferences preferences;

    public TemplateConfigStore(Context context, String appId, String templateCode) {
        preferences = context.getSharedPreferences("td_remote_config_" + appId + "_" + templateCode, Context.MODE_PRIVATE);
    }

    public String get(int key) {
        return preferences.getString(String.valueOf(key), "{}");
    }

    public void save(int key, String value) {
        preferences.edit().putString(String.valueOf(key), value).apply();
    }
}
