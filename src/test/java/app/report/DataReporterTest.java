/*
 * Each test registers reporter-app with the collection server, which returns a filter on the event
 * name "skipped". Each test then checks one sending rule through ConfigStore keys, the EventStore
 * row count or the bodies the server recorded. setUp sets DataAcquConfig.gap and cancels the
 * reporter's timer, so data is sent only by await's flush or by direct sendData calls.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.Standins;
import app.core.ConfigStore;

import com.zenratra.sdk.dataacqu.AppInfo;
import com.zenratra.sdk.dataacqu.DataAcquConfig;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sending rules: CONFIG filters, the fail count and duplicate-batch check, the two-second throttle. */
public class DataReporterTest extends Standins {
    @Before
    public void setUp() throws Exception {
        DataAcquConfig.gap = 600;
        server.filters.put("__event_name", new JSONArray().put("skipped"));
        start("reporter-app");
        DataReporter.getInstance().timer.cancel(); // only the test's own sends
        // Waits until the filters from CONFIG reach AppInfo; a track before that point would store
        // "skipped".
        await(() -> !AppInfo.forAppId("reporter-app").filters.isEmpty(), false);
    }

    @Test
    public void filteredEventsAreNotStored() throws Exception {
        api.track("{\"eventName\":\"skipped\"}");
        api.track("{\"eventName\":\"kept\"}");
        await(() -> event("kept") != null, true);
        assertNull(event("skipped"));
    }

    @Test
    public void failedBatchRetriedThenDuplicateDropped() throws Exception {
        ConfigStore store = ConfigStore.getInstance();
        server.dataStatus = 500;
        api.track("{\"eventName\":\"retried\"}");
        // With status 500 each flush fails and raises the fail count. Waiting for 2 makes sure the
        // batch is cached under data_cache_yf.
        await(() -> store.getInt("__requestsum_yf", 0) == 2, true);
        String cache = store.getString("data_cache_yf");
        assertNotNull(cache);
        server.dataStatus = 200;
        await(() -> store.getString("data_cache_yf") == null, true);
        List<String> bodies = server.bodies();
        String last = bodies.get(bodies.size() - 1);
        // The resend prefixes the cached batch with the count as "#2::". After success, the part
        // of the cache before '#' is kept as the success key and the count returns to 0.
        assertTrue(last, last.contains("#2::") && last.endsWith("::" + cache));
        assertEquals(cache.split("#")[0], store.getString("__sucessMd_yf"));
        assertEquals(0, store.getInt("__requestsum_yf", -1));
        // the same batch again, as if its success had not been recorded: dropped unsent
        store.putString("data_cache_yf", cache);
        store.putInt("__requestsum_yf", 1);
        // The cached batch matches the stored success key, so the reporter clears the cache
        // without posting, and the body count stays the same.
        await(() -> store.getString("data_cache_yf") == null, true);
        assertEquals(bodies.size(), server.bodies().size());
    }

    @Test
    public void sendsWithinTwoSecondsAreDropped() throws Exception {
        EventStore db = EventStore.getInstance(RuntimeEnvironment.getApplication());
        api.track("{\"eventName\":\"first\"}");
        await(() -> event("first") != null, true);
        api.track("{\"eventName\":\"second\"}");
        // "first" has just been sent, so "second" waits as the only stored row.
        await(() -> db.getEventCount() == 1, false);
        // A send within two seconds of the previous one is dropped and leaves the row. After a 2 s
        // sleep the same call sends it.
        DataReporter.getInstance().sendData(DataReporter.CHECK_FLUSH);
        assertEquals(1, db.getEventCount());
        Thread.sleep(2000);
        DataReporter.getInstance().sendData(DataReporter.CHECK_FLUSH);
        assertEquals(0, db.getEventCount());
        await(() -> event("second") != null, false);
    }
}
