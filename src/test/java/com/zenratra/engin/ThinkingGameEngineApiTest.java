/*
 * Drives the engine bridge api with JSON string arguments, as the game engine passes them, against
 * the local servers and storage that Standins sets up. setUp sets DataAcquConfig.limit to 3 and
 * gap to 600 before start registers the app, so three tracked events are enough for a send.
 * Results are checked in what the server received, in the local EventStore, or in the callback
 * text written to out.
 */
package com.zenratra.engin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import app.Standins;
import app.report.DataReporter;
import app.report.EventStore;

import com.zenratra.sdk.dataacqu.DataAcquConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The bridge's calls as the engine makes them. */
public class ThinkingGameEngineApiTest extends Standins {
    @Before
    public void setUp() throws Exception {
        DataAcquConfig.limit = 3;
        DataAcquConfig.gap = 600;
        start("engine-app");
    }

    private static EventStore store() {
        return EventStore.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String props(String json) {
        return "{\"properties\":" + json + "}";
    }

    @Test
    public void sharedInstanceFetchesFidAndConfig() throws Exception {
        // The fid the bridge returns must be the one the server issued for this app and its bid.
        assertEquals(server.fid("engine-app", api.getBid("{}")), api.getYFDataFid("{\"appId\":\"engine-app\"}"));
        await(() -> server.requests().contains("GET cfg.global-sdk.example/sapi/v5/config/engine-app"), false);
        long first = Long.parseLong(api.getFirstStartTime("{}"));
        assertTrue(first > 0 && first <= System.currentTimeMillis());
        // A first day of use counts as one active day.
        assertEquals("1", api.getActiviteDays("{}"));
        // An appId that was never started gets null.
        assertNull(api.getBid("{\"appId\":\"unregistered\"}"));
    }

    @Test
    public void trackSentOnCountLimit() throws Exception {
        Thread.sleep(2000); // past the two-second window of an earlier send
        for (int i = 0; i < 3; i++) {
            // Three tracks reach the limit of 3, which sends them without a flush.
            api.track("{\"eventName\":\"level\",\"properties\":{\"n\":" + i + "}}");
        }
        await(() -> event("level") != null, false);
        assertEquals("log5.global-sdk.example/track/engine-app", event("level").path);
        // Each sent event carries the app's fid as __fid.
        assertEquals(api.getYFDataFid("{}"), event("level").data.getString("__fid"));
    }

    @Test
    public void userOperationsMergedPerType() throws Exception {
        api.userSet(props("{\"name\":\"a\",\"lv\":1}"));
        api.userSetOnce(props("{\"first\":\"x\"}"));
        api.userAdd(props("{\"coins\":1.5}"));
        Thread.sleep(300); // saved in call order
        api.userSet(props("{\"name\":\"b\"}"));
        api.userSetOnce(props("{\"first\":\"y\",\"k\":2}"));
        api.userAdd(props("{\"coins\":\"2.25\"}"));
        // Each user operation type is merged into one record: set keeps the latest value per key,
        // setonce keeps the first, and add sums. For example, coins 1.5 plus the string "2.25"
        // gives "3.75".
        await(() -> user("user_add") != null, true);
        assertEquals("b", user("user_set").getString("name"));
        assertEquals(1, user("user_set").getInt("lv"));
        assertEquals("x", user("user_setonce").getString("first"));
        assertEquals(2, user("user_setonce").getInt("k"));
        assertEquals("3.75", user("user_add").getString("coins"));
    }

    @Test
    public void loginIdCarriedInLaterEvents() throws Exception {
        api.login("{\"loginId\":\"player-7\"}");
        api.track("{\"eventName\":\"after_login\"}");
        await(() -> event("after_login") != null, true);
        // The login id set before the track is stamped on it as __login_id.
        assertEquals("player-7", event("after_login").data.getString("__login_id"));
    }

    @Test
    public void flushSendsStoredEvents() throws Exception {
        Thread.sleep(2000); // past the two-second window of an earlier send
        api.track("{\"eventName\":\"flushed\"}");
        // Waits until the event is stored, so the flush has something to send.
        await(() -> store().getEventCount() > 0, false);
        api.flush("{}");
        SystemClock.sleep(1000); // moves the looper clock to the delayed send
        await(() -> event("flushed") != null, false);
    }

    @Test
    public void superPropertiesSetUnsetClear() throws Exception {
        api.setSuperProperties(props("{\"channel\":\"store\",\"ver\":2}"));
        api.unsetSuperProperty("{\"property\":\"ver\"}");
        // unset removes only ver, and the remaining super properties come back as a JSON string.
        assertEquals("{\"channel\":\"store\"}", api.getSuperProperties("{}"));
        api.track("{\"eventName\":\"with_super\",\"properties\":{\"n\":1}}");
        // Clearing after the track leaves the recorded event as it was. It keeps channel from the
        // super properties and its own n, but not the removed ver.
        api.clearSuperProperties("{}");
        assertEquals("{}", api.getSuperProperties("{}"));
        await(() -> event("with_super") != null, true);
        JSONObject p = event("with_super").data.getJSONObject("props");
        assertEquals("store", p.getString("channel"));
        assertEquals(1, p.getInt("n"));
        assertFalse(p.has("ver"));
    }

    @Test
    public void getRegionReportedToEngine() throws Exception {
        // With no region on the server, the engine gets code -1 and "no region". After the region
        // is set to SG it gets code 200 and SG, and getGeo returns SG after a request to the geo
        // endpoint.
        server.region = null;
        api.getRegion("{}");
        await(() -> out.toString().contains("EAS_GETREG\",\"JSON_TAG_Code\":-1,\"JSON_TAG_Data\":\"no region\""), false);
        server.region = "SG";
        api.getRegion("{}");
        await(() -> out.toString().contains("EAS_GETREG\",\"JSON_TAG_Code\":200,\"JSON_TAG_Data\":\"SG\""), false);
        assertEquals("SG", api.getGeo("{}"));
        assertTrue(server.requests().contains("GET geo.global-sdk.example/egs"));
    }

    @Test
    public void exitReportedToEngine() {
        api.exitAcquApp("{}");
        // Checked right after the call with no await: out already holds the EAS_EXIT callback with
        // code 200.
        assertTrue(out.toString().contains("\"JSON_TAG_CallbackType\":\"EAS_EXIT\",\"JSON_TAG_Code\":200"));
    }

    @Test
    public void cleanDataDropsExpiredRows() throws Exception {
        api.track("{\"eventName\":\"expired\"}");
        await(() -> store().getEventCount() > 0, false);
        Thread.sleep(10);
        // Setting mRetentionDaysTest to 1 is enough for the clean to drop a row stored moments
        // before, and it is set back to 0 at the end of the test.
        DataAcquConfig.mRetentionDaysTest = 1;
        DataReporter.getInstance().cleanData();
        SystemClock.sleep(1000); // moves the looper clock to the delayed clean
        await(() -> store().getEventCount() == 0, false);
        DataAcquConfig.mRetentionDaysTest = 0;
    }
}
