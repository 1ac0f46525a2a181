/*
 * Builds the JSON record for one EventData by copying its fields under fixed keys, plus a seconds
 * value derived from eventMs.
 */
package app.core;

import com.zenratra.sdk.dataacqu.EventData;

import org.json.JSONException;
import org.json.JSONObject;

public class EventJsonConverter {

    /**
     * The stored record of an event or user operation.
     */
    public static JSONObject toJson(EventData data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__appid", data.appId);
        // putOpt writes nothing when the value is null, so __fid, __event_name and __login_id may
        // be missing from the record.
        json.putOpt("__fid", data.fid);
        json.put("__data_type", data.dataType);
        json.putOpt("__event_name", data.eventName);
        json.putOpt("__login_id", data.loginId);
        json.put("props", data.props);
        json.put("__data_status", data.dataStatus);
        json.put("elapsed_real_time", data.elapsedRealTime);
        // Whole seconds by integer division: an eventMs of 12345 gives 12.
        json.put("__event_time", data.eventMs / 1000);
        json.put("__event_ms", data.eventMs);
        json.put("__first_start_time", data.firstStartTime);
        json.put("__activite_days", data.activeDays);
        return json;
    }
}
