/*
 * Starts the remote config server on a free port, points TDRemoteConfigSettings at it and calls
 * init. It then sets local default values and more custom fetch params, polls until "rc_bool"
 * reads true, and prints the result of each typed getter. The keys "coins" and "first_day" are set
 * only as local defaults, alongside keys that the server's template file supplies.
 */
package examples;

import android.content.Context;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RemoteConfigServer;

/** Plays an app using remote config against the stand-in server: init, defaults, custom params, every getter. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigExample {
    @Test
    public void run() throws Exception {
        // Port 0 lets the OS choose a free port, so the server URL can only be built afterwards,
        // from server.port().
        RemoteConfigServer server = RemoteConfigServer.start(0, "stubs/remote-config-templates.json");
        try {
            Context context = RuntimeEnvironment.getApplication();
            TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
            settings.appId = "example-app";
            settings.serverUrl = "http://localhost:" + server.port();
            settings.setCustomFetchParams(new JSONObject().put("channel", "store"));
            TDRemoteConfig.init(context, settings);
            TDRemoteConfig.setDefaultValues(new JSONObject().put("rc_string", "local text").put("coins", 100)
                    .put("first_day", new Date(0)));
            TDRemoteConfig.setCustomFetchParams(new JSONObject().put("level", 12));
            // Waits at most 100 polls of 100 ms, about 10 seconds, and stops at the first true
            // value of "rc_bool". If the flag never turns true, the prints still run with whatever
            // values are present.
            for (int i = 0; i < 100 && !TDRemoteConfig.getBoolean("rc_bool"); i++) {
                Thread.sleep(100);
            }
            System.out.println("getAll     " + TDRemoteConfig.getAll());
            System.out.println("getBoolean " + TDRemoteConfig.getBoolean("rc_bool"));
            System.out.println("getDouble  " + TDRemoteConfig.getDouble("rc_double"));
            System.out.println("getLong    " + TDRemoteConfig.getLong("rc_long") + ", local only: " + TDRemoteConfig.getLong("coins"));
            System.out.println("getString  " + TDRemoteConfig.getString("rc_string"));
            System.out.println("getJson    " + TDRemoteConfig.getJson("rc_json"));
            System.out.println("getDate    " + TDRemoteConfig.getDate("rc_date") + ", local only: " + TDRemoteConfig.getDate("first_day"));
        } finally {
            // Runs even when a getter throws, so the server's port and threads never outlive the
            // test.
            server.stop();
        }
    }
}
