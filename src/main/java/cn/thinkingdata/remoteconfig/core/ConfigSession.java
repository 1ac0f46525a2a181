/*
 * Holds the fetched and default configuration for one template of one app and decides whether the
 * fetched values may be used. A fetch response goes through applyResponse, which updates the
 * throttle counters and the expiry time, writes config and type data to spStore and, for the
 * "immediately" strategy, replaces remoteConfig at once. Readers call initStore, then
 * loadCachedConfigs, isConfigValid and hasMatchingType under configLock. isFetchThrottled and
 * switchToNormal post work to the shared TaskScheduler, and buildBaseUrl derives the endpoint from
 * the server URL and the current mode.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ApiResponse;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sp.TemplateConfigStore;
import cn.thinkingdata.remoteconfig.task.FetchTask;
import cn.thinkingdata.remoteconfig.task.TaskScheduler;
import cn.thinkingdata.remoteconfig.utils.AnalyticsUtils;
import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigSession {
    /**
     * Static, so the debug failure is reported at most once per process across all sessions, not
     * once per template.
     */
    public static boolean debugWarned;
    public final Context context;
    public final TDRemoteConfigSettings settings;
    public final AppContext manager;
    /**
     * Volatile because initStore creates it lazily with double-checked locking; it is null until
     * initStore runs, and applyResponse and loadCachedConfigs use it without a check.
     */
    public volatile TemplateConfigStore spStore;
    public final Object lock = new Object();
    public final HashMap customFetchParams = new HashMap();
    /**
     * Used only as the monitor that guards reads and replacement of remoteConfig; it is never
     * filled.
     */
    public final JSONObject configLock = new JSONObject();
    public JSONObject localConfig;
    public JSONObject remoteConfig;
    public String activationStrategy;
    /**
     * Absolute expiry in epoch seconds, 0 until a response is applied or a cached payload is
     * loaded.
     */
    public long expirationTime;
    public int fetchCount = 0;
    public long lastFetchTime = 0L;
    /**
     * Minute index (epoch seconds / 60) of the last applied response; fetchCount counts fetches
     * within that minute.
     */
    public long lastFetchMinute;
    public String baseUrl;

    public ConfigSession(Context context, TDRemoteConfigSettings settings, AppContext manager) {
        this.context = context;
        this.settings = settings;
        this.manager = manager;
    }

    /**
     * Debug mode is exempt from counting, in line with isFetchThrottled never throttling in debug.
     */
    public final void incrementFetchCount() {
        if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            return;
        }
        this.fetchCount++;
    }

    public final void reportDebugFailure(int errorCode) {
        if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            if (debugWarned) {
                return;
            }
            debugWarned = true;
            AnalyticsUtils.trackPullResult(settings.appId, errorCode);
        }
    }

    /**
     * Does nothing when the response has no data. The first applied response in a new minute
     * resets fetchCount to 1, so the second and third fetches in that minute pass and the fourth,
     * with fetchCount 4, is deferred by isFetchThrottled.
     */
    public final void applyResponse(ApiResponse response) {
        long expirationPeriod;
        if (response.data != null) {
            if (settings.mode != TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
                long currentMinute = (System.currentTimeMillis() / 1000L) / 60L;
                if (currentMinute != this.lastFetchMinute) {
                    this.fetchCount = 1;
                }
                this.lastFetchMinute = currentMinute;
                this.lastFetchTime = System.currentTimeMillis();
            }
            JSONObject config = response.data.optJSONObject("config");
            JSONObject type = response.data.optJSONObject("type");
            JSONObject templateInfo = response.data.optJSONObject("templateInfo");
            if (templateInfo != null) {
                // Set only when templateInfo is present, so an earlier strategy stays in force
                // otherwise.
                this.activationStrategy = templateInfo.optString("activationStrategy");
                expirationPeriod = templateInfo.optLong("expirationPeriod");
            } else {
                expirationPeriod = 0L;
            }
            // Fall back to 12 hours when the server gives no validity period
            if (expirationPeriod <= 0L) {
                expirationPeriod = 43200L;
            }
            // Example: with no expirationPeriod and a clock of 1,000 s, expirationTime becomes
            // 1,000 + 43,200 = 44,200.
            this.expirationTime = (System.currentTimeMillis() / 1000L) + expirationPeriod;

            JSONObject cachePayload = new JSONObject();
            try {
                cachePayload.put("config", config);
                cachePayload.put("type", type);
                // The key says expirationPeriod, but the stored value is the absolute expiry,
                // which loadCachedConfigs reads straight back into expirationTime.
                cachePayload.put("expirationPeriod", this.expirationTime);
                // Written for every applied response whatever the strategy; loadCachedConfigs
                // reads this same slot 1002 into remoteConfig.
                this.spStore.save(1002, cachePayload.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With any other strategy the in-memory remoteConfig stays as it was and the new
            // values exist only in the store.
            if (TextUtils.equals(this.activationStrategy, "immediately")) {
                JsonUtils.restoreDates(config, type);
                synchronized (this.configLock) {
                    // A fresh object replaces the old one under configLock, so readers holding the
                    // lock see either the whole old or the whole new config; keys absent from the
                    // new config disappear.
                    this.remoteConfig = new JSONObject();
                    if (config != null) {
                        try {
                            JsonUtils.mergeInto(config, this.remoteConfig);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Observers are notified only on this path, after the lock is released.
                TDRemoteConfigObservable.getInstance().notifyOnConfigApplySuccess(
                        this.settings.appId,
                        this.settings.templateCode,
                        this.manager.clientUserId
                );
            }
        }
    }

    /**
     * Decides whether the remote value for a key may be used. With no local default any remote
     * value is accepted, and with a local default but no remote value it is rejected. Otherwise
     * the runtime classes must match, so local Integer 5 against remote String "5" returns false.
     * Both configs must already be loaded.
     */
    public final boolean hasMatchingType(String key) {
        Object localValue = this.localConfig.opt(key);
        Object remoteValue = this.remoteConfig.opt(key);
        if (localValue == null) {
            return true;
        }
        if (remoteValue == null) {
            return false;
        }
        boolean match = TextUtils.equals(localValue.getClass().getName(), remoteValue.getClass().getName());
        if (!match) {
            RemoteConfigLogger.logInfo(String.format("the types of local data and remote data are different , key = %s",
                    key));
        }
        return match;
    }

    public final void initStore() {
        // Double-checked: the outer test avoids locking once the store exists, and the inner test
        // stops two threads that both saw null from creating two stores.
        if (this.spStore == null) {
            synchronized (this.lock) {
                if (this.spStore == null) {
                    this.spStore = new TemplateConfigStore(this.context, this.settings.appId, this.settings.templateCode);
                }
            }
        }
    }

    /**
     * Acts only in debug mode, so calls after the first change nothing. baseUrl is rebuilt first
     * so that later fetches use the /get path.
     */
    public final void switchToNormal() {
        if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            this.settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
            this.buildBaseUrl();
            TaskScheduler scheduler = TaskScheduler.getInstance();
            FetchTask task = new FetchTask(this.settings.appId, this.settings.templateCode);
            // Move the template from the debug queue to the regular fetch queue
            scheduler.debugTasks.remove(task);
            // Message 2 is cancelled only when no debug tasks remain, which leaves other
            // templates' debug work running.
            if (scheduler.debugTasks.size() == 0) {
                scheduler.handler.removeMessages(2);
            }
            if (!scheduler.normalTasks.contains(task)) {
                task.debug = false;
                scheduler.normalTasks.add(task);
                // Message 1 is posted once with a 30 s delay; an already pending one is left in
                // place.
                if (!scheduler.handler.hasMessages(1)) {
                    scheduler.handler.sendEmptyMessageDelayed(1, 30000L);
                }
            }
        }
    }

    public final HashMap getCustomFetchParams() {
        return this.customFetchParams;
    }

    public final String getTemplateCode() {
        // The template code "default" is sent as an empty string.
        return TextUtils.equals(this.settings.templateCode, "default") ? "" : this.settings.templateCode;
    }

    /**
     * Returns false in debug mode or when no response has been applied in the current minute. When
     * throttled it also posts message 3 carrying a FetchTask for this template after 60 s, so the
     * caller simply drops the current fetch.
     */
    public final boolean isFetchThrottled() {
        if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            return false;
        }
        long currentMinute = (System.currentTimeMillis() / 1000L) / 60L;
        if (currentMinute != this.lastFetchMinute) {
            return false;
        }
        // More than three fetches within the same minute are postponed by 60 seconds
        boolean throttled = this.fetchCount > 3;
        if (throttled) {
            RemoteConfigLogger.logInfo("fetch config too frequently , try again 60s later");
            TaskScheduler scheduler = TaskScheduler.getInstance();
            FetchTask task = new FetchTask(this.settings.appId, this.settings.templateCode);
            Message message = Message.obtain();
            message.what = 3;
            message.obj = task;
            scheduler.handler.sendMessageDelayed(message, 60000L);
        }
        return throttled;
    }

    public final boolean isConfigValid() {
        // The "next" strategy ignores expiry entirely.
        if (TextUtils.equals(this.activationStrategy, "next")) {
            return true;
        }
        long currentSeconds = System.currentTimeMillis() / 1000L;
        boolean expired = currentSeconds > this.expirationTime;
        if (expired) {
            RemoteConfigLogger.logInfo("remote config is expired");
        }
        // A zero expirationTime also counts as expired, so it fails and logs the expiry message.
        return this.expirationTime != 0 && !expired;
    }

    /**
     * Loads each config from the store at most once. The field is set to an empty object before
     * parsing, so an unparsable payload leaves it empty and is not read again. Dates are restored
     * from the type object before merging.
     */
    public final void loadCachedConfigs() {
        if (this.localConfig == null) {
            this.localConfig = new JSONObject();
            String localPayload = this.spStore.get(1008);
            try {
                JSONObject payload = new JSONObject(localPayload);
                JSONObject config = payload.optJSONObject("config");
                JsonUtils.restoreDates(config, payload.optJSONObject("type"));
                if (config != null) {
                    JsonUtils.mergeInto(config, this.localConfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (this.remoteConfig == null) {
            this.remoteConfig = new JSONObject();
            String remotePayload = this.spStore.get(1002);
            try {
                JSONObject payload = new JSONObject(remotePayload);
                JSONObject config = payload.optJSONObject("config");
                JSONObject type = payload.optJSONObject("type");
                // Restores the absolute expiry that applyResponse stored under expirationPeriod.
                this.expirationTime = payload.optLong("expirationPeriod");
                JsonUtils.restoreDates(config, type);
                if (config != null) {
                    JsonUtils.mergeInto(config, this.remoteConfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final void buildBaseUrl() {
        try {
            URL url = new URL(this.settings.serverUrl);
            this.baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "");
            if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
                this.baseUrl = this.baseUrl + "/v1/remote-config/debug";
            } else {
                this.baseUrl = this.baseUrl + "/v1/remote-config/get";
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
