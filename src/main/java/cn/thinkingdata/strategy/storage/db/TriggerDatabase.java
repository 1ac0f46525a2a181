/*
 * SQLite helper owning the three strategy tables: task triggers, channel touches and trigger
 * events. One shared instance is published by StrategyDataManager.init, and getInstance returns
 * null before that. When opening failed, disabled turns insert into a no-op, and RuleFactory's
 * analytics rule treats its check as passed.
 */
package cn.thinkingdata.strategy.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.TimeUtils;

/**
 * 策略触发记录数据库，由 StrategyDataManager.init 创建
 */
public final class TriggerDatabase extends SQLiteOpenHelper {

    /**
     * Written once by StrategyDataManager.init and read through getInstance.
     */
    public static TriggerDatabase instance;

    /** 数据库无法打开时为 true，此时不读写记录 */
    public boolean disabled;

    public TriggerDatabase(Context context) {
        // Version 1, so onCreate runs only when the file is new, and onUpgrade never has work to
        // do.
        super(context, "td_strategy_trigger.db", null, 1);
    }

    public static TriggerDatabase getInstance() {
        return instance;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No indexes are created, so period queries scan by app, task and trigger_time.
        db.execSQL("CREATE TABLE t_task_trigger(id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, client_uid TEXT, task_id TEXT, trigger_time INTEGER)");
        db.execSQL("CREATE TABLE t_channel_trigger(id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, push_id TEXT, channel_id TEXT, trigger_time INTEGER)");
        db.execSQL("CREATE TABLE t_event_trigger(id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, task_id TEXT, task_name TEXT, event_name TEXT, trigger_id INTEGER, type INTEGER, trigger_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 仅有版本 1，无需迁移
    }

    /**
     * 保存一条触发器事件记录，触发时间为当前时间
     */
    public void insert(EventTriggerRecord record) {
        // When opening failed, the record is dropped silently.
        if (disabled) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("app_id", record.appId);
        values.put("task_id", record.taskId);
        values.put("task_name", record.taskName);
        values.put("event_name", record.eventName);
        values.put("trigger_id", record.triggerId);
        values.put("type", record.type);
        // The time comes from the host's calibrated clock, so period ranges queried against it
        // must use the same clock.
        values.put("trigger_time", TimeUtils.currentTime());
        try {
            // SQLite insert returns the new row id, or -1 on failure, so onRecordInserted runs
            // only for a stored row.
            if (getWritableDatabase().insert("t_event_trigger", null, values) > 0L) {
                onRecordInserted();
            }
        } catch (Exception e) {
            // Failures, including a failure to open the database here, are printed and the record
            // is lost.
            e.printStackTrace();
        }
    }

    public static void onRecordInserted() {
        Logger.log("trigger record inserted");
    }

    public static void onRowsDeleted() {
        Logger.log("expired trigger records deleted");
    }
}
