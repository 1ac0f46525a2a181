/*
 * Holds per-appId state: the map of template sessions keyed by code, the preference storage and
 * the current client user ID. Each code is added only once, an empty code looks up "default", and
 * every lookup returns null while remote config is stopped for the appId. User IDs from server
 * responses are stored with an expiry in epoch seconds. Login and distinct IDs come from the
 * analytics provider, or are empty strings when there is none.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ApiResponse;
import cn.thinkingdata.remoteconfig.sp.PreferenceStorage;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.utils.AnalyticsUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 用于管理服务信息与配置信息(每个appId一个)
 * 通过templateCode区分各模版的配置，并管理用户ID
 */
public final class AppContext {


    public final String appId;
    /**
     * Every access in this class synchronizes on this map, and AccountChangeTask copies it under
     * the same lock.
     */
    public final HashMap<String, ConfigSession> templates = new HashMap<>();
    /**
     * Null until InitTask creates it, so the methods that save to it need that setup to have run
     * first.
     */
    public PreferenceStorage storage;
    public String clientUserId;
    public final Context context;


    /**
     * 构造函数
     *
     * @param settings 远程控制配置
     */
    public AppContext(Context context, TDRemoteConfigSettings settings) {
        this.appId = settings.appId;
        this.context = context;
        // The constructor registers the template of the settings that created this context.
        addTemplate(settings);
    }


    /**
     * 获取用户的登录ID
     */
    public final String getLoginId() {
        IAnalyticsProvider analyticsProvider = AnalyticsUtils.getAnalyticsProvider();
        if (analyticsProvider == null) {
            return "";
        }
        return analyticsProvider.getLoginId(appId);
    }

    /**
     * 获取指定模版的baseUrl
     *
     * @return 模版不存在时返回空字符串
     */
    public final String getBaseUrl(String templateCode) {
        ConfigSession template = getTemplate(templateCode);
        return template != null ? template.baseUrl : "";
    }

    /**
     * 保存userId及其过期时间（默认有效期30天）
     */
    public final void saveUserIdFromResponse(ApiResponse response) {
        long localUserId = 0;
        long userIdPeriod = 0;
        if (response.data != null
                && (localUserId = response.data.optLong("localUserId")) != 0) {
            storage.save(1006, localUserId);
            JSONObject templateInfo =
                    (response.data != null) ? response.data
                            .optJSONObject("templateInfo") : null;
            if (templateInfo != null) {
                userIdPeriod = templateInfo.optLong("userIdPeriod");
            }
            // A missing or non-positive period falls back to 30 days, which is 2,592,000 seconds.
            if (userIdPeriod <= 0) {
                userIdPeriod = 30 * 24 * 60 * 60;
            }
            // Example: a current time of 1,700,000,000 s with the default period gives an expiry
            // of 1,702,592,000.
            long expireTime = (System.currentTimeMillis() / 1000L) + userIdPeriod;
            storage.save(1007, expireTime);
        }
    }

    /**
     * 为某个模版添加存储结构
     *
     * @param settings 远程控制配置
     */
    public final boolean addTemplate(TDRemoteConfigSettings settings) {
        synchronized (this.templates) {
            // Duplicate codes are rejected and the first session is kept; the false result tells
            // init not to queue another InitTask.
            if (this.templates.containsKey(settings.templateCode)) {
                return false;
            } else {
                ConfigSession template = new ConfigSession(context, settings, this);
                this.templates.put(settings.templateCode, template);
                return true;
            }
        }
    }

    /**
     * 获取模版相关存储
     */
    public final ConfigSession getTemplate(String template) {
        if (SystemConfigManager.getInstance().isRCCStop(appId)) {
            return null;
        }
        synchronized (this.templates) {
            // TextUtils.isEmpty treats null as empty, so a null code also maps to "default".
            return TextUtils.isEmpty(template) ? templates.get("default") : templates.get(template);
        }
    }

    /**
     * 获取当前appId
     */
    public final String getAppId() {
        return appId;
    }

    /**
     * 获取匿名ID
     */
    public final String getDistinctId() {
        IAnalyticsProvider analyticsProvider = AnalyticsUtils.getAnalyticsProvider();
        if (analyticsProvider == null) {
            return "";
        }
        return analyticsProvider.getDistinctId(appId);
    }
}
