package cn.thinkingdata.strategy.rules.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The values rules read: the event's top-level keys and its "properties", plus values set later.
 */
public final class RuleContext {
    private final Map<String, Object> values = new HashMap<>();

    public RuleContext(JSONObject event) {
        put(event.optJSONObject("properties"));
        put(event);
    }

    private void put(JSONObject json) {
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, json.opt(key));
            }
        }
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Declares a column the rules read: one the event does not hold reads as JSONObject.NULL.
     */
    public void addKey(String key) {
        if (!values.containsKey(key)) {
            values.put(key, JSONObject.NULL);
        }
    }
}
