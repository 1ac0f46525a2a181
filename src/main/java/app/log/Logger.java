/*
 * Sends messages to android.util.Log under one fixed tag. log and debug write at debug level, and
 * e and error write at error level.
 */
package app.log;

import android.util.Log;

/**
 * Log output of the data library over android.util.Log.
 */
public class Logger {
    private static final String TAG = "DataAcqu";

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
