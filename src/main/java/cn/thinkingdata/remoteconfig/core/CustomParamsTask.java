/*
 * Merges caller-supplied fetch params into a session's customFetchParams map. Each non-null value
 * is stored as its string form, so existing keys are overwritten and other keys are kept.
 */
package cn.thinkingdata.remoteconfig.core;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

/**
 * 设置自定义参数
 */
public final class CustomParamsTask implements Runnable {

    public final ConfigSession template;

    public final JSONObject params;


    public CustomParamsTask(ConfigSession template, JSONObject params) {
        this.template = template;
        this.params = params;
    }

    @Override
    public final void run() {
        if (params != null) {
            HashMap customParams = template.customFetchParams;
            // If the session has no map, nothing is merged, but the result is still logged.
            if (customParams != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = params.opt(key);
                    if (value != null) {
                        // Values are stored as text, so a nested object becomes its JSON string
                        // and 5 becomes "5".
                        customParams.put(key, value.toString());
                    }
                }
            }
            RemoteConfigLogger.logInfo(String.format("custom fetch params result is %s", template.customFetchParams));
        }
    }
}
