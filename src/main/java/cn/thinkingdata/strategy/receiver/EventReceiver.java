/*
 * Receives tracking-SDK callbacks and hands the work to TaskExecutor instead of running it on the
 * caller's thread. Enqueued data is passed to the task for its app id. A time calibration may
 * purge old rows from the t_channel_trigger table. The identity and SDK-init callbacks do nothing.
 */
package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.core.receiver.TDObserver;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.storage.db.TriggerDatabase;
import cn.thinkingdata.strategy.task.TaskExecutor;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.TimeUtils;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Event observer that enqueues tracked data into strategy tasks.
 *
 */
public final class EventReceiver implements TDObserver {

    @Override
    public void onDataEnqueued(final String appId, final JSONObject jsonObject) {

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The task is looked up by app id when the runnable executes, not when the
                // callback arrives.
                TaskManager.getTask(appId).enqueue(jsonObject, 0L);
            }
        });
    }

    @Override
    public void onDistinctIdReceived(String appId, String distinctId, String ad) {

    }

    @Override
    public void onLoginReceived(String appId, String oldDistinctId, String newDistinctId) {

    }

    @Override
    public void onLogoutReceived(String appId, String distinctId) {

    }

    @Override
    public void onSdkInitReceived(String appId) {

    }

    @Override
    public void onTimeCalibrated() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Only the first key of TaskManager.instances is checked; with an empty map
                // nothing is deleted, and the purge runs only when that first task is not active.
                Iterator<String> iterator = TaskManager.instances.keySet().iterator();
                if (iterator.hasNext()
                        && !RuleUtils.isTaskActive(TaskManager.getTask(iterator.next()).id)) {
                    // Remove channel trigger records older than 31 days
                    long time = TimeUtils.currentTime() - 2678400000L;
                    SQLiteOpenHelper helper = TriggerDatabase.getInstance();
                    try {
                        // onRowsDeleted is called only when at least one row was deleted; any
                        // database exception is printed and the purge is skipped.
                        if (helper.getWritableDatabase().delete("t_channel_trigger", "trigger_time<=?",
                                new String[]{"" + time}) > 0) {
                            TriggerDatabase.onRowsDeleted();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
