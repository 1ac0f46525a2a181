/*
 * Holds the system ConnectivityManager in a singleton created by the first init call, and reports
 * whether an active network is connected.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTypeDetector {
    private static NetworkTypeDetector instance;
    private final ConnectivityManager manager;

    private NetworkTypeDetector(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new NetworkTypeDetector(context);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static NetworkTypeDetector getInstance() {
        return instance;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network counts as unavailable.
        return info != null && info.isConnected();
    }
}
