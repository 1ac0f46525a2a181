package cn.thinkingdata.remoteconfig;

import android.content.Context;

import org.json.JSONObject;

/**
 * 配置远程控制SDK，面向跨平台开发使用
 */
public class TDRemoteConfigProxy {

    /**
     * 是否开启SDK日志
     *
     * @param enabled 是否开启
     */
    public static void enableLog(boolean enabled) {
        // Forwards unchanged to TDRemoteConfig.
        TDRemoteConfig.enableLog(enabled);
    }

    /**
     * 返回当前appId和指定模版code对应的本地配置与远程控制配置的所有结果，不存在返回空JsonObject
     */
    public static String getAll(String appId, String templateCode) {
        // Results are passed as strings to cross-platform callers. A missing config becomes "{}".
        return TDRemoteConfig.getAll(appId, templateCode).toString();
    }


    /**
     * 返回当前appId和指定模版code对应指定键的布尔配置，不存在返回false
     *
     * @param key          指定的布尔配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static boolean getBoolean(String key, String appId, String templateCode) {
        return TDRemoteConfig.getBoolean(key, appId, templateCode);
    }

    /**
     * 返回当前appId和模版对应指定键的double配置，不存在返回0
     *
     * @param key          指定的double配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static double getDouble(String key, String appId, String templateCode) {
        return TDRemoteConfig.getDouble(key, appId, templateCode);
    }

    /**
     * 返回当前appId和模版对应指定键的json配置，不存在返回空JsonObject
     *
     * @param key          指定的json配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static String getJson(String key, String appId, String templateCode) {
        // A missing or non-object value becomes "{}".
        return TDRemoteConfig.getJson(key, appId, templateCode).toString();
    }

    /**
     * 返回当前appId和模版对应指定键的long配置，不存在返回0
     *
     * @param key          指定的long配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static long getLong(String key, String appId, String templateCode) {
        return TDRemoteConfig.getLong(key, appId, templateCode);
    }

    /**
     * 返回当前appId和模版对应指定键的string配置，不存在返回空字符串
     *
     * @param key          指定的string配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static String getString(String key, String appId, String templateCode) {
        return TDRemoteConfig.getString(key, appId, templateCode);
    }


    /**
     * 使用appId与服务器地址初始化并开启远程配置
     *
     * @param appId      指定AppId
     * @param serverURL  指定服务器地址
     * @param templateCode 指定的模板
     * @param mode       初始化模式的序号，仅0或1有效
     * @param params     全局自定义参数JsonObject对象
     */
    public static void init(Context context, String appId, String serverURL,
                            String templateCode, int mode, String params) {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = serverURL;
        settings.templateCode = templateCode;
        // Any other mode leaves settings.mode at its default. The index depends on the enum's
        // declaration order.
        if (mode == 0 || mode == 1) {
            settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.values()[mode];
        }
        try {
            // A null or unparsable params string throws here and is ignored, so init still runs,
            // only without custom params.
            JSONObject jsonObject = new JSONObject(params);
            settings.setCustomFetchParams(jsonObject);
        } catch (Exception e) {
        }
        TDRemoteConfig.init(context, settings);
    }

    /**
     * 配置拉取过程中携带的附加自定义参数，仅对变更之后的请求生效
     *
     * @param params custom参数JsonObject对象
     */
    public static void setCustomFetchParams(String params, String appId, String templateCode) {
        try {
            // A null or unparsable string drops the whole call silently.
            JSONObject jsonObject = new JSONObject(params);
            TDRemoteConfig.setCustomFetchParams(jsonObject, appId, templateCode);
        } catch (Exception e) {
        }
    }

    /**
     * 配置拉取之前的默认参数配置
     *
     * @param params 默认参数JsonObject对象
     */
    public static void setDefaultValues(String params, String appId, String templateCode) {
        try {
            // A null or unparsable string drops the whole call silently and leaves the stored
            // defaults unchanged.
            JSONObject jsonObject = new JSONObject(params);
            TDRemoteConfig.setDefaultValues(jsonObject, appId, templateCode);
        } catch (Exception e) {
        }
    }
}
