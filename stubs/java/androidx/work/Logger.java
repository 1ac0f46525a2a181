/* Stand-in for androidx.work's Logger (not served on Maven Central): writes to android.util.Log. */
package androidx.work;

import android.util.Log;

public class Logger {
    private static final Logger INSTANCE = new Logger();

    public static String tagWithPrefix(String tag) {
        return "WM-" + tag;
    }

    public static Logger get() {
        return INSTANCE;
    }

    /** Debug-level message. */
    public void a(String tag, String message) {
        Log.d(tag, message);
    }
}
