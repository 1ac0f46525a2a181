/*
 * Collects event and user records, drops those matching per-app filters, stores the rest through
 * EventStore on a thread pool, and uploads batches over HTTP. saveEvent and saveUser tag the
 * record and hand it to SaveEventTask, which saves it and calls sendData once the stored count
 * reaches the configured limit; a periodic timer and requestFlush also call sendData. sendData
 * keeps the outgoing payload in ConfigStore until a success response arrives, so a failed upload
 * is resent as the same payload with a higher attempt count. init must run first because it sets
 * the static database and starts the handler thread; when an older database file exists it also
 * starts a timer that runs sendV3. The static volatile flags let only one upload per channel be in
 * flight.
 */
package app.report;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.core.CommonUtils;
import app.core.ConfigStore;
import app.core.EventJsonConverter;
import app.core.HttpHelper;
import app.core.NetworkTypeDetector;
import app.core.StringChecks;
import app.core.TimeCalibrator;
import app.log.Logger;

import com.zenratra.sdk.dataacqu.AppInfo;
import com.zenratra.sdk.dataacqu.DataAcquConfig;
import com.zenratra.sdk.dataacqu.EventData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DataReporter {

    private static DataReporter instance;
    /**
     * Three core threads, up to five, and a queue of 50; when all are busy and the queue is full,
     * execute throws RejectedExecutionException, which submitSave catches and logs, so that event
     * is dropped.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5, 1L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(50));
    /**
     * Static and set only by init, so every caller shares these stores.
     */
    private static EventStore database;
    private static DataStore dataStore;
    private static boolean initialized;
    Timer timer = null;
    /**
     * True while no v5 upload is running; sendData clears it before posting, and each later exit
     * path and each HTTP callback sets it back to true.
     */
    private static volatile boolean v5SendReady = true;
    /**
     * Same role for the sendV3 upload; cleared before the cached legacy payload is posted and set
     * back in the callbacks and the empty-data paths.
     */
    private static volatile boolean v3SendReady = true;

    private HandlerThread handlerThread = null;
    private Handler handler = null;

    private DataReporter() {
    }

    public static DataReporter getInstance() {
        if (instance == null) {
            instance = new DataReporter();
        }

        return instance;
    }

    /**
     * Trigger codes for sendData; the periodic timer passes 1 and the count limit passes 2 as
     * plain literals.
     */
    public static final int CHECK_PAUSE = 3;
    public static final int CHECK_FLUSH = 4;


    /**
     * Keeps only fields whose value is neither null nor the empty string, then returns true if any
     * filter key's field value appears in that key's list. Example: filter {"channel": ["test"]}
     * with json {"channel": "test"} returns true and the record is not stored.
     */
    private boolean isFiltered(Map<String, List<String>> filter, JSONObject json) {
        Map<String, Object> jsonMap = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = null;
            try {
                value = json.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (value != null && !value.equals("")) {
                jsonMap.put(key, value);
            }
        }
        for (Map.Entry<String, List<String>> entry : filter.entrySet()) {
            String filterK = entry.getKey();
            List<String> filterV = entry.getValue();
            Object data = jsonMap.get(filterK);
            // contains compares with equals, so a numeric field 5 does not match the string "5"; a
            // field that is missing or empty yields null, which matches only if the list holds
            // null.
            if (filterV.contains(data)) {
                Logger.debug("不进行打点 当前含过滤字段 key:" + filterK + " value:" + jsonMap.get(filterK));
                return true;
            }
        }
        return false;
    }

    /**
     * Save event data task
     */
    private class SaveEventTask implements Runnable {

        private EventData event;

        public SaveEventTask(EventData event) {
            this.event = event;
        }

        /**
         * Filtered records return before saving, so they are neither stored nor counted toward the
         * upload limit.
         */
        @Override
        public void run() {
            try {
                JSONObject jsonObject = EventJsonConverter.toJson(event);
                AppInfo appSetting = AppInfo.forAppId(event.appId);
                boolean isFiltered = isFiltered(appSetting.filters, jsonObject);
                if (isFiltered) {
                    return;
                }
                database.saveData(event.type, jsonObject);
                // Nested so that a failed count after a successful save is logged separately and
                // does not report the save as failed.
                try {
                    long eventCount = database.getEventCount();
                    // The v5SendReady check avoids queuing a send while one is in flight; sendData
                    // still applies its own two-second throttle.
                    if (eventCount >= DataAcquConfig.limit && v5SendReady) {
                        sendData(2);
                    }
                } catch (Exception e) {
                    Logger.error("getEventCount failed exception: " + e.getMessage());
                }
            } catch (Exception e) {
                Logger.error("Save data failed exception: " + e.getMessage());
            }
        }
    }

    /**
     * Submit a task to save the event data
     *
     * @param event The data to saved.
     */
    private void submitSave(final EventData event) {
        try {
            executor.execute(new SaveEventTask(event));
        } catch (Exception e) {
            Logger.error("Save data threadPoolExecutor execute failed exception: " + e.getMessage());
        }
    }


    /**
     * Needs network and calibrated time. Uses the payload cached under "data_cache" or builds one
     * from dataStore as md5#payload; writes it to the cache before posting, so a failed post is
     * retried with the same payload on the next timer run, and success removes it.
     */
    private void sendV3(final Context context) {
        boolean isNetwork = NetworkTypeDetector.getInstance().isNetworkAvailable();
        boolean isCal = TimeCalibrator.getInstance().isCalibrated();
        Logger.debug("Test--DBV3--send check v3 isNetworkAvailable:" + isNetwork + ",isCalibrated:" + isCal + " ,hasSendv3: " + v3SendReady);
        if (!isNetwork || !isCal) {
            return;
        }
        if (!v3SendReady) {
            return;
        }
        v3SendReady = false;
        String cacheData = ConfigStore.getInstance().getString("data_cache");
        if (StringChecks.isBlank(cacheData)) {
            if (dataStore == null) {
                return;
            }
            String v3Payload = dataStore.readPayload();
            // No legacy data left: the database file is deleted, which makes the init timer cancel
            // itself on its next run.
            if (StringChecks.isBlank(v3Payload)) {
                database.deleteDatabaseFile(context);
                v3SendReady = true;
                return;
            }
            cacheData = CommonUtils.md5(v3Payload) + "#" + v3Payload;
        }
        if (StringChecks.isBlank(cacheData)) {
            database.deleteDatabaseFile(context);
            v3SendReady = true;
            return;
        }
        ConfigStore.getInstance().putString("data_cache", cacheData);

        long time = TimeCalibrator.getInstance().currentTimeMillis() / 1000;
        // Body is seconds#md5#payload, e.g. "1000#<md5>#<payload>" when calibrated time is 1000000
        // ms.
        final String v3Payload = time + "#" + cacheData;
        try {
            HttpHelper.postAsync(HttpHelper.getUrlForAppid("V3DATA", DataAcquConfig.getInstance().appId), null, v3Payload, false, new HttpHelper.Callback() {
                @Override
                public void onSuccess(HttpHelper.HttpResponse response) {
                    ConfigStore.getInstance().remove("data_cache");
                    Logger.debug("Test--DBV3--send success:" + v3Payload);
                    v3SendReady = true;
                }

                @Override
                public void onFailure(HttpHelper.HttpResponse response) {
                    Logger.debug("Test--DBV3--send error:" + response.statusCode + ":" + response.body);
                    v3SendReady = true;
                }
            });
        } catch (Exception e) {
            Logger.error("Test--DBV3--send error:" + e.getMessage());
            v3SendReady = true;
        }
    }

    /**
     * Clean up expired events
     */

    public void cleanData() {
        try {
            // Runs one second later on the handler thread; if startBackgroundThread has not run,
            // handler is null and the NullPointerException is caught below.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        long time;
                        // A nonzero test retention overrides the normal one; both are subtracted
                        // directly from a millisecond timestamp, so they act as millisecond spans,
                        // and records older than the cutoff are removed.
                        if (DataAcquConfig.mRetentionDaysTest == 0) {
                            time = TimeCalibrator.getInstance().currentTimeMillis() - DataAcquConfig.mRetentionDays;
                        } else {
                            time = TimeCalibrator.getInstance().currentTimeMillis() - DataAcquConfig.mRetentionDaysTest;
                        }
                        Date date = new Date(time);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss.SSS");
                        Logger.debug("clean data befor time:"+ df.format(date));
                        database.cleanExpiredData(time);
                    } catch (Exception e) {
                        Logger.error("cleanupEvents Exception");
                    }
                }
            },1000);
        } catch (Exception e) {
            Logger.error("cleanData threadPoolExecutor");
        }
    }


    /**
     * Returns the last six characters of appId, then the app tag, each followed by "#". Example:
     * appId "abcdefgh12" and tag "t" give "efgh12#t#"; a null appId or one of six characters or
     * fewer gives an empty prefix.
     */
    public String getDataPrefix() {
        String appid = DataAcquConfig.getInstance().appId;
        if (appid == null || appid.length() <= 6) {
            return "";
        }
        return appid.substring(appid.length() - 6) + "#" + DataAcquConfig.getInstance().appTag + "#";
    }

    /**
     * Overridable factories; init uses them to obtain the stores.
     */
    protected EventStore createDatabase(Context context) {
        return EventStore.getInstance(context);
    }


    protected DataStore createDataStore(Context context) {
        return DataStore.getInstance(context);
    }


    /**
     * The static flag makes this run once per process; later calls are ignored even with another
     * context. The v3 timer starts only when the older database file exists, first fires after
     * five seconds, then every gap seconds, and cancels itself once that file is gone.
     */
    public void init(Context context) {
        if (initialized == false) {
            initialized = true;
            database = createDatabase(context);
            startBackgroundThread();
            if (database.databaseExists(context)) {
                dataStore = createDataStore(context);
                try {
                    final Timer v3Timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (!database.databaseExists(context)) {
                                Logger.debug("senddata v3 db file not find timer cancel");
                                if (v3Timer != null) {
                                    v3Timer.cancel();
                                }
                                return;
                            }
                            try {
                                sendV3(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // gap is in seconds; a non-positive value makes Timer.schedule throw
                    // IllegalArgumentException, caught below, leaving no v3 timer.
                    v3Timer.schedule(task, 5000, DataAcquConfig.gap * 1000);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

        }
    }


    /**
     * Creates the thread once; later calls are no-ops, and all handler posts run on this thread's
     * looper.
     */
    public void startBackgroundThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("BackgroundHandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * DataAcquisition init status
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * save event
     *
     * @param event The event to save
     */

    public void saveEvent(EventData event) {
        // Overwrites the caller's object type; SaveEventTask passes it to saveData to choose the
        // storage kind.
        event.type = "event";
        submitSave(event);
    }

    /**
     * save user
     *
     * @param event The user data to save
     */
    public void saveUser(EventData event) {
        event.type = "user";
        submitSave(event);
    }

    /**
     * Persisted attempt counter sent in the v5 payload; sendData resets it to 0 on success.
     */
    public void incrementSendFailCount() {
        int count = ConfigStore.getInstance().getInt("__requestsum_yf", 0);
        count++;
        ConfigStore.getInstance().putInt("__requestsum_yf", count);
        Logger.debug("sendCountAdd 发送数据失败 重复次数加1：" + count);
    }

    /**
     * Send event data triggered
     *
     * @param type The trigger type
     */

    public synchronized void sendData(final int type) {
        //防止呼叫过多,
        switch (type) {
            case 1:
                Logger.debug("duplicate sendData type is time gap");
                break;
            case 2:
                Logger.debug("duplicate sendData type is limit");
                break;
            case CHECK_PAUSE:
                Logger.debug("duplicate sendData type is pause");
                break;
            case CHECK_FLUSH:
                Logger.debug("duplicate sendData type is flush");
                break;
        }
        // Because the method is synchronized, only one caller checks and updates lastSendTime at a
        // time, so at most one call proceeds per two seconds across all triggers; a throttled call
        // is not rescheduled. The time is recorded before the network checks, so a call that then
        // exits still blocks the next two seconds.
        if (System.currentTimeMillis() - lastSendTime<2000) {
            Logger.debug(" two seconds dones't sendData type:"+type);
            return;
        }
        lastSendTime = System.currentTimeMillis();
        boolean isNetwork = NetworkTypeDetector.getInstance().isNetworkAvailable();
        boolean isCal = TimeCalibrator.getInstance().isCalibrated();
        Logger.debug("send check v5 isNetworkAvailable:" + isNetwork + ",isCalibrated:" + isCal + " ,hasSend: " + v5SendReady);
        if (!isNetwork || !isCal) {
            return;
        }
        // An upload needs a fid that is neither empty nor the literal string "null".
        String fid = AppInfo.forAppId(DataAcquConfig.getInstance().appId).fid;
        if (StringChecks.isEmpty(fid) || fid.equals("null")) {
            Logger.debug("send check v5 fid is null");
            return;
        }
        if (!v5SendReady) {
            return;
        }
        v5SendReady = false;


        // A non-blank cache means the previous payload was not confirmed; it is resent instead of
        // encoding new data. New data is cached as md5#payload, with its md5 also kept under
        // "__cacheMd_yf" for the success handler.
        String cacheData = ConfigStore.getInstance().getString("data_cache_yf");
        int sendCount = ConfigStore.getInstance().getInt("__requestsum_yf", 0);
        if (StringChecks.isBlank(cacheData)) {
            String eventData = database.getEncodedPayload();
            if (StringChecks.isBlank(eventData)) {
                Logger.debug("eventData and getEventDatas isBlank");
                v5SendReady = true;
                return;
            } else {
                String md5 = CommonUtils.md5(eventData);
                ConfigStore.getInstance().putString("__cacheMd_yf", md5);
                cacheData = md5 + "#" + eventData;
                ConfigStore.getInstance().putString("data_cache_yf", cacheData);
            }
        } else {
            //当前信息是第二次
            if (sendCount == 1) {
                // A cached payload with count 1 means the first attempt got no recorded outcome,
                // so this send is marked as attempt 2 locally without persisting it.
                sendCount++;
            }
        }

        long time = TimeCalibrator.getInstance().currentTimeMillis() / 1000;
        // First attempt: the counter is normalised to 1 and persisted.
        if (sendCount <= 0) {
            ConfigStore.getInstance().putInt("__requestsum_yf", 1);
            sendCount = 1;
        }
        String sucessMd = ConfigStore.getInstance().getString("__sucessMd_yf");
        if (StringChecks.isBlank(sucessMd)) {
            sucessMd = "UNKNOWN";
        }
        // If the cached payload's md5 equals the last confirmed md5 and this is a retry, the
        // server already has it, so the cache is dropped without sending.
        if (cacheData.split("#")[0].equals(sucessMd) && sendCount != 1) {
            Logger.debug("发送成功 但是重复发送");
            ConfigStore.getInstance().remove("data_cache_yf");
            v5SendReady = true;
            return;
        }
        // Example body: "efgh12#t#1000#2::UNKNOWN::<md5>#<payload>", that is prefix, seconds,
        // attempt count, last confirmed md5, then the cached payload.
        final String params = getDataPrefix() + time + "#" + sendCount + "::" + sucessMd + "::" + cacheData;
        try {
            HttpHelper.postAsync(HttpHelper.getUrlForAppid("V5DATA", DataAcquConfig.getInstance().appId), null, params, false, new HttpHelper.Callback() {
                @Override
                public void onSuccess(HttpHelper.HttpResponse response) {
                    // Only codes 200 to 300 inclusive count as success; other codes keep the cache
                    // for a retry and raise the attempt counter.
                    if (response.statusCode < 200) {
                        incrementSendFailCount();
                        Logger.debug("Test--请求码小于200--send error:" + response.statusCode + ":" + response.body);
                        v5SendReady = true;
                    } else if (response.statusCode > 300) {
                        incrementSendFailCount();
                        v5SendReady = true;
                    } else {
                        // On success the cache is cleared, the counter reset, and this payload's
                        // md5 recorded as the last confirmed one for the check above.
                        ConfigStore.getInstance().remove("data_cache_yf");
                        ConfigStore.getInstance().putInt("__requestsum_yf", 0);
                        String md5 = ConfigStore.getInstance().getString("__cacheMd_yf");
                        ConfigStore.getInstance().putString("__sucessMd_yf", md5);
                        Logger.debug("Test--duplicate--onSuccess--sucessMd：" + md5 + "\nparams：" + params);
                        v5SendReady = true;
                    }
                }

                @Override
                public void onFailure(HttpHelper.HttpResponse response) {
                    incrementSendFailCount();
                    Logger.debug("Test--duplicate--send error:" + response.statusCode + ":" + response.body);
                    v5SendReady = true;
                }
            });
        } catch (Exception e) {
            incrementSendFailCount();
            Logger.error("send error:" + e.getMessage());
            v5SendReady = true;
        }
    }

    /**
     * Posts only while no v5 upload is running; the flush runs one second later on the handler
     * thread and is still subject to the two-second throttle.
     */
    public void requestFlush() {
        if (handlerThread == null || handler == null) {
            startBackgroundThread();
        }
        if (v5SendReady) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendData(CHECK_FLUSH);
                    } catch (Exception e) {
                        Logger.error("sendData threadPoolExecutor execute failed exception: " + e.getMessage());
                    }
                }
            },1000);
        }
    }

    /**
     * Milliseconds of the last sendData that passed the throttle; starting at 0 lets the first
     * call through.
     */
    private long lastSendTime=0;
    /**
     * Cancels any previous timer so only one periodic sender runs; the new one calls sendData(1)
     * after five seconds and then every gap seconds. Any exception, such as a non-positive gap, is
     * swallowed and leaves no timer running.
     */
    public void startPeriodicSend() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        sendData(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            timer = new Timer();
            timer.schedule(task, 5000, DataAcquConfig.gap * 1000);
        } catch (Exception e) {
        }
    }


}
