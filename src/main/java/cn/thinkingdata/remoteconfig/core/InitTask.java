/*
 * Runs one client's setup for one template, in order. It opens the shared preferences, loads the
 * system config and stops if remote config is stopped for the appId. It then creates the per-app
 * storage, trims the user table and resolves the client user ID within 3 seconds. Next it prepares
 * the template's session, adds a fetch task to the scheduler's debug or normal list, registers for
 * network changes and requests the config right away.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.sp.PreferenceStorage;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.FetchTask;
import cn.thinkingdata.remoteconfig.task.TaskScheduler;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.user.UserDatabaseHelper;
import cn.thinkingdata.remoteconfig.utils.PreferencesManager;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class InitTask implements Runnable {
    public final RemoteConfigClient instance;
    public final TDRemoteConfigSettings settings;

    public InitTask(RemoteConfigClient instance, TDRemoteConfigSettings settings) {
        this.instance = instance;
        this.settings = settings;
    }

    @Override
    public final void run() {
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        // Only the first run sets the preferences; later runs reuse the existing ones.
        if (preferencesManager.preferences == null) {
            preferencesManager.preferences = instance.context.getSharedPreferences("td_remote_config_sp", Context.MODE_PRIVATE);
        }
        SystemConfigManager.getInstance().loadLocalConfig(settings.appId, settings.serverUrl);
        // When remote config is stopped, the task returns before storage is created, so storage
        // stays null for this client.
        if (SystemConfigManager.getInstance().isRCCStop(settings.appId)) {
            return;
        }
        AppContext configManager = instance.configManager;
        configManager.storage = new PreferenceStorage(configManager.context, configManager.appId);
        // 用户记录超过1000条时，删除最早更新的记录，只保留900条
        SQLiteOpenHelper helper = UserDatabaseHelper.getInstance(configManager.context);
        try {
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM t_users", null);
            cursor.moveToFirst();
            long count = cursor.getInt(0);
            cursor.close();
            // Example: 1,050 rows deletes the 150 rows with the oldest update_time, leaving 900.
            if (count > 1000L) {
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                String oldestIds = "(SELECT id FROM t_users ORDER BY update_time ASC LIMIT " + (count - 900L) + ")";
                writableDatabase.delete("t_users", "id IN " + oldestIds, null);
            }
        } catch (Exception e) {
            // A failure while trimming is printed and setup continues.
            e.printStackTrace();
        }
        Future<String> clientUserId = ClientUserManager.
                getInstance(configManager.context)
                .getClientUserId(
                        configManager.appId,
                        configManager.getLoginId(),
                        configManager
                                .getDistinctId()
                );
        try {
            // Waits up to 3 seconds; a timeout or failure leaves clientUserId at its previous
            // value, which may be null.
            configManager.clientUserId = clientUserId.get(3, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        ConfigSession template = configManager.getTemplate(settings.templateCode);
        if (template != null) {
            // The base URL is built before any request is made for this template.
            template.buildBaseUrl();
            JSONObject customFetchParams = template.settings.getCustomFetchParams();
            // Params from the settings are merged the same way as in CustomParamsTask, with each
            // non-null value stored as text.
            if (customFetchParams != null) {
                HashMap customParams = template.customFetchParams;
                if (customParams != null) {
                    Iterator<String> keys = customFetchParams.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = customFetchParams.opt(key);
                        if (value != null) {
                            customParams.put(key, value.toString());
                        }
                    }
                }
                RemoteConfigLogger.logInfo(String.format("custom fetch params result is %s", template.customFetchParams));
            }
            template.initStore();
            synchronized (template.configLock) {
                template.loadCachedConfigs();
            }
        }
        TaskScheduler.getInstance().init(instance.context);
        TaskScheduler scheduler = TaskScheduler.getInstance();
        FetchTask fetchTask = new FetchTask(settings.appId, settings.templateCode);
        if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            fetchTask.debug = true;
            scheduler.debugTasks.add(fetchTask);
            // Debug tasks get their first scheduled tick after 5 s with message 2. A message that
            // is already queued is not queued again.
            if (!scheduler.handler.hasMessages(2)) {
                scheduler.handler.sendEmptyMessageDelayed(2, 5000L);
            }
        } else {
            fetchTask.debug = false;
            scheduler.normalTasks.add(fetchTask);
            // Normal tasks get their first tick after 30 s with message 1, again without
            // duplicating a queued message.
            if (!scheduler.handler.hasMessages(1)) {
                scheduler.handler.sendEmptyMessageDelayed(1, 30000L);
            }
        }
        RemoteConfigClient.registerNetworkObserver(instance);
        // An immediate request that does not wait for the scheduled tick.
        instance.requestConfig(settings.templateCode, 3, false);
        RemoteConfigLogger.logInfo(
                String.format(
                        "TDRemoteConfig SDK initialize success with appId = %s , templateCode = %s , version = %s",
                        settings.appId,
                        settings.templateCode,
                        "1.0.0"
                )
        );
    }
}
