/*
 * Resolves an app id, an optional account id and a distinct id to one stable client user id. The
 * id is stored in the t_users SQLite table through UserDatabaseHelper and is created as a random
 * UUID when no matching row exists. Callers can get it synchronously, as a Future from the private
 * pool, or through a callback that is handed to TaskDispatcher as an AccountChangeTask.
 * getClientUserIdSync looks up rows by account id and by distinct id, then links them by filling
 * an empty column or inserting a row. This keeps an id created before login after the account logs
 * in. Each database step logs and swallows its exceptions, so a failed write still returns an id
 * that is not persisted.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.core.AccountCallback;
import cn.thinkingdata.remoteconfig.core.AccountChangeTask;
import cn.thinkingdata.remoteconfig.task.TaskDispatcher;
import cn.thinkingdata.remoteconfig.utils.AnalyticsUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 帐号管理
 */

public class ClientUserManager {

    /**
     * Volatile so the double-checked lock in getInstance never publishes a half-built instance.
     */
    private static volatile ClientUserManager instance;

    private final Context mContext;
    private final ExecutorService mPool;

    /**
     * The first caller's context is kept for the life of the process; context arguments on later
     * calls are ignored.
     */
    public static ClientUserManager getInstance(Context context) {
        if (null == instance) {
            synchronized (ClientUserManager.class) {
                if (null == instance) {
                    instance = new ClientUserManager(context);
                }
            }
        }
        return instance;
    }

    private ClientUserManager(Context context) {
        mContext = context;
        // With zero core threads and an unbounded queue, every task is queued and a worker starts
        // only when none is alive. Async lookups therefore run one after another on a single
        // daemon thread, which exits after 10 seconds idle.
        mPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ClientIdThreadFactory());
    }

    /**
     * 获取clientUserId
     *
     * @param accountId 登录id
     */
    public Future<String> getClientUserId(final String appId, final String accountId, final String distinctId) {
        // The Future completes with whatever getClientUserIdSync returns; database errors are
        // logged inside it, not raised through the Future.
        return mPool.submit(new Callable<String>() {
            @Override
            public String call() {
                return getClientUserIdSync(appId, accountId, distinctId);
            }
        });
    }

    /**
     * 异步获取ClientUserId
     */
    public void getClientUserId(final String appId, final String accountId, final String distinctId, final ClientUserCallback callback) {
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                String clientUserId = getClientUserIdSync(appId, accountId, distinctId);
                if (null != callback) {
                    // The callback is cast to AccountCallback, so it must also implement that
                    // interface or this throws ClassCastException on the pool thread.
                    TaskDispatcher.getInstance().execute(new AccountChangeTask((AccountCallback) callback, clientUserId));
                }
            }
        });
    }

    /**
     * 同步获取ClientUserId
     */
    public String getClientUserIdSync(String appId, String accountId, String distinctId) {
        // accountId为空,按照distinctId查询
        if (TextUtils.isEmpty(accountId)) {
            // Without an account id only the distinct-id row matters; its client id is reused, or
            // a new row is created.
            UserRecord distinctRecord = UserDatabaseHelper.getInstance(mContext).queryUser(appId, distinctId);
            if (null == distinctRecord) {
                // 不存在此设备id,生成新的Id
                String clientUserId = generateClientUserId();
                // Passing "" leaves account_id NULL, because createNewUser skips empty values; a
                // later login can then claim this row.
                createNewUser(appId, "", distinctId, clientUserId);
                return clientUserId;
            }
            return distinctRecord.clientUserId;
        }
        // 根据accountId查询
        SQLiteOpenHelper helper = UserDatabaseHelper.getInstance(mContext);
        UserRecord accountRecord = null;
        Cursor cursor = null;
        try {
            // This is the same lookup as queryUser but keyed on account_id; only the first
            // matching row is read.
            cursor = helper.getReadableDatabase().query("t_users", null, "app_id=? AND account_id=?",
                    new String[]{appId, accountId}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                UserRecord record = new UserRecord();
                record.accountId = cursor.getString(cursor.getColumnIndex("account_id"));
                record.distinctId = cursor.getString(cursor.getColumnIndex("distinct_id"));
                record.clientUserId = cursor.getString(cursor.getColumnIndex("client_uid"));
                accountRecord = record;
            }
        } catch (Exception e) {
            RemoteConfigLogger.logError(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The distinct-id row is fetched in every case, because the four branches below depend on
        // both lookups. Example: account "A" has no row and distinct "d1" has a row without an
        // account, so the row is linked to "A" and its id is returned.
        UserRecord distinctRecord = UserDatabaseHelper.getInstance(mContext).queryUser(appId, distinctId);
        if (null == accountRecord) {
            // 不存在此账户id
            if (null == distinctRecord) {
                // 生成新的Id
                String clientUserId = generateClientUserId();
                createNewUser(appId, accountId, distinctId, clientUserId);
                return clientUserId;
            } else {
                // 账户登录前缓存过数据(更新)
                if (TextUtils.isEmpty(distinctRecord.accountId)) {
                    SQLiteOpenHelper updateHelper = UserDatabaseHelper.getInstance(mContext);
                    try {
                        SQLiteDatabase db = updateHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("account_id", accountId);
                        db.update("t_users", values, "app_id=? AND distinct_id=?", new String[]{appId, distinctId});
                    } catch (Exception e) {
                        RemoteConfigLogger.logError(e.getMessage());
                    }
                    // Returned even if the update failed, so the caller sees a consistent id for
                    // this call.
                    return distinctRecord.clientUserId;
                }
                // 设备id已关联其他账户,生成新的Id
                String clientUserId = generateClientUserId();
                // The distinct id already belongs to another account, so the new row stores only
                // the account. distinct_id stays NULL, and later lookups by this account find this
                // row.
                createNewUser(appId, accountId, "", clientUserId);
                return clientUserId;
            }
        } else {
            if (null == distinctRecord) {
                // 当前设备id无记录
                if (TextUtils.isEmpty(accountRecord.distinctId)) {
                    SQLiteOpenHelper updateHelper = UserDatabaseHelper.getInstance(mContext);
                    try {
                        SQLiteDatabase db = updateHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("distinct_id", distinctId);
                        db.update("t_users", values, "app_id=? AND account_id=?", new String[]{appId, accountId});
                    } catch (Exception e) {
                        RemoteConfigLogger.logError(e.getMessage());
                    }
                } else {
                    // The account's existing client id is copied so that both distinct ids resolve
                    // to the same client user id.
                    createNewUser(appId, accountRecord.accountId, distinctId, accountRecord.clientUserId);
                }
            }
            // When both rows exist, the account row's client id wins, even if the distinct row
            // holds a different one.
            return accountRecord.clientUserId;
        }
    }

    /**
     * 生成记录
     */
    private void createNewUser(String appId, String accountId, String distinctId, String clientUserId) {
        SQLiteOpenHelper helper = UserDatabaseHelper.getInstance(mContext);
        try {
            ContentValues values = new ContentValues();
            values.put("app_id", appId);
            // Empty values are omitted so those columns stay NULL, which TextUtils.isEmpty treats
            // the same as "" when the row is read back.
            if (!TextUtils.isEmpty(accountId)) {
                values.put("account_id", accountId);
            }
            if (!TextUtils.isEmpty(distinctId)) {
                values.put("distinct_id", distinctId);
            }
            if (!TextUtils.isEmpty(clientUserId)) {
                values.put("client_uid", clientUserId);
            }
            // getServerTime is outside any try of its own, but a routing exception is still caught
            // below and the insert is skipped.
            values.put("update_time", AnalyticsUtils.getServerTime());
            helper.getWritableDatabase().insert("t_users", null, values);
        } catch (Exception e) {
            RemoteConfigLogger.logError(e.getMessage());
        }
    }

    /**
     * 生成用户 clientUserId, 用Uuid
     *
     * @return clientUserId
     */
    private String generateClientUserId() {
        // A random version-4 UUID in the 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }

    /**
     * This interface has no methods; the async getClientUserId casts it to AccountCallback.
     */
    public interface ClientUserCallback {
    }

    /**
     * Names threads "Thread-ClientId 1", "Thread-ClientId 2" and so on, and marks them daemon so
     * they never keep the process alive.
     */
    static class ClientIdThreadFactory implements ThreadFactory {

        private final AtomicInteger atomicInteger;
        private static final String THREAD_NAME_PREFIX = "Thread-ClientId ";

        ClientIdThreadFactory() {
            atomicInteger = new AtomicInteger();
        }

        @Override
        public Thread newThread(Runnable r) {
            int threadId = atomicInteger.incrementAndGet();
            Thread thread = new Thread(r, THREAD_NAME_PREFIX + threadId);
            thread.setDaemon(true);
            return thread;
        }
    }
}
