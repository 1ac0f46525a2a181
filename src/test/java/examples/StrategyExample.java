/*
 * Acts as an analytics host for the strategy library. It registers an IAnalyticsProvider under the
 * router path, installs a trigger listener that counts and prints results, and calls
 * TDStrategy.init with the config server's URL. It waits until the "td_strategy" config is
 * present, then pushes five track events through TDAnalyticsObservable and prints how many trigger
 * results came back.
 */
package examples;

import android.util.Pair;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.TDStrategyProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.RemoteConfigServer;

/** Plays an app with an analytics host: the strategy library turns the host's events into trigger results. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StrategyExample {
    /**
     * The same id goes to TDStrategy.init, to TDRemoteConfig.getAll and to each onDataEnqueued
     * call.
     */
    static final String APP_ID = "example-app";

    @Test
    public void run() throws Exception {
        RemoteConfigServer server = RemoteConfigServer.start(0, "stubs/remote-config-templates.json");
        // The router keeps one target per path string, so a lookup under any other path gets null.
        // This registration happens before TDStrategy.init, so the provider is already there when
        // the library starts.
        TRouter.getInstance().register("/thinkingdata/provider/analytic", new IAnalyticsProvider() {
            public String getLoginId(String appId) { return ""; }
            public String getDistinctId(String appId) { return "player-42"; }
            // The true second value marks the returned timestamp as calibrated, as
            // IAnalyticsProvider documents.
            public Pair<Long, Boolean> getCurrentTimeStamp() { return new Pair<>(System.currentTimeMillis(), true); }
            public Map<String, Object> getAnalyticsProperties(String appId) { return new HashMap<>(); }
        });
        // The counter is written inside the listener and read on the test thread at the end, hence
        // an atomic.
        AtomicInteger results = new AtomicInteger();
        TDStrategyProxy.setTriggerListener(json -> {
            results.incrementAndGet();
            System.out.println("trigger result: " + json);
        });
        TDStrategy.init(RuntimeEnvironment.getApplication(), APP_ID, "http://localhost:" + server.port());
        // Polls up to 100 times at 100 ms, about 10 seconds, until getAll for "td_strategy"
        // returns a non-empty object.
        for (int i = 0; i < 100 && TDRemoteConfig.getAll(APP_ID, "td_strategy").length() == 0; i++) {
            Thread.sleep(100); // until the td_strategy template is fetched
        }
        Thread.sleep(500); // and its tasks built

        // Each pair is an event name and a level string. For example, {"level_up","5"} becomes
        // properties {"user_tier":"gold","level":5} at the parse below.
        String[][] events = {{"level_up", "5"}, {"login", "0"}, {"login", "0"}, {"purchase", "0"}, {"level_up", "10"}};
        for (String[] e : events) {
            JSONObject properties = new JSONObject().put("user_tier", "gold").put("level", Integer.parseInt(e[1]));
            JSONObject event = new JSONObject().put("#type", "track").put("#event_name", e[0])
                    .put("#distinct_id", "player-42").put("properties", properties);
            System.out.println("host enqueued " + event);
            // The observable calls every registered observer in turn on this thread, in
            // registration order, before returning.
            TDAnalyticsObservable.getInstance().onDataEnqueued(APP_ID, event);
        }
        // A fixed one-second pause gives trigger results time to arrive before the count is read.
        Thread.sleep(1000);
        System.out.println(results.get() + " results (a second login today and a level_up after a purchase give none)");
        server.stop();
    }
}
