package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.utils.LogUtil;

/**
 * Sends error and info messages under one tag through LogUtil, only while the static enabled flag
 * is set; it is off by default.
 */
public final class RemoteConfigLogger {

    public static boolean enabled = false;

    public static void logException(Exception e) {
        if (enabled) {
            LogUtil.e("TDRemoteConfigSDK", "[ThinkingData] Error: " +"get config fail with reason ", e);
        }
    }

    public static void logError(String info) {
        if (enabled) {
            LogUtil.e("TDRemoteConfigSDK", "[ThinkingData] Error: " + info);
        }
    }

    public static void logInfo(String info) {
        if (enabled) {
            LogUtil.i("TDRemoteConfigSDK", "[ThinkingData] Info: " + info);
        }
    }
}
