/*
 * Opens the trigger record database at startup, which creates its tables on first use, and
 * publishes it through TriggerDatabase.instance.
 */
package cn.thinkingdata.strategy.utils;

import android.content.Context;

import cn.thinkingdata.strategy.storage.db.TriggerDatabase;

/**
 * 策略数据存储：打开触发记录数据库（记录跨进程重启保留）
 */
public final class StrategyDataManager {

    private static final StrategyDataManager INSTANCE = new StrategyDataManager();

    public static StrategyDataManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        TriggerDatabase database = new TriggerDatabase(context);
        try {
            // 打开即建表；打不开时停用记录的读写
            database.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            // The helper is still published with disabled set, so callers get a non-null instance
            // that skips reads and writes.
            database.disabled = true;
        }
        // A second init replaces the published instance.
        TriggerDatabase.instance = database;
    }
}
