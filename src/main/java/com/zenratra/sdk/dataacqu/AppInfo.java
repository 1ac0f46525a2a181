package com.zenratra.sdk.dataacqu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What is known of one appId: its fid, first start time (ms), days active and event filters from the
 * CONFIG URL (a record whose value for a key is in that key's list is not stored).
 */
public class AppInfo {
    private static final Map<String, AppInfo> infos = new HashMap<String, AppInfo>();

    public volatile String fid;
    public volatile long firstStartTime;
    public volatile int activeDays;
    public volatile Map<String, List<String>> filters = new HashMap<String, List<String>>();

    public static synchronized AppInfo forAppId(String appId) {
        AppInfo info = infos.get(appId);
        if (info == null) {
            info = new AppInfo();
            infos.put(appId, info);
        }
        return info;
    }
}
