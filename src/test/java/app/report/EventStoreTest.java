/*
 * Writes user rows straight into EventStore and reads them back through getUserData, which returns
 * one merged record per __data_type. The second test drops the event table over a separate
 * connection, then checks that the store still saves and reads rows after cleanup.
 * ConfigStore.init runs before each store is built.
 */
package app.report;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.core.ConfigStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** User records merged per type when read (set, setonce and decimal add: see ThinkingGameEngineApiTest); reading after a reset file. */
@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    @Test
    public void userRecordsMergedPerType() throws Exception {
        ConfigStore.init(RuntimeEnvironment.getApplication());
        EventStore store = EventStore.getInstance(RuntimeEnvironment.getApplication());
        // user_add adds numeric strings: the first n is a non-ASCII digit that counts as 3, so 3 +
        // 1.5 is written back as "4.5". s keeps its first value "x". user_append concatenates [1]
        // and [2,1]. user_uniq_append unions [1,2] and [2,3]. user_unset gathers the keys, and x
        // keeps 0 although the second row sends 1.
        String[][] rows = {{"user_add", "{\"n\":\"\u0663\",\"s\":\"x\"}"}, {"user_add", "{\"n\":\"1.5\",\"s\":\"y\"}"},
                {"user_add", "{\"s\":2}"},
                {"user_append", "{\"a\":[1]}"}, {"user_append", "{\"a\":[2,1]}"},
                {"user_uniq_append", "{\"a\":[1,2]}"}, {"user_uniq_append", "{\"a\":[2,3],\"b\":[4]}"},
                {"user_unset", "{\"x\":0}"}, {"user_unset", "{\"x\":1,\"y\":0}"}};
        for (String[] row : rows) {
            store.saveData(EventStore.USER, new JSONObject().put("__appid", "merge-app")
                    .put("__data_type", row[0]).put("props", new JSONObject(row[1])));
        }
        JSONArray users = store.getUserData();
        Map<String, String> merged = new HashMap<>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            merged.put(user.getString("__data_type"), user.getJSONObject("props").toString());
        }
        // Nine rows of four types merge into four records.
        assertEquals(4, merged.size());
        assertEquals("{\"n\":\"4.5\",\"s\":\"x\"}", merged.get("user_add"));
        assertEquals("{\"a\":[1,2,1]}", merged.get("user_append"));
        assertEquals("{\"a\":[1,2,3],\"b\":[4]}", merged.get("user_uniq_append"));
        assertEquals("{\"x\":0,\"y\":0}", merged.get("user_unset"));
    }

    @Test
    public void rowsSavedAfterCleanupResetsTheFileAreRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConfigStore.init(app);
        EventStore store = new EventStore(app);
        for (int i = 0; i < 3; i++) {
            store.saveData(EventStore.EVENT, new JSONObject().put("n", i));
        }
        assertEquals(3, store.getData(EventStore.EVENT, -1).length());
        // A second connection to the same file lets the table be dropped behind the store's back.
        SQLiteDatabase other = SQLiteDatabase.openDatabase(app.getDatabasePath("easpro_data_five").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        other.execSQL("DROP TABLE " + EventStore.EVENT);
        other.close();
        store.cleanExpiredData(0); // the database error deletes and recreates the file
        store.saveData(EventStore.EVENT, new JSONObject().put("n", 3));
        // The first row read back has n = 3, so the three earlier rows went away with the old file
        // and the new row is readable.
        assertEquals(3, store.getData(EventStore.EVENT, -1).getJSONObject(0).getInt("n"));
    }
}
