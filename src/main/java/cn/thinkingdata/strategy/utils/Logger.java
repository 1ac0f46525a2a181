package cn.thinkingdata.strategy.utils;

import android.util.Log;

import cn.thinkingdata.core.utils.LogUtil;

/**
 * Strategy log, printed only while enableLog is true.
 */
public final class Logger {
    private static final String TAG = "TDStrategySDK";

    public static boolean enableLog = false;
    private static boolean logLocked = false;

    public static boolean isLogLocked() {
        return logLocked;
    }

    /**
     * A device that asks for the log ("adb shell setprop log.tag.TDStrategySDK DEBUG") turns it
     * on for good: later enableLog calls are ignored.
     */
    public static void init() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            enableLog = true;
            logLocked = true;
        }
    }

    public static void info(String info) {
        if (enableLog) {
            LogUtil.i(TAG, "[ThinkingData] Info: " + info);
        }
    }

    /**
     * Rule tracing, at debug level.
     */
    public static void log(String info) {
        if (enableLog) {
            Log.d(TAG, "[ThinkingData] Debug: " + info);
        }
    }
}
