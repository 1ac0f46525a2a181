/*
 * Deep-copies org.json trees and merges one object into another by copying nested containers. It
 * also round-trips Date values through a {config, type} wrapper. wrapWithTypes turns each Date
 * into a "yyyy-MM-dd HH:mm:ss" string and records "datetime" for its key. restoreDates reverses
 * this in place, parsing those strings back into Date objects using the same pattern and the
 * device's default time zone.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 复制、合并和类型转换
 */
public final class JsonUtils {

    /**
     * 深拷贝 jsonArray
     *
     * @param origin json数组
     * @return json数组的副本
     */
    public static JSONArray deepCopyArray(JSONArray origin) {
        // Java null entries are skipped, so [1, null, 2] copies to [1, 2] and later indices shift;
        // JSONObject.NULL is not null and is kept.
        JSONArray result = new JSONArray();
        for (int i = 0; i < origin.length(); i++) {
            Object obj = origin.opt(i);
            if (obj == null) {
                continue;
            }
            // Only containers are copied; strings, numbers and booleans are immutable and shared.
            if (obj instanceof JSONArray) {
                obj = deepCopyArray((JSONArray) obj);
            } else if (obj instanceof JSONObject) {
                obj = deepCopyObject((JSONObject) obj);
            }
            result.put(obj);
        }
        return result;
    }

    /**
     * 深拷贝 jsonObject
     *
     * @param origin json对象
     * @return json对象的副本
     */
    public static JSONObject deepCopyObject(JSONObject origin) {
        JSONObject result = new JSONObject();
        Iterator<String> keys = origin.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // A key that fails to read is printed and left out of the copy; the loop
                // continues.
                Object obj = origin.get(key);
                if (obj instanceof JSONArray) {
                    obj = deepCopyArray((JSONArray) obj);
                } else if (obj instanceof JSONObject) {
                    obj = deepCopyObject((JSONObject) obj);
                }
                result.put(key, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 将jsonObject按照特定规则分成两部分，config和type。
     * @return { config:xxx, type:xxx} config部分和原始数据保持一致,type部分记录变量类型
     */
    public static JSONObject wrapWithTypes(JSONObject origin) {
        JSONObject result = new JSONObject();
        // Null input gives an empty object with neither "config" nor "type".
        if(origin == null) {
            return result;
        }
        JSONObject config = new JSONObject();
        JSONObject types = new JSONObject();
        try {
            Iterator<String> keys = origin.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object obj = origin.opt(key);
                // Only Date values get a type entry; everything else, including nested objects,
                // goes into config by reference.
                if(obj instanceof Date) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    config.put(key, format.format((Date)obj));
                    types.put(key, "datetime");
                } else {
                    config.put(key, obj);
                }
            }
            result.put("config", config);
            result.put("type", types);
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * 恢复类型信息
     * @param config 配置信息
     * @param types 类型信息
     */
    public static void restoreDates(JSONObject config,JSONObject types) {
        if(types == null || config == null) {
            return;
        }
        Iterator<String> keys = types.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String type = types.optString(key);
            // Only keys tagged "datetime" are touched; a string that fails to parse is left as a
            // string.
            if(TextUtils.equals(type, "datetime")) {
                String time = config.optString(key);
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                try {
                    config.put(key, format.parse(time));
                } catch (ParseException | JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 合并 jsonObject
     *
     * @param source json对象
     * @param target json对象
     */
    public static void mergeInto(JSONObject source, JSONObject target) throws JSONException {
        // A one-level merge: each top-level source key overwrites the target's. Example: source
        // {"a":{"x":1}} into target {"a":{"y":2}} leaves "a" as {"x":1}.
        Iterator<String> iterator = source.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // A failing get throws JSONException to the caller mid-loop; keys already copied stay
            // in the target.
            Object o = source.get(key);
            if (o instanceof JSONArray) {
                o = deepCopyArray((JSONArray) o);
            } else if (o instanceof JSONObject) {
                o = deepCopyObject((JSONObject) o);
            }
            target.put(key, o);
        }
    }
}
