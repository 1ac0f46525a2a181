package app.report;

import static org.junit.Assert.assertEquals;

import app.core.ConfigStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** User records merged per type when read (set, setonce and decimal add: see ThinkingGameEngineApiTest). */
@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    @Test
    public void userRecordsMergedPerType() throws Exception {
        ConfigStore.init(RuntimeEnvironment.getApplication());
        EventStore store = EventStore.getInstance(RuntimeEnvironment.getApplication());
        String[][] rows = {{"user_add", "{\"n\":\"\u0663\",\"s\":\"x\"}"}, {"user_add", "{\"n\":\"1.5\",\"s\":\"y\"}"},
                {"user_append", "{\"a\":[1]}"}, {"user_append", "{\"a\":[2,1]}"},
                {"user_uniq_append", "{\"a\":[1,2]}"}, {"user_uniq_append", "{\"a\":[2,3]}"},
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
        assertEquals(4, merged.size());
        assertEquals("{\"n\":\"4.5\",\"s\":\"x\"}", merged.get("user_add"));
        assertEquals("{\"a\":[1,2,1]}", merged.get("user_append"));
        assertEquals("{\"a\":[1,2,3]}", merged.get("user_uniq_append"));
        assertEquals("{\"x\":0,\"y\":0}", merged.get("user_unset"));
    }
}
