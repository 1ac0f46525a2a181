/*
 * Caches each app's system config JSON in memory and answers two stop checks from it.
 * loadLocalConfig must run for an app first; until then, or if the stored text is absent or not
 * valid JSON, both checks return false. Every method is synchronized on the singleton, so a reload
 * never interleaves with a check.
 */
package cn.thinkingdata.remoteconfig.sysconfig;

import android.content.SharedPreferences;

import cn.thinkingdata.remoteconfig.utils.PreferencesManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统配置：每个 appId 一段 JSON 文本，存于 PreferencesManager 的 preferences，键 "system_config_" + appId，
 * 如 {"rccStop": true, "strategyStopVersions": ["1.0.0"]}。未存储的 appId 不停止。
 */
public final class SystemConfigManager {
    private static final SystemConfigManager instance = new SystemConfigManager();
    private final HashMap<String, JSONObject> configs = new HashMap<>();

    public static SystemConfigManager getInstance() {
        return instance;
    }

    /**
     * 读取本地存储的系统配置（存储只按 appId 区分，serverUrl 不参与）
     */
    public synchronized void loadLocalConfig(String appId, String serverUrl) {
        // Removing first means a failed or absent reload clears an earlier config rather than
        // keeping it.
        configs.remove(appId);
        SharedPreferences preferences = PreferencesManager.getInstance().preferences;
        // A null preferences object is treated like absent text.
        String text = preferences == null ? null : preferences.getString("system_config_" + appId, null);
        if (text != null) {
            try {
                configs.put(appId, new JSONObject(text));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 远程配置是否已停用
     */
    public synchronized boolean isRCCStop(String appId) {
        JSONObject config = configs.get(appId);
        return config != null && config.optBoolean("rccStop");
    }

    /**
     * 指定版本的策略是否已停用
     */
    public synchronized boolean isStrategyStop(String appId, String version) {
        JSONObject config = configs.get(appId);
        JSONArray versions = config == null ? null : config.optJSONArray("strategyStopVersions");
        for (int i = 0; versions != null && i < versions.length(); i++) {
            // Versions match only by exact string equality, so "1.0" does not match "1.0.0".
            if (versions.optString(i).equals(version)) {
                return true;
            }
        }
        return false;
    }
}
