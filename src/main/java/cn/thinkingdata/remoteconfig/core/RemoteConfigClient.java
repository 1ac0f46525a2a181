/*
 * Runs remote configuration fetches for one app and answers value lookups from its templates'
 * sessions. Clients are kept per app id in the static instances map. requestConfig collects user
 * ids and a stored timestamp, builds the request parameters and hands them to fetchConfig.
 * fetchConfig sends a signed POST, applies a successful response to the template's ConfigSession
 * and otherwise picks a retry, a mode switch or giving up from the response code. getBoolean reads
 * through the same session and prefers a valid remote value over the local default.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.receiver.TDNetWorkObservable;
import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ApiResponse;
import cn.thinkingdata.remoteconfig.receiver.AnalyticsEventObserver;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.TaskDispatcher;
import cn.thinkingdata.remoteconfig.task.TaskScheduler;
import cn.thinkingdata.remoteconfig.user.LocalUserInfo;
import cn.thinkingdata.remoteconfig.utils.AnalyticsUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class RemoteConfigClient {
    /**
     * Shared across threads; getInstance reads it under its own monitor.
     */
    public static final HashMap<String, RemoteConfigClient> instances = new HashMap<>();
    public static String defaultAppId;
    public final Context context;
    public final AppContext configManager;
    /**
     * Template ids whose fetch was skipped for lack of network. It is guarded by its own monitor,
     * and the same id can be added more than once.
     */
    public final ArrayList<String> pendingTemplates;
    public boolean observerRegistered = false;

    static {
        // Runs once when the class is loaded, so a single AnalyticsEventObserver serves every
        // client.
        TDAnalyticsObservable.getInstance().registerObserver(new AnalyticsEventObserver());
    }

    public RemoteConfigClient(Context context, TDRemoteConfigSettings settings) {
        // Only the application context is kept, not the one passed in.
        this.context = context.getApplicationContext();
        this.configManager = new AppContext(this.context, settings);
        this.pendingTemplates = new ArrayList<>();
    }

    /**
     * A null or empty app id falls back to defaultAppId; returns null when no client is registered
     * under the chosen id.
     */
    public static RemoteConfigClient getInstance(String appId) {
        synchronized (instances) {
            if (TextUtils.isEmpty(appId)) {
                return instances.get(defaultAppId);
            }
            return instances.get(appId);
        }
    }

    public static void registerNetworkObserver(RemoteConfigClient client) {
        // The flag limits each client to one network listener however often this is called.
        if (!client.observerRegistered) {
            client.observerRegistered = true;
            NetworkChangeListener listener = new NetworkChangeListener(client);
            TDNetWorkObservable.getInstance(client.context).addNetWorkObserver(listener);
        }
    }

    public static void scheduleFetch(RemoteConfigClient client) {
        // The fetch work runs on TaskDispatcher rather than on the calling thread.
        PendingFetchTask task = new PendingFetchTask(client);
        TaskDispatcher.getInstance().execute(task);
    }

    /**
     * Does nothing when the template has no session. The count is incremented before the throttle
     * check, so a throttled attempt still counts.
     */
    public final void fetchConfig(String templateId, int retryCount, JSONObject params, boolean useThrottle) {
        if (!NetWorkUtils.isNetWorkAvailable(this.context)) {
            // Remembered so the fetch can be repeated once the network is back
            synchronized (this.pendingTemplates) {
                this.pendingTemplates.add(templateId);
            }
            return;
        }
        ConfigSession session = this.configManager.getTemplate(templateId);
        if (session != null) {
            session.incrementFetchCount();
            if (useThrottle && session.isFetchThrottled()) {
                return;
            }
            try {
                TEHttpClient httpClient = new TEHttpClient.Builder()
                        .readTimeout(30000)
                        .connectTimeout(30000)
                        .build();
                // The compact body is both signed and sent; the indented form below is only for
                // the log.
                String body = params.toString();
                long serverTime = AnalyticsUtils.getServerTime();
                // The sign covers the server time and the body, and the same time goes out in the
                // timestamp header, so both must use this one value.
                String sign = RemoteConfigUtils.calculateSign(serverTime + "", body);
                RemoteConfigLogger.logInfo(String.format("fetch config start with appId = %s\uff0ctemplate = %s\uff0cparams = %s",
                        this.configManager.getAppId(), templateId, params.toString(4)));
                String url = this.configManager.getBaseUrl(templateId);

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("sign", sign)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Connection", "close")
                        .addHeader("device_id", TDPresetModel.getInstance(this.context).getDeviceId())
                        .addHeader("template_code", session.getTemplateCode())
                        .addHeader("timestamp", serverTime + "")
                        .addHeader("appid", this.configManager.getAppId())
                        .post(body)
                        .build();
                ApiResponse response = RemoteConfigUtils.parseResponse(
                        httpClient.newCall(request).execute(),
                        this.configManager.getAppId()
                );
                // Code 0: the user id from the response is saved before the session applies the
                // config.
                if (response.code == 0) {
                    RemoteConfigLogger.logInfo(String.format("get remote config success = %s",
                            response.data.toString(4)));
                    this.configManager.saveUserIdFromResponse(response);
                    session.applyResponse(response);
                    return;
                }
                RemoteConfigLogger.logError(String.format("get remote config fail with reason %s",
                        response.msg));
                // Codes -1 to -99 report a debug failure and hand a later retry to the scheduler.
                if (response.code < 0 && response.code > -100) {
                    session.reportDebugFailure(response.code);
                    TaskScheduler.getInstance().scheduleRetry(this.configManager.getAppId(), templateId);
                    return;
                }
                // Codes -100 to -200 and -201 retry inline after a blocking 3 s sleep. retryCount
                // counts total attempts, so 3 gives calls with 3, 2 and 1, then stops when
                // nextRetry reaches 0.
                if ((response.code <= -100 && response.code >= -200) || response.code == -201) {
                    int nextRetry = retryCount - 1;
                    if (nextRetry > 0) {
                        RemoteConfigLogger.logInfo("retry fetch after 3 seconds");
                        Thread.sleep(3000L);
                        this.fetchConfig(templateId, nextRetry, params, useThrottle);
                        return;
                    }
                    return;
                }
                // -202 and -203 move the session out of debug mode; server errors 500 to 599,
                // -10001 and -10002 give up without a retry; any other code is retried by the
                // scheduler.
                if (response.code == -202 || response.code == -203) {
                    session.switchToNormal();
                    return;
                } else if ((response.code >= 500 && response.code < 600) || response.code == -10001 || response.code == -10002) {
                    return;
                } else {
                    TaskScheduler.getInstance().scheduleRetry(this.configManager.getAppId(), templateId);
                    return;
                }
            } catch (Exception e) {
                RemoteConfigLogger.logException(e);
            }
        }
    }

    public final void requestConfig(String templateId, int retryCount, boolean useThrottle) {
        // Stops before any work when the system config has stopped this app.
        if (SystemConfigManager.getInstance().isRCCStop(this.configManager.appId)) {
            return;
        }
        String loginId = this.configManager.getLoginId();
        String distinctId = this.configManager.getDistinctId();
        String clientUserId = this.configManager.clientUserId;
        // The value under 1007 is a deadline in epoch seconds, with -1 meaning none. While it has
        // not passed, the value under 1006 is sent as the timestamp. With deadline 1,000, a clock
        // of 999 uses it, while 1,001 clears both to -1 and sends -1.
        long storedTtl = (Long) this.configManager.storage.get(1007);
        long timestamp = -1L;
        if (storedTtl != -1L) {
            long currentTime = System.currentTimeMillis() / 1000L;
            if (currentTime <= storedTtl) {
                timestamp = (Long) this.configManager.storage.get(1006);
            } else {
                this.configManager.storage.save(1006, -1L);
                this.configManager.storage.save(1007, -1L);
                RemoteConfigLogger.logInfo("local userId has expired and has been cleared");
            }
        }
        LocalUserInfo localUserInfo = new LocalUserInfo(loginId, distinctId, clientUserId, timestamp);
        ConfigSession session = this.configManager.getTemplate(templateId);
        JSONObject requestParams = RemoteConfigUtils.buildRequestParams(this.context, this.configManager.appId, session, localUserInfo);
        this.fetchConfig(templateId, retryCount, requestParams, useThrottle);
    }

    /**
     * Returns false for an unknown template or a null key. initStore must run first because
     * loadCachedConfigs reads spStore. Holding configLock keeps applyResponse from swapping
     * remoteConfig mid-read.
     */
    public final boolean getBoolean(String key, String templateId) {
        ConfigSession session = this.configManager.getTemplate(templateId);
        if (session == null || key == null) {
            return false;
        }
        session.initStore();
        synchronized (session.configLock) {
            session.loadCachedConfigs();
            // The remote value is used only if the config is unexpired or uses "next", its type
            // matches the local default and the key exists. Otherwise the local default is read,
            // which yields false when absent.
            if (session.isConfigValid() && session.hasMatchingType(key) && session.remoteConfig.has(key)) {
                RemoteConfigLogger.logInfo("use remote config");
                return session.remoteConfig.optBoolean(key);
            }
            RemoteConfigLogger.logInfo("use default config");
            return session.localConfig.optBoolean(key);
        }
    }
}
