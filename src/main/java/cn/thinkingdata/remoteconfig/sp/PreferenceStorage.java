/*
 * Per-app user values are kept in a private SharedPreferences file whose name comes from appId,
 * each stored under the decimal text of its int key.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 每个 appId 的用户信息存储：1003 登录ID，1004 账户ID (String)；1006 localUserId，1007 其过期时间(秒) (Long，无值为 -1)
 */
public final class PreferenceStorage {
    private final SharedPreferences preferences;

    public PreferenceStorage(Context context, String appId) {
        preferences = context.getSharedPreferences("td_remote_config_user_" + appId, Context.MODE_PRIVATE);
    }

    public Object get(int key) {
        // getLong throws ClassCastException if a string is stored under 1006 or 1007, so those
        // keys must be saved as Long.
        if (key == 1006 || key == 1007) {
            return preferences.getLong(String.valueOf(key), -1L);
        }
        return preferences.getString(String.valueOf(key), null);
    }

    public void save(int key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Long) {
            editor.putLong(String.valueOf(key), (Long) value);
        } else {
            // A null value removes the key, since putString with null acts as remove.
            editor.putString(String.valueOf(key), value == null ? null : value.toString());
        }
        editor.apply();
    }
}
