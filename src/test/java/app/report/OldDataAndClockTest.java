package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import app.Standins;
import app.core.TimeCalibrator;

import com.zenratra.sdk.dataacqu.DataAcquConfig;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.CollectionServer;

/** The old database sent to the V3 URL and deleted once empty; NTP calibration and event time correction. */
public class OldDataAndClockTest extends Standins {
    /**
     * One hour in milliseconds, added by the NTP responder to its answers.
     */
    private static final long OFFSET = 3_600_000;

    @Test
    public void oldDataSentOverV3AndEventTimesCorrected() throws Exception {
        File old = RuntimeEnvironment.getApplication().getDatabasePath("easpro_data");
        old.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        for (String table : new String[]{"user", "event"}) {
            // Uses the old schema, where each row's JSON is stored in __data beside its creattime.
            db.execSQL("CREATE TABLE " + table + " (__id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " creattime INTEGER NOT NULL, __data TEXT NOT NULL DEFAULT '')");
            db.execSQL("INSERT INTO " + table + " (creattime, __data) VALUES (?, ?)",
                    new Object[]{1L, "{\"__data_type\":\"old_" + table + "\"}"});
        }
        db.close();
        ntp.offsetMillis = OFFSET;
        DataAcquConfig.ntpHost = "unknown.example"; // no answer: not calibrated yet
        DataAcquConfig.gap = 1;
        start("clock-app");
        long tracked = System.currentTimeMillis();
        api.track("{\"eventName\":\"early\"}");
        SystemClock.sleep(5000); // the device's elapsed time moves on
        DataAcquConfig.ntpHost = "ntp.global-sdk.example";
        await(() -> TimeCalibrator.getInstance().calibrated, false);
        // Calibrated time must sit one hour ahead of the device clock, within 1 s.
        assertEquals(System.currentTimeMillis() + OFFSET, TimeCalibrator.getInstance().currentTimeMillis(), 1000);
        await(() -> event("early") != null, true);
        JSONObject early = event("early").data;
        assertEquals(3, early.getInt("__data_status"));
        // Tracked at T before calibration, the event is sent as T + 3,600,000 ms. The 10 s window
        // covers the 5 s elapsed-time jump.
        assertEquals(tracked + OFFSET, early.getLong("__event_ms"), 10000);
        await(() -> !old.exists(), false);
        int v3 = 0;
        for (CollectionServer.Record r : server.records()) {
            if (r.path.equals("log3.global-sdk.example/track/clock-app")) {
                assertTrue(r.data.getString("__data_type").startsWith("old_"));
                v3++;
            }
        }
        // Exactly two: the old user row and the old event row.
        assertEquals(2, v3);
    }
}
