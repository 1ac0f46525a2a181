/*
 * Opens the td_remote_config.db SQLite file holding a t_users table that maps app, account and
 * distinct ids to client user ids, and looks up rows by app id and distinct id. getInstance shares
 * one helper and builds a new one when the database file has been deleted. The next database
 * access through that helper then recreates the file and runs onCreate.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

import java.io.File;

/**
 * t_users 数据库帮助类
 */
public final class UserDatabaseHelper extends SQLiteOpenHelper {

    public static UserDatabaseHelper instance;
    /**
     * Set by every constructor and checked by getInstance to detect a deleted database file.
     */
    public static File databaseFile;

    public UserDatabaseHelper(Context context) {
        // Schema version 1; onUpgrade is empty, so raising the version alone changes no table.
        super(context, "td_remote_config.db", null, 1);
        databaseFile = context.getDatabasePath("td_remote_config.db");
    }


    /**
     * Synchronized so the null and file-exists checks and the replacement happen as one step
     * across threads.
     */
    public static synchronized UserDatabaseHelper getInstance(Context context) {
        // 数据库文件被删除时重新创建
        if (instance == null || (databaseFile != null && !databaseFile.exists())) {
            instance = new UserDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Only app_id is NOT NULL and there is no unique key, so several rows may share an app_id and
     * distinct_id pair; lookups take the first.
     */
    public static final String CREATE_TABLE_SQL =
            String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL,%s TEXT NULL,%s TEXT NULL, %s TEXT NULL, %s INTEGER NULL)",
                    "t_users", "app_id", "account_id", "distinct_id", "client_uid", "update_time");

    /**
     * 按 distinctId 查询 UserRecord
     *
     * @return UserRecord
     */
    public final UserRecord queryUser(String appId, String distinctId) {
        Cursor cursor = null;
        UserRecord userRecord = null;
        try {
            // Returns null both when no row matches and when the query throws. Callers treat
            // either case as an unknown device and create a row.
            cursor = getReadableDatabase().query("t_users", null, "app_id=? AND distinct_id=?",
                    new String[]{appId, distinctId}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                UserRecord record = new UserRecord();
                record.accountId = cursor.getString(cursor.getColumnIndex("account_id"));
                record.distinctId = cursor.getString(cursor.getColumnIndex("distinct_id"));
                record.clientUserId = cursor.getString(cursor.getColumnIndex("client_uid"));
                userRecord = record;
            }
        } catch (Exception e) {
            RemoteConfigLogger.logError(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userRecord;
    }
}
