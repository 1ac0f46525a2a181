/*
 * Static entry points for reading and setting up one template's configuration. Each getter finds a
 * RemoteConfigClient by appId and then a ConfigSession by template code. It prepares the session
 * with initStore and, holding the session's configLock, reloads the cached configs before it
 * reads. A remote value is used only when the session reports valid config and a matching type,
 * and the key is present; otherwise the local default is read. init registers at most one client
 * per appId and queues an InitTask, while the setters either queue a CustomParamsTask or merge
 * defaults into localConfig and persist them.
 */
package cn.thinkingdata.remoteconfig;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.core.ConfigSession;
import cn.thinkingdata.remoteconfig.core.CustomParamsTask;
import cn.thinkingdata.remoteconfig.core.InitTask;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.task.TaskDispatcher;
import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置远程控制SDK
 */
public class TDRemoteConfig {

    /**
     * 是否开启SDK日志
     *
     * @param enabled 是否开启
     */
    public static void enableLog(boolean enabled) {
        // A single static switch on the logger, so it applies to every client at once.
        RemoteConfigLogger.enabled = enabled;
    }

    /**
     * 返回当前appId和模版对应的本地配置与远程控制配置的所有结果，不存在返回空JsonObject
     */
    public static JSONObject getAll() {
        // The empty appId and template code are passed on unchanged; getTemplate maps an empty
        // code to the "default" template.
        return getAll("", "");
    }


    /**
     * 返回当前appId和指定模版code对应的本地配置与远程控制配置的所有结果，不存在返回空JsonObject
     */
    public static JSONObject getAll(String appId, String templateCode) {
        // A null client gives a new empty JSONObject, so callers never receive null.
        RemoteConfigClient instance = RemoteConfigClient.getInstance(appId);
        if (instance == null) {
            return new JSONObject();
        }
        // getTemplate also returns null while remote config is stopped for the appId, which leads
        // to the empty result at the end.
        ConfigSession template = instance.configManager.getTemplate(templateCode);
        if (template != null) {
            template.initStore();
            JSONObject result = new JSONObject();
            try {
                // Holding configLock keeps the reload and both merges consistent with writers that
                // use the same lock, such as setDefaultValues and the account change that replaces
                // remoteConfig.
                synchronized (template.configLock) {
                    template.loadCachedConfigs();
                    // Local defaults are merged first, and remote values are added after them only
                    // when the session reports valid config.
                    JsonUtils.mergeInto(template.localConfig, result);
                    if (template.isConfigValid()) {
                        JsonUtils.mergeInto(template.remoteConfig, result);
                    }
                }
            } catch (Exception e) {
            }
            // An exception while merging is swallowed, and whatever was merged before it is
            // returned.
            return result;
        }
        return new JSONObject();
    }

    /**
     * 返回当前appId和模版对应指定键的布尔配置，不存在返回false
     *
     * @param key 指定的布尔配置键
     */
    public static boolean getBoolean(String key) {
        return getBoolean(key, "", "");
    }


    /**
     * 返回当前appId和指定模版code对应指定键的布尔配置，不存在返回false
     *
     * @param key          指定的布尔配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static boolean getBoolean(String key, String appId, String templateCode) {
        RemoteConfigClient instance = RemoteConfigClient.getInstance(appId);
        if (instance == null) {
            return false;
        }
        // Unlike the other getters, the client itself does the template lookup and the fallback
        // for booleans.
        return instance.getBoolean(key, templateCode);
    }

    /**
     * 返回当前appId和模版对应指定键的Date配置，不存在返回1970年的初始时间
     *
     * @param key 指定的Date配置键
     */
    public static Date getDate(String key) {
        return getDate(key, "", "");
    }


    /**
     * 返回当前appId和指定模版code对应指定键的Date配置，不存在返回1970年的初始时间
     *
     * @param key          指定的Date配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static Date getDate(String key, String appId, String templateCode) {
        RemoteConfigClient instance = RemoteConfigClient.getInstance(appId);
        if (instance == null) {
            return new Date(0);
        }
        ConfigSession template = instance.configManager.getTemplate(templateCode);
        // A null key skips the lookup and returns the epoch date.
        if (template != null && key != null) {
            template.initStore();
            synchronized (template.configLock) {
                template.loadCachedConfigs();
                Object result;
                // The assignment inside the condition runs only after every earlier check passes.
                // A remote value that is not a Date falls through to the local default.
                if (template.isConfigValid() && template.hasMatchingType(key) && template.remoteConfig.has(key)
                        && ((result = template.remoteConfig.opt(key)) instanceof Date)) {
                    RemoteConfigLogger.logInfo("use remote config");
                } else if ((result = template.localConfig.opt(key)) instanceof Date) {
                    RemoteConfigLogger.logInfo("use default config");
                } else {
                    // Neither source holds a Date for this key, so the epoch date is returned.
                    return new Date(0);
                }
                return (Date) result;
            }
        }
        return new Date(0);
    }

    /**
     * 返回当前appId和模版对应指定键的double配置，不存在返回0
     *
     * @param key 指定的double配置键
     */
    public static double getDouble(String key) {
        return getDouble(key, "", "");
    }


    /**
     * 返回当前appId和模版对应指定键的double配置，不存在返回0
     *
     * @param key          指定的double配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static double getDouble(String key, String appId, String templateCode) {
        RemoteConfigClient instance = RemoteConfigClient.getInstance(appId);
        if (instance == null) {
            return 0d;
        }
        ConfigSession template = instance.configManager.getTemplate(templateCode);
        if (template != null && key != null) {
            template.initStore();
            synchronized (template.configLock) {
                template.loadCachedConfigs();
                // Any failed check falls back to the local default, 0 when the key is missing or
                // not numeric.
                if (!template.isConfigValid() || !template.hasMatchingType(key)
                        || !template.remoteConfig.has(key)) {
                    RemoteConfigLogger.logInfo("use default config");
                    return template.localConfig.optDouble(key, 0d);
                }
                RemoteConfigLogger.logInfo("use remote config");
                // optDouble without a fallback gives NaN, not 0, if the remote value is present
                // but not numeric.
                return template.remoteConfig.optDouble(key);
            }
        }
        return 0d;
    }

    /**
     * 返回当前appId和模版对应指定键的json配置，不存在返回空JsonObject
     *
     * @param key 指定的json配置键
     */
    public static JSONObject getJson(String key) {
        return getJson(key, "", "");
    }


    /**
     * 返回当前appId和模版对应指定键的json配置，不存在返回空JsonObject
     *
     * @param key          指定的json配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static JSONObject getJson(String key, String appId, String templateCode) {
        RemoteConfigClient instance = RemoteConfigClient.getInstance(appId);
        if (instance == null) {
            return new JSONObject();
        }
        ConfigSession template = instance.configManager.getTemplate(templateCode);
        if (template != null && key != null) {
            template.initStore();
            synchronized (template.configLock) {
                template.loadCachedConfigs();
                try {
                    if (template.isConfigValid() && template.hasMatchingType(key)
                            && template.remoteConfig.has(key)) {
                        RemoteConfigLogger.logInfo("use remote config");
                        // If the remote entry is not an object, optJSONObject gives null and the
                        // lookup falls through to the local default.
                        JSONObject result = template.remoteConfig.optJSONObject(key);
                        if (result != null) {
                            // Rebuilding from toString gives the caller a separate object, so
                            // changes to it do not reach the session's stored config.
                            return new JSONObject(result.toString());
                        }
                    }
                    // This local lookup is also reached when the remote checks fail.
                    JSONObject result = template.localConfig.optJSONObject(key);
                    if (result != null) {
                        RemoteConfigLogger.logInfo("use default config");
                        return new JSONObject(result.toString());
                    }
                } catch (Exception e) {
                }
            }
        }
        return new JSONObject();
    }

    /**
     * 返回当前appId和模版对应指定键的long配置，不存在返回0
     *
     * @param key 指定的long配置键
     */
    public static long getLong(String key) {
        return getLong(key, "", "");
    }


    /**
     * 返回当前appId和模版对应指定键的long配置，不存在返回0
     *
     * @param key          指定的long配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static long getLong(String key, String appId, String templateCode) {
        RemoteConfigClient instance = RemoteConfigClient.getInstance(appId);
        if (instance == null) {
            return 0L;
        }
        ConfigSession template = instance.configManager.getTemplate(templateCode);
        if (template != null && key != null) {
            template.initStore();
            synchronized (template.configLock) {
                template.loadCachedConfigs();
                if (!template.isConfigValid() || !template.hasMatchingType(key)
                        || !template.remoteConfig.has(key)) {
                    RemoteConfigLogger.logInfo("use default config");
                    // optLong falls back to 0 when the local key is missing or cannot be read as a
                    // number.
                    return template.localConfig.optLong(key);
                }
                RemoteConfigLogger.logInfo("use remote config");
                // The remote value goes through the same optLong conversion, with 0 when it cannot
                // be read as a number.
                return template.remoteConfig.optLong(key);
            }
        }
        return 0;
    }

    /**
     * 返回当前appId和模版对应指定键的string配置，不存在返回空字符串
     *
     * @param key 指定的string配置键
     */
    public static String getString(String key) {
        return getString(key, "", "");
    }


    /**
     * 返回当前appId和模版对应指定键的string配置，不存在返回空字符串
     *
     * @param key          指定的string配置键
     * @param appId        指定appId
     * @param templateCode 指定模板
     */
    public static String getString(String key, String appId, String templateCode) {
        RemoteConfigClient instance = RemoteConfigClient.getInstance(appId);
        if (instance == null) {
            return "";
        }
        ConfigSession template = instance.configManager.getTemplate(templateCode);
        if (template != null && key != null) {
            template.initStore();
            synchronized (template.configLock) {
                template.loadCachedConfigs();
                if (!template.isConfigValid() || !template.hasMatchingType(key)
                        || !template.remoteConfig.has(key)) {
                    RemoteConfigLogger.logInfo("use default config");
                    // optString returns an empty string for a missing key and turns non-string
                    // values into text, for example 5 becomes "5".
                    return template.localConfig.optString(key);
                }
                RemoteConfigLogger.logInfo("use remote config");
                return template.remoteConfig.optString(key);
            }
        }
        return "";
    }

    /**
     * Registers a client for settings.appId, or adds a template to an existing client. The whole
     * method holds the lock on the instances map, so two concurrent calls cannot create two
     * clients for one appId.
     */
    public static void init(Context context, TDRemoteConfigSettings settings) {
        synchronized (RemoteConfigClient.instances) {
            // The settings are replaced by the result of copySettings, and a null result or a null
            // context returns with nothing registered.
            settings = RemoteConfigUtils.copySettings(settings);
            if (settings == null || context == null) {
                return;
            }
            RemoteConfigClient instance = RemoteConfigClient.instances.get(settings.appId);
            if (instance == null) {
                instance = new RemoteConfigClient(context, settings);
                // The first appId registered becomes defaultAppId, and later registrations do not
                // replace it.
                if (TextUtils.isEmpty(RemoteConfigClient.defaultAppId)) {
                    RemoteConfigClient.defaultAppId = settings.appId;
                }
                RemoteConfigClient.instances.put(settings.appId, instance);
                // Setup is handed to an InitTask through TaskDispatcher instead of running here.
                TaskDispatcher.getInstance().execute(new InitTask(instance, settings));
            } else {
                // addTemplate returns false for a template code that is already registered, so a
                // repeated init with the same code queues no second InitTask.
                boolean result = instance.configManager.addTemplate(settings);
                if (result) {
                    TaskDispatcher.getInstance().execute(new InitTask(instance, settings));
                }
            }
        }
    }


    /**
     * 使用appId与服务器地址初始化并开启远程配置
     *
     * @param appId     指定AppId
     * @param serverURL 指定服务器地址
     */
    public static void init(Context context, String appId, String serverURL) {
        // Only appId and serverUrl are set; templateCode and mode keep the defaults of a new
        // TDRemoteConfigSettings.
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = serverURL;
        TDRemoteConfig.init(context, settings);
    }

    /**
     * 配置拉取过程中携带的附加自定义参数，仅对变更之后的请求生效
     *
     * @param params 自定义的JsonObject对象
     */
    public static void setCustomFetchParams(JSONObject params) {
        setCustomFetchParams(params, "", "");
    }

    /**
     * 配置拉取过程中携带的附加自定义参数，仅对变更之后的请求生效
     */
    public static void setCustomFetchParams(JSONObject params, String appId, String templateCode) {
        RemoteConfigClient instance = RemoteConfigClient.getInstance(appId);
        if (instance == null) {
            return;
        }
        ConfigSession template = instance.configManager.getTemplate(templateCode);
        if (template != null) {
            // The params are merged by a CustomParamsTask queued on the dispatcher, not inside
            // this call.
            TaskDispatcher.getInstance().execute(new CustomParamsTask(template, params));
        }
    }

    /**
     * 配置拉取之前的默认参数配置
     *
     * @param params 默认参数JsonObject对象
     */
    public static void setDefaultValues(JSONObject params) {
        setDefaultValues(params, "", "");
    }


    /**
     * 配置拉取之前的默认参数配置
     */
    public static void setDefaultValues(JSONObject params, String appId, String templateCode) {
        RemoteConfigClient instance = RemoteConfigClient.getInstance(appId);
        if (instance == null) {
            return;
        }
        ConfigSession template = instance.configManager.getTemplate(templateCode);
        if (template != null) {
            template.initStore();
            try {
                synchronized (template.configLock) {
                    template.loadCachedConfigs();
                    // The params are merged into the existing localConfig rather than replacing
                    // it.
                    JsonUtils.mergeInto(params, template.localConfig);
                    RemoteConfigLogger.logInfo(String.format("set default params success , final result is %s", template.localConfig.toString(4)));
                    // Defaults are persisted with type information through wrapWithTypes, not as
                    // the plain localConfig text.
                    JSONObject wrap = JsonUtils.wrapWithTypes(template.localConfig);
                    // 1008: 本地默认配置的存储键
                    template.spStore.save(1008, wrap.toString());
                }
            } catch (JSONException e) {
                // A JSONException is only printed, and any merge already done stays in localConfig
                // in memory.
                e.printStackTrace();
            }
        }
    }

}
