/*
 * Keeps analytics records in a local SQLite database and turns them into an upload payload.
 * saveData stores each record as JSON text with a creation time, and getEncodedPayload reads the
 * stored user and event rows through getData, which deletes what it reads and remembers the
 * highest id read in static fields and in ConfigStore. User rows are first merged per app id and
 * data type through mergeProps, and the merged users and the events are wrapped as "u" and "e" and
 * passed through HttpHelper.gzip. The private helper class creates the tables, counts rows for the
 * size limit and can delete the whole file, after which the remembered ids are cleared.
 */
package app.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.DataAcquConfig;
import com.zenratra.sdk.dataacqu.AppInfo;

import app.core.ConfigStore;
import app.core.HttpHelper;
import app.core.StringChecks;
import app.core.TimeCalibrator;

import app.log.Logger;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {
    public static final String EVENT = "event";
    public static final String USER = "user";
    // event 表上次取出的最后一条数据编号
    private static volatile String lastEventId = null;
    // user 表上次取出的最后一条数据编号
    private static volatile String lastUserId = null;
    private static EventStore instance = null;

    private DbHelper dbHelper = null;
    // lock object for reading and cleaning data
    private Object lock = new Object();

    /**
     * Loads the saved last-read ids only while the static fields are still null, so ids already
     * held in memory are not replaced.
     */
    EventStore(Context context) {
        dbHelper = new DbHelper(context, "easpro_data_five");
        if (lastEventId == null) {
            lastEventId = ConfigStore.getInstance().getString("yifan_even_lastId");
        }
        if (lastUserId == null) {
            lastUserId = ConfigStore.getInstance().getString("yifan_user_lastId");
        }
    }

    /**
     * The first caller's Context is the one the database helper keeps; later calls return the same
     * instance and ignore their argument.
     */
    public static EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context);
        }
        return instance;
    }

    /**
     * 两个字符串相加（数据精度问题）
     */
    private String addDecimalStrings(String v1, String v2) {
        BigDecimal b1 = new BigDecimal(v1);
        BigDecimal b2 = new BigDecimal(v2);
        return String.valueOf(b1.add(b2));
    }

    /**
     * 判断数据库本地是否满了
     *
     * @return true数据库没满
     */
    private boolean canAcceptData() {
        return dbHelper.hasRoom();

    }

    /**
     * 判断string类型是不是数值型
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        String normalized = "";
        try {
            BigDecimal bd = new BigDecimal(str);
            normalized = bd.toString();

        } catch (Exception e) {
            return false;
        }
        return pattern.matcher(normalized).matches();
    }

    /**
     * @param dataType    操作类型
     * @param oldUserJson 本地的数据
     * @param newUserJson 新添加的数据
     * @return jsonObject
     */

    private JSONObject mergeProps(String dataType, JSONObject oldUserJson,
                                  JSONObject newUserJson) {

        JSONObject oldCopy = oldUserJson.optJSONObject("props");
        JSONObject newCopy = newUserJson.optJSONObject("props");
        if (oldCopy == null) {
            oldCopy = new JSONObject();
        }
        if (newCopy == null) {
            newCopy = new JSONObject();
        }
        for (Iterator<String> iterator = newCopy.keys(); iterator.hasNext(); ) {
            String newKey = iterator.next();
            Object newValue = newCopy.opt(newKey);
            // 处理 setOnce 操作
            if ("user_setonce".equals(dataType)
                    && !oldCopy.has(newKey)) {
                try {
                    oldCopy.put(newKey, newValue);
                } catch (JSONException e) {
                }
            } else if ("user_set".equals(dataType)) {
                try {
                    oldCopy.put(newKey, newValue);
                } catch (JSONException e) {

                }
            } else if ("user_add".equals(dataType)) {
                // A non-numeric new value is skipped and never overwrites the stored one.
                if (!isNumeric(newValue.toString())) {
                    continue;
                }
                try {
                    // 原来有的数据，是数字，就数字相加
                    if (oldCopy.has(newKey)) {
                        // Both values are normalised to ASCII digits and summed as decimals, and
                        // the result is stored as a string: an old value of 1.5 plus a new value
                        // of 2 stores "3.5".
                        oldCopy.put(newKey, addDecimalStrings(toAsciiDigits(String.valueOf(oldCopy.get(newKey))), toAsciiDigits(newValue.toString())));
                    } else {
                        if (!isNumeric(newValue.toString())) {
                            oldCopy.put(newKey, newValue);
                        } else {
                            oldCopy.put(newKey, toAsciiDigits(newValue.toString()));
                        }
                    }

                } catch (JSONException | NumberFormatException e) {
                    // A non-numeric earlier value is kept as it is.
                }
            } else if ("user_append".equals(dataType)) {
                // When the old value is missing or not an array this stays empty, so the result
                // holds only the new elements; a new value that is not an array leaves the old
                // array as it was.
                JSONArray oldArray = new JSONArray();
                try {
                    oldArray = oldCopy.getJSONArray(newKey);
                } catch (JSONException e1) {
                }
                JSONArray newArray = null;
                try {
                    newArray = newCopy.getJSONArray(newKey);
                    for (int i = 0; i < newArray.length(); i++) {

                        oldArray.put(newArray.get(i));
                    }
                } catch (JSONException e) {
                }

                try {
                    oldCopy.put(newKey, oldArray);
                } catch (JSONException e) {
                }
            } else if ("user_uniq_append".equals(dataType)) {
                // 处理uniq_append
                JSONArray oldArray;
                // The new value must be an array, and so must the old one when there is one.
                // Otherwise the key is left as it was.
                try {
                    oldArray = oldCopy.has(newKey) ? oldCopy.getJSONArray(newKey) : new JSONArray();
                    JSONArray newArray = newCopy.getJSONArray(newKey);
                    JSONArray mergedArray = uniqueAppend(oldArray, newArray);
                    oldCopy.put(newKey, mergedArray);
                } catch (JSONException e) {
                }

            } else if ("user_unset".equals(dataType)
                    && !oldCopy.has(newKey)) {
                try {
                    oldCopy.put(newKey, newValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // Replacing props on the newer object means all its other fields win over the older
            // record's.
            newUserJson.put("props", oldCopy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newUserJson;

    }

    /**
     * 阿拉伯数字转换英文数字
     */
    private String toAsciiDigits(String source) {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            int c = source.charAt(i);
            if (c > 0x065F && c < 0x066A) {
                c -= 0x0660;
                ret.append(c);
            } else {
                ret.append((char) c);
            }
        }
        return ret.toString();
    }

    /**
     * 清理超过指定时间的数据，防止本地数据一直存在
     *
     * @param time 创建时间不晚于该值的数据会被删除
     */
    public void cleanExpiredData(long time) {
        SQLiteDatabase db;

        try {
            db = dbHelper.getWritableDatabase();
            db.delete(EVENT, "creattime <= " + time, null);
            db.delete(USER, "creattime <= " + time, null);
        } catch (SQLiteException e) {
            Logger.error("Could not clean timed-out records. Re-initializing database." + e.getMessage());
            // This deletes the whole file, including the data table. The helper recreates the
            // tables on its next open and their ids start again at 1, so the saved last-read ids
            // are cleared too.
            dbHelper.resetDatabase();
            lastEventId = null;
            lastUserId = null;
            ConfigStore.getInstance().remove("yifan_even_lastId");
            ConfigStore.getInstance().remove("yifan_user_lastId");
        }
    }

    /**
     * 删除旧的数据库文件
     *
     * @param context 为调用者的上下文
     */
    public void deleteDatabaseFile(Context context) {
        // Targets the database name without the suffix used by the helper, so it never touches the
        // file this class opens.
        File mFile = context.getDatabasePath("easpro_data");
        if (mFile.exists()) {
            mFile.delete();
        }
    }

    /**
     * @param table 表名 user 或 event
     * @param limit 获取的最大条数，-1 表示不限制
     * @return JSONArray 数组
     * @Description: 根据是user或者是event表来查询上次编号之后的数据，并删除已取出的数据
     */
    public JSONArray getData(String table, int limit) {
        JSONArray ret = new JSONArray();
        // Serialises reading and deleting, so concurrent calls never read the same rows twice.
        synchronized (lock) {
            Cursor cursor = null;
            String limitClause = "";
            if (limit == -1) {
                limitClause = "";
            } else {
                limitClause = " LIMIT " + limit;
            }
            SQLiteDatabase db = null;
            String lastId = null;
            try {
                db = dbHelper.getReadableDatabase();
                String sql = "";

                // Only the table equal to EVENT or USER uses its own remembered id; any other
                // table name reads all rows.
                if (StringChecks.isNotEmpty(lastEventId) && table.equals(EVENT)) {
                    sql = "SELECT * FROM " + table
                            + " WHERE __id > " + lastEventId
                            + " ORDER BY __id ASC " + limitClause;
                } else if (StringChecks.isNotEmpty(lastUserId) && table.equals(USER)) {
                    sql = "SELECT * FROM " + table + " WHERE __id > "
                            + lastUserId + " ORDER BY __id ASC " + limitClause;
                } else {
                    sql = "SELECT * FROM " + table + " ORDER BY __id ASC "
                            + limitClause;
                }
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // The last row of the ordered result holds the highest id read, which
                        // bounds the delete below.
                        if (cursor.isLast()) {// 获取最后一个保存数据编号
                            lastId = cursor.getString(cursor
                                    .getColumnIndex("__id"));
                        }
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(cursor.getString(cursor.getColumnIndex("__data")));
                            String fid = obj.optString("__fid");
                            // __fid 为空时，填充当前应用的 fid
                            if (StringChecks.isEmpty(fid) || fid.equals("null")) {
                                obj.put("__fid", AppInfo.forAppId(DataAcquConfig.getInstance().appId).fid);
                            }
                            try {
                                if (USER.equals(table)) {
                                    JSONObject jsonProp = obj.optJSONObject("props");
                                    // A user record whose props lack the key is left as it is; an
                                    // empty or "null" region is replaced by the configured region,
                                    // or by JSON null when none is configured.
                                    if (jsonProp.has("__reg")) {
                                        String geo = jsonProp.getString("__reg");
                                        if (StringChecks.isEmpty(geo) || geo.equals("null")) {
                                            jsonProp.put("__reg", StringChecks.isNotEmpty(DataAcquConfig.getInstance().region) ? DataAcquConfig.getInstance().region : JSONObject.NULL);
                                            obj.put("props", jsonProp);
                                        }
                                    } else {
                                        Logger.info("this is user not has geo");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.info("chanager geo is exection:" + e.getLocalizedMessage());
                            }
                            // 时间已校准时修正事件时间并补全字段
                            if ((1 == obj.optInt("__data_status"))
                                    && TimeCalibrator.getInstance().calibrated) {
                                long lJsonTime = obj.optLong("elapsed_real_time");
                                long lCurrentTime = SystemClock.elapsedRealtime();
                                long correctTime = 0;
                                // elapsedRealtime restarts at boot, so a stored value at or above
                                // the current one means the device restarted and the time cannot
                                // be rebuilt; the status then stays 1.
                                if (lJsonTime > 0 && lJsonTime < lCurrentTime) {//保存时间是正常的
                                    long disTime = SystemClock.elapsedRealtime() - lJsonTime;
                                    // Example: saved at elapsed 10,000 ms, now at elapsed 70,000
                                    // ms, with calibrated now 5,000,000 ms gives 4,940,000 ms,
                                    // stored as 4,940 seconds and 4,940,000 ms, with status 3.
                                    correctTime = TimeCalibrator.getInstance().currentTimeMillis() - disTime;
                                    obj.put("__event_time", correctTime / 1000);
                                    obj.put("__event_ms", correctTime);
                                    obj.put("__data_status", 3);
                                }
                                // __first_start_time 无效时补全
                                if (obj.has("__first_start_time")) {
                                    if (obj.optLong("__first_start_time") <= 0) {
                                        long firstStartTime = AppInfo.forAppId(obj.optString("__appid")).firstStartTime;
                                        obj.put("__first_start_time", firstStartTime);
                                    }
                                }
                                if (EventStore.EVENT.equals(table)) {
                                    AppInfo appInfo = AppInfo.forAppId(obj.optString("__appid"));
                                    obj.put("__activite_days", appInfo.activeDays);
                                    Logger.error("TESTACTIV--当前修改了活跃天数" + appInfo.activeDays);
                                }
                            }
                            // The monotonic timestamp is removed from every returned record
                            // whether or not the time was corrected.
                            obj.remove("elapsed_real_time"); //删掉这个字段

                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("parse json error:" + e.getMessage());
                        }
                        if (obj == null) {
                            continue;
                        }
                        ret.put(obj);
                    }
                }
            } catch (Exception e) {
                Logger.error("getData Exception error:" + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (lastId != null) {
                    // 删除编号不大于最后一条已取出数据的记录
                    try {
                        db = dbHelper.getWritableDatabase();
                        db.delete(table, "__id <= " + lastId, null);
                    } catch (SQLiteException e) {
                        Logger.error("cleanData error:" + e.getMessage());
                    } catch (Exception e) {
                        Logger.error("cleanData error:" + e.getMessage());
                    } finally {
                        if (table.equals(EVENT)) {
                            Logger.info("Even事件 最后一条数据的编号：" + lastId);
                            lastEventId = lastId;
                            ConfigStore.getInstance().putString("yifan_even_lastId", lastId);
                        }
                        if (table.equals(USER)) {
                            Logger.info("USER事件 最后一条数据的编号：" + lastId);
                            lastUserId = lastId;
                            ConfigStore.getInstance().putString("yifan_user_lastId", lastId);
                        }

                    }
                }
            }
            return ret;
        }
    }

    /**
     * @return int 返回当前数据库中event表中的数据数量，出错时返回 -1
     * @Description: 获取当前数据库中事件的数量
     */
    public int getEventCount() {
        int eventCount = -1;

        SQLiteDatabase db;
        Cursor cursor = null;

        try {
            db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + EVENT, null);
            cursor.moveToFirst();
            eventCount = cursor.getInt(0);
        } catch (Exception e) {
            Logger.error("getEventCount error:" + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }

        return eventCount;
    }

    /**
     * @return String 返回编码后的数据，编码失败时返回原始数据，无数据时返回 null
     * @Description: 上报数据的封装和编码
     * --------------------------------------
     * 1:当user或者event不为空时才进行数据上报操作
     * --------------------------------------
     * 2：将用户数据（User）和事件数据（event）封装进json节点
     * u和e里面封装的是JSONArray 数组 json数据
     */
    public String getEncodedPayload() {
        // 用户数据全部取出并合并
        JSONArray users = getUserData();
        JSONArray events = getData(EVENT, DataAcquConfig.limit);

        JSONObject userMainObj = new JSONObject();
        String postString = null;
        // Returns null when both arrays are empty, since reading already deleted nothing in that
        // case.
        if ((users != null && users.length() != 0) || (events != null && events.length() != 0)) {
            try {
                userMainObj.putOpt("u", users);
                userMainObj.putOpt("e", events);
            } catch (JSONException e) {
                Logger.error("put error:" + e.getMessage());
            }
            postString = userMainObj.toString();
            Logger.info("get data:" + postString);
            try {
                // On an IOException the ungzipped JSON is returned instead of null.
                postString = HttpHelper.gzip(postString);
            } catch (IOException e) {
                Logger.error("encode error:" + e.getMessage());
            }

            return postString;
        } else {
            return null;
        }

    }


    /**
     * Reads all pending user rows and keeps one record per app id plus data type, merging each
     * later row onto the one gathered so far. The key joins the two strings directly, e.g. app
     * "a1" with "user_set" gives "a1user_set". The result order follows the HashMap, not the row
     * order.
     */
    public JSONArray getUserData() {
        JSONArray jsonArray = this.getData(USER, -1);
        Map<String, JSONObject> unique = new HashMap<String, JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.optJSONObject(i);
            String appKey = obj.optString("__appid");
            String dataType = obj.optString("__data_type");
            String key = appKey + dataType;
            if (unique.containsKey(key)) {
                obj = mergeProps(dataType, unique.get(key), obj);
            }
            // 第一次就放入Map中
            unique.put(key, obj);
        }
        return new JSONArray(unique.values());
    }

    /**
     * @param context 调用者的上下文
     * @return boolean 判断数据库是否存在
     * @Description: 判断旧的数据库是否存在
     */
    public boolean databaseExists(Context context) {
        return context.getDatabasePath("easpro_data").exists();
    }

    /**
     * SQLite helper holding the user, event and data tables.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        private final File dbFile;
        private final int limit; // 数据表中数据的最大容量

        public DbHelper(Context context, String dbName) {
            super(context, dbName, null, 2);
            dbFile = context.getDatabasePath(dbName);
            // A non-zero test limit overrides the normal minimum limit.
            if (DataAcquConfig.mMinimumDatabaseLimitTest == 0) {
                limit = DataAcquConfig.mMinimumDatabaseLimit;
            } else {
                limit = DataAcquConfig.mMinimumDatabaseLimitTest;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            String createUserSQL = "CREATE TABLE " + USER
                    + " (__id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "creattime INTEGER NOT NULL, __data TEXT NOT NULL DEFAULT '')";
            db.execSQL(createUserSQL);

            String createSQL = "CREATE TABLE " + EVENT
                    + " (__id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "creattime INTEGER NOT NULL, __data TEXT NOT NULL DEFAULT '')";
            db.execSQL(createSQL);
            // The data table holds a single row with id 1 and an empty json text, read and written
            // by getJsonById and updateJsonById.
            String sqlCreate = "create table data(id integer primary key,json text)";
            db.execSQL(sqlCreate);
            db.execSQL("insert into data values(?,?)", new String[]{"1", ""});
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading to version 2 only adds the data table and its first row; user and event
            // rows are kept.
            if (newVersion == 2) {
                Logger.info("DBCachUtil onCreate 开始创建data表格 插入一条数据");
                String sqlCreate = "create table data(id integer primary key,json text)";
                db.execSQL(sqlCreate);
                db.execSQL("insert into data values(?,?)", new String[]{"1", ""});
            }
        }

        /**
         * Returns 0 when the count cannot be read, which lets hasRoom accept more data.
         */
        int getEventRowCount() {
            int count = 0;
            Cursor cursor = null;
            try {
                String sql = "SELECT count(*) FROM " + EVENT;
                cursor = getReadableDatabase().rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }

        int getUserRowCount() {
            int count = 0;
            Cursor cursor = null;
            try {
                String sql = "SELECT count(*) FROM " + USER;
                cursor = getReadableDatabase().rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }

        /**
         * A missing file counts as having room; otherwise user and event rows together must stay
         * below the limit, so with a limit of 5000 and 4999 rows one more insert is accepted.
         */
        boolean hasRoom() {
            return !dbFile.exists() || (this.getEventRowCount() + this.getUserRowCount() < limit);
        }

        /**
         * Closing first releases the open connection; the next getWritableDatabase call creates a
         * new file through onCreate.
         */
        void resetDatabase() {
            close();
            dbFile.delete();
        }
    }

    /**
     * 合并两个数组并去掉重复的元素
     */
    public JSONArray uniqueAppend(JSONArray jsonArray1, JSONArray jsonArray2) {
        Set<Object> uniqueSet = new HashSet<Object>();
        JSONArray result = new JSONArray();

        // 将第一个JSONArray中的元素添加到集合中
        for (int i = 0; i < jsonArray1.length(); i++) {
            try {
                uniqueSet.add(jsonArray1.get(i));
            } catch (JSONException e) {
                // 忽略JSON异常
            }
        }
        // 将第二个JSONArray中的元素添加到集合中
        for (int i = 0; i < jsonArray2.length(); i++) {
            try {
                uniqueSet.add(jsonArray2.get(i));
            } catch (JSONException e) {
                // 忽略JSON异常
            }
        }
        // 将集合中的唯一元素添加到结果JSONArray中
        for (Object obj : uniqueSet) {
            result.put(obj);
        }
        return result;
    }

    /**
     * Parameter binding keeps the id out of the SQL text; a missing row returns null.
     */
    public String getJsonById(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select json from data where id = ?", new String[]{id + ""});
        if (cursor.moveToFirst()) {
            String json = cursor.getString(cursor.getColumnIndex("json"));
            cursor.close();
            return json;
        }
        cursor.close();
        db.close();
        return null;
    }

    /**
     * When the row limit is reached the record is not stored at all and nothing else is changed.
     */
    public void saveData(String table, JSONObject json) {
        if (!canAcceptData()) {
            Logger.info("The data has reached the limit, oldest data will be deleted");
            return;
        }

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String dataStr = json.toString();
            ContentValues values = new ContentValues();
            values.put("__data", dataStr);
            // Uses the calibrated clock, so cleanExpiredData compares against the same time base.
            long currentTimeMillis = TimeCalibrator.getInstance().currentTimeMillis();
            values.put("creattime", currentTimeMillis);
            db.insert(table, null, values);
            Logger.info("save data:" + table + ":" + json);

        } catch (Exception e) {
            Logger.error("saveData error:" + e.getMessage());
        }
    }

    /**
     * Updates only an existing row; when no row has this id nothing is written.
     */
    public void updateJsonById(int id, String json) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update data set json=? where id=?", new String[]{json, id + ""});
        db.close();
    }
}
