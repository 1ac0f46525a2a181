package com.zenratra.sdk.dataacqu;

import org.json.JSONObject;

/**
 * One event or user operation as it is saved (see EventJsonConverter).
 */
public class EventData {
    public String appId;
    /** Table: "event" or "user" (set by DataReporter). */
    public String type;
    /** "event", "user_set", "user_setonce", "user_add". */
    public String dataType;
    public String eventName;
    public String fid;
    public String loginId;
    public JSONObject props;
    /** 1 saved before the clock was calibrated, 2 after (3 once corrected when read). */
    public int dataStatus;
    public long elapsedRealTime;
    public long eventMs;
    public long firstStartTime;
    public int activeDays;
}
