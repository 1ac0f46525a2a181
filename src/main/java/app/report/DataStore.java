/*
 * Drains the legacy database file into one compressed upload payload. readPayload opens the file
 * read-write and moves the rows of the user table, then the event table, into JSON arrays through
 * takeRows, which deletes what it read. It then gzips and Base64-encodes the result through
 * HttpHelper.gzip. Any exception is logged and gives an empty string, and the database is closed
 * whenever it was opened.
 */
package app.report;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.HttpHelper;
import app.log.Logger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The old "easpro_data" database (tables user and event, like EventStore's), whose rows go to the V3 URL.
 */
public class DataStore {
    private static DataStore instance;
    private final File dbFile;

    private DataStore(Context context) {
        dbFile = context.getDatabasePath("easpro_data");
    }

    /**
     * The first context fixes the file path for the rest of the process, and later contexts are
     * ignored.
     */
    public static synchronized DataStore getInstance(Context context) {
        if (instance == null) {
            instance = new DataStore(context);
        }
        return instance;
    }

    /**
     * Takes every remaining row out of the old database (the rows read are deleted).
     *
     * @return Base64 gzip of {"u":[...],"e":[...]}, "" when no row is left
     */
    public String readPayload() {
        if (!dbFile.exists()) {
            return "";
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            JSONArray users = takeRows(db, EventStore.USER);
            JSONArray events = takeRows(db, EventStore.EVENT);
            if (users.length() == 0 && events.length() == 0) {
                return "";
            }
            return HttpHelper.gzip(new JSONObject().put("u", users).put("e", events).toString());
        } catch (Exception e) {
            Logger.error("readPayload error:" + e.getMessage());
            return "";
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private JSONArray takeRows(SQLiteDatabase db, String table) {
        JSONArray rows = new JSONArray();
        String lastId = null;
        // Ascending __id order makes the last id read the largest, so the delete below removes
        // every row up to and including it.
        Cursor cursor = db.query(table, new String[]{"__id", "__data"}, null, null, null, null, "__id ASC");
        try {
            while (cursor.moveToNext()) {
                lastId = cursor.getString(0);
                try {
                    rows.put(new JSONObject(cursor.getString(1)));
                } catch (JSONException e) {
                    Logger.error("old data parse error:" + e.getMessage());
                }
            }
        } finally {
            cursor.close();
        }
        // An empty table leaves lastId null, so nothing is deleted.
        if (lastId != null) {
            db.delete(table, "__id <= ?", new String[]{lastId});
        }
        return rows;
    }
}
