/*
 * Public entry of the data library: one agent per app id turns events and user operations into
 * EventData and hands them to DataReporter. The first sharedInstance or init call starts the
 * shared services once. Each new agent then loads its persisted login id, fid, first start time
 * and active days from ConfigStore, updates them, and asynchronously asks the server for event
 * filters and, when none is stored, a fid. The answers land in the shared AppInfo through
 * DataCallback. Super properties are static, so every agent merges the same set.
 */
package com.zenratra.sdk.dataacqu;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import app.core.CommonUtils;
import app.core.ConfigStore;
import app.core.HttpHelper;
import app.core.NetworkTypeDetector;
import app.core.StringChecks;
import app.core.TimeCalibrator;
import app.log.Logger;
import app.report.DataReporter;

import callbacks.ExitCallback;
import callbacks.RegionCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data acquisition API: one agent per appId, sharing storage, clock and sending.
 */
public class YFDataAgent {
    /**
     * A plain HashMap, touched only inside synchronized sharedInstance, which keeps one agent per
     * appId.
     */
    private static final Map<String, YFDataAgent> instances = new HashMap<String, YFDataAgent>();
    /**
     * Shared by every agent and guarded by the class lock through the synchronized static
     * accessors.
     */
    private static JSONObject superProperties = new JSONObject();
    /**
     * Volatile and set only by deBugDevice; nothing here resets it.
     */
    private static volatile boolean debugDevice;
    /**
     * Guarded by the class lock in init; makes the services start at most once.
     */
    private static boolean initialized;

    private final String appId;
    private volatile String loginId;

    /**
     * Starts storage, the clock calibration, periodic sending and the cleaning of expired rows, once.
     *
     * @param config settings replacing DataAcquConfig's, or null to keep them
     */
    public static synchronized void init(Context context, DataAcquConfig config) {
        // A non-null config replaces the shared one on every call, even after initialization;
        // services started earlier keep running.
        if (config != null) {
            DataAcquConfig.instance = config;
        }
        if (initialized) {
            return;
        }
        initialized = true;
        // The application context, so the long-lived services never hold a shorter-lived context.
        Context app = context.getApplicationContext();
        ConfigStore.init(app);
        NetworkTypeDetector.init(app);
        // Until calibration finishes, newData marks records with dataStatus 1.
        TimeCalibrator.getInstance().start();
        DataReporter.getInstance().init(app);
        DataReporter.getInstance().startPeriodicSend();
        DataReporter.getInstance().cleanData();
    }

    /**
     * The agent of appId; a new one loads what is stored for the appId and asks for its config and fid.
     */
    public static synchronized YFDataAgent sharedInstance(Context context, String appId) {
        // Passing null keeps any config set earlier, and makes sure ConfigStore is ready before
        // the constructor reads it.
        init(context, null);
        YFDataAgent agent = instances.get(appId);
        if (agent == null) {
            agent = new YFDataAgent(appId);
            instances.put(appId, agent);
        }
        return agent;
    }

    private YFDataAgent(String appId) {
        this.appId = appId;
        DataAcquConfig config = DataAcquConfig.getInstance();
        ConfigStore store = ConfigStore.getInstance();
        // Only the first agent fills appId and deviceId; later agents see them set and leave them.
        // deviceId must be set before fetchFid sends it.
        if (StringChecks.isEmpty(config.appId)) {
            config.appId = appId;
        }
        if (StringChecks.isEmpty(config.deviceId)) {
            config.deviceId = getBid();
        }
        // Loaded from storage only when no region is known yet; getRegion keeps the stored value
        // current.
        if (config.region == null) {
            config.region = store.getString("__reg");
        }
        loginId = store.getString("__login_id_" + appId);
        AppInfo info = AppInfo.forAppId(appId);
        info.fid = store.getString("__fid_" + appId);
        long now = TimeCalibrator.getInstance().currentTimeMillis();
        String first = store.getString("__first_start_time_" + appId);
        // Stored on the first launch and rewritten unchanged later: the first launch at time T
        // stores T, and every later launch reads back T.
        info.firstStartTime = StringChecks.isEmpty(first) ? now : Long.parseLong(first);
        store.putString("__first_start_time_" + appId, String.valueOf(info.firstStartTime));
        // 每个新的一天启动时活跃天数加 1
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now));
        // Worked example: the stored day is yesterday's yyyyMMdd with count 3, so today differs,
        // the count becomes 4 and today is stored. A second start on the same day matches and
        // keeps 4. The day follows the device's default time zone applied to the calibrated time.
        info.activeDays = store.getInt("__activite_days_" + appId, 0);
        if (!today.equals(store.getString("__active_day_" + appId))) {
            info.activeDays++;
            store.putInt("__activite_days_" + appId, info.activeDays);
            store.putString("__active_day_" + appId, today);
        }
        // Both requests are asynchronous; until they answer, filters stay empty and records carry
        // a null fid.
        fetchConfig();
        if (StringChecks.isEmpty(info.fid)) {
            fetchFid();
        }
    }

    public static boolean getDebugDevice() {
        return debugDevice;
    }

    /**
     * Makes this device a test device: data goes to the test URLs.
     */
    public static void deBugDevice() {
        debugDevice = true;
    }

    /**
     * Adds the properties to the super properties carried in every later event.
     */
    public static synchronized void setSuperProperties(JSONObject properties) {
        // Merges: a key already present is overwritten, and other keys are kept.
        copy(properties, superProperties);
    }

    public static synchronized JSONObject getSuperProperties() {
        // A fresh top-level object, so trackEvent can add keys without changing the shared set.
        JSONObject result = new JSONObject();
        copy(superProperties, result);
        return result;
    }

    public static synchronized void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    public static synchronized void unsetSuperProperty(String name) {
        superProperties.remove(name);
    }

    private static void copy(JSONObject from, JSONObject to) {
        if (from == null) {
            return;
        }
        // A key that fails to copy is logged and skipped; the remaining keys are still copied.
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                to.put(key, from.get(key));
            } catch (JSONException e) {
                Logger.error("copy property error:" + e.getMessage());
            }
        }
    }

    /**
     * Saves an event whose props are the super properties overlaid with the given ones (may be null).
     */
    public void trackEvent(String eventName, JSONObject properties) {
        JSONObject props = getSuperProperties();
        // Event properties win on a clash: super {a:1,b:2} with {b:3} gives {a:1,b:3}.
        copy(properties, props);
        DataReporter.getInstance().saveEvent(newData("event", eventName, props));
    }

    public void userSet(String json) {
        saveUser("user_set", json);
    }

    public void userSetOnce(String json) {
        saveUser("user_setonce", json);
    }

    public void userAdd(String json) {
        saveUser("user_add", json);
    }

    /**
     * The props carry the region as __reg; an unknown one ("") is filled when the record is read.
     */
    private void saveUser(String dataType, String json) {
        try {
            // json must be object text; unparsable text is logged and nothing is saved.
            JSONObject props = new JSONObject(json);
            String region = DataAcquConfig.getInstance().region;
            // Overwrites any __reg the caller passed.
            props.put("__reg", region == null ? "" : region);
            DataReporter.getInstance().saveUser(newData(dataType, null, props));
        } catch (JSONException e) {
            Logger.error(dataType + " bad properties:" + e.getMessage());
        }
    }

    private EventData newData(String dataType, String eventName, JSONObject props) {
        AppInfo info = AppInfo.forAppId(appId);
        TimeCalibrator clock = TimeCalibrator.getInstance();
        EventData data = new EventData();
        data.appId = appId;
        data.dataType = dataType;
        data.eventName = eventName;
        data.props = props;
        // fid, login id and app state are copied at creation, so later changes do not reach
        // records already made.
        data.fid = info.fid;
        data.loginId = loginId;
        // Reflects the calibration state at the moment of creation.
        data.dataStatus = clock.calibrated ? 2 : 1;
        // Time since boot, unaffected by wall-clock changes, saved alongside eventMs.
        data.elapsedRealTime = SystemClock.elapsedRealtime();
        data.eventMs = clock.currentTimeMillis();
        data.firstStartTime = info.firstStartTime;
        data.activeDays = info.activeDays;
        return data;
    }

    /**
     * Later records carry loginId as __login_id.
     *
     * @param extra not used by this SDK (the engine bridge passes "")
     */
    public void login(String loginId, String extra) {
        // Persisted per appId so the constructor reloads it after a restart.
        this.loginId = loginId;
        ConfigStore.getInstance().putString("__login_id_" + appId, loginId);
    }

    public void flush() {
        DataReporter.getInstance().requestFlush();
    }

    public void exitApp(ExitCallback callback) {
        // flush only requests a send; the callback runs straight after on this thread without
        // waiting for it.
        flush();
        callback.onExit();
    }

    /**
     * Asks the REG URL for the region; a known region is also kept for getGeo and user records.
     */
    public void getRegion(final RegionCallback callback) {
        // The REG URL is not per app, and the region it returns is stored process-wide in
        // DataAcquConfig.
        HttpHelper.getAsync(HttpHelper.getUrl(HttpHelper.REG), null, null, false, new DataCallback() {
            @Override
            void onData(JSONObject data) {
                // An answer without "region" gives "", which is still stored and passed to the
                // callback.
                String region = data.optString("region");
                DataAcquConfig.getInstance().region = region;
                ConfigStore.getInstance().putString("__reg", region);
                callback.onSuccess(region);
            }

            @Override
            void onError(String message) {
                callback.onFailure(message);
            }
        });
    }

    /**
     * The region known so far, null when none.
     */
    public String getGeo() {
        return DataAcquConfig.getInstance().region;
    }

    public String getYFDataFid() {
        return AppInfo.forAppId(appId).fid;
    }

    /**
     * This device's id: a random id made on first use and kept.
     */
    public String getBid() {
        // One bid per device: the key carries no app id, so all agents share it.
        String bid = ConfigStore.getInstance().getString("__bid");
        if (StringChecks.isEmpty(bid)) {
            bid = CommonUtils.randomUuid();
            ConfigStore.getInstance().putString("__bid", bid);
        }
        return bid;
    }

    public long getFirstStartTime() {
        return AppInfo.forAppId(appId).firstStartTime;
    }

    public int getActiviteDays() {
        return AppInfo.forAppId(appId).activeDays;
    }

    private void fetchConfig() {
        HttpHelper.getAsync(HttpHelper.getUrlForAppid(HttpHelper.CONFIG, appId), null, null, false, new DataCallback() {
            @Override
            void onData(JSONObject data) throws JSONException {
                // Built in a fresh map and swapped in at the end, so readers of the volatile field
                // never see a half-filled map. A malformed answer throws before the swap and keeps
                // the old filters.
                Map<String, List<String>> filters = new HashMap<String, List<String>>();
                JSONObject json = data.getJSONObject("filters");
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONArray values = json.getJSONArray(key);
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < values.length(); i++) {
                        list.add(values.getString(i));
                    }
                    filters.put(key, list);
                }
                AppInfo.forAppId(appId).filters = filters;
            }
        });
    }

    private void fetchFid() {
        String url = HttpHelper.getUrlForAppid(HttpHelper.FID, appId) + "?did=" + Uri.encode(DataAcquConfig.getInstance().deviceId);
        HttpHelper.getAsync(url, null, null, false, new DataCallback() {
            @Override
            void onData(JSONObject data) throws JSONException {
                // A missing fid throws here and is logged by onError; the fid stays empty until a
                // later start tries again.
                String fid = data.getString("fid");
                AppInfo.forAppId(appId).fid = fid;
                // Persisted so later starts skip fetchFid.
                ConfigStore.getInstance().putString("__fid_" + appId, fid);
            }
        });
    }

    /**
     * Hands the "data" of a {"code":0,"data":{...}} answer to onData, and any other answer or error to onError.
     */
    private abstract static class DataCallback implements HttpHelper.Callback {
        /**
         * May throw JSONException for missing or mistyped fields; onSuccess routes it to onError.
         */
        abstract void onData(JSONObject data) throws JSONException;

        /**
         * By default failures are only logged; getRegion overrides this to inform its callback.
         */
        void onError(String message) {
            Logger.error("request failed:" + message);
        }

        @Override
        public void onSuccess(HttpHelper.HttpResponse response) {
            try {
                JSONObject json = new JSONObject(response.body);
                // A missing code counts as -1, a failure: {"code":3,"msg":"x"} gives onError("x"),
                // and {"code":3} passes the whole body.
                if (json.optInt("code", -1) == 0) {
                    onData(json.getJSONObject("data"));
                } else {
                    onError(json.optString("msg", response.body));
                }
            } catch (JSONException e) {
                // Catches both unparsable bodies and exceptions thrown from onData.
                onError(e.getMessage());
            }
        }

        @Override
        public void onFailure(HttpHelper.HttpResponse response) {
            // The transport error message is preferred; otherwise the text is "statusCode:body".
            onError(response.errorMessage != null ? response.errorMessage : response.statusCode + ":" + response.body);
        }
    }
}
