/*
 * Settings for the remote config client. The constructor sets the inherited mode field to NORMAL,
 * and the settings can carry an optional JSON object of custom fetch parameters.
 */
package cn.thinkingdata.remoteconfig;

import cn.thinkingdata.remoteconfig.core.ConfigSettings;

import org.json.JSONObject;

/**
 * 远程配置初始化参数
 */
public class TDRemoteConfigSettings extends ConfigSettings {

    /**
     * 初始化模式，序号 0 NORMAL，1 DEBUG
     */
    public enum TDRemoteConfigMode {
        NORMAL,
        DEBUG
    }

    /**
     * Stays null until it is set.
     */
    private JSONObject customFetchParams;

    public TDRemoteConfigSettings() {
        mode = TDRemoteConfigMode.NORMAL;
    }

    public JSONObject getCustomFetchParams() {
        return customFetchParams;
    }

    /**
     * 每次拉取配置时携带的自定义参数
     */
    public void setCustomFetchParams(JSONObject customFetchParams) {
        this.customFetchParams = customFetchParams;
    }
}
