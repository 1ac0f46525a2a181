package app;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.zenratra.engin.ThinkingGameEngineApi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.CollectionServer;
import standin.NtpResponder;

/** Base of the data library tests: the collection server on 443, the NTP responder on 123, the engine bridge. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class Standins {
    protected static CollectionServer server;
    protected static NtpResponder ntp;
    /** Everything printed, including what the engine stand-in received. */
    protected static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    protected final ThinkingGameEngineApi api = new ThinkingGameEngineApi();

    @BeforeClass
    public static void startStandins() throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public synchronized void write(int b) {
                console.write(b);
                out.write(b);
            }
        }, true));
        server = CollectionServer.start(443, "stubs/standin.p12", "SG");
        ntp = NtpResponder.start(123, 0);
    }

    @AfterClass
    public static void stopStandins() {
        server.stop();
        ntp.stop();
    }

    /** Registers appId through the engine bridge and waits for its fid. */
    protected void start(String appId) throws Exception {
        api.sharedInstance(RuntimeEnvironment.getApplication(), "{\"appId\":\"" + appId + "\"}");
        await(() -> api.getYFDataFid("{}") != null, false);
    }

    /** Polls for up to 15 s, flushing every second when flush is set (the looper clock is moved on to run it). */
    protected void await(Callable<Boolean> done, boolean flush) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 150);
            if (flush && i % 10 == 0) {
                api.flush("{}");
                SystemClock.sleep(1000);
            }
            Thread.sleep(100);
        }
    }

    /** The received record of the named event, null when none yet. */
    protected static CollectionServer.Record event(String name) {
        for (CollectionServer.Record r : server.records()) {
            if (name.equals(r.data.optString("__event_name"))) {
                return r;
            }
        }
        return null;
    }

    /** The props of the last received user record of dataType, null when none. */
    protected static JSONObject user(String dataType) {
        JSONObject props = null;
        for (CollectionServer.Record r : server.records()) {
            if (dataType.equals(r.data.optString("__data_type"))) {
                props = r.data.optJSONObject("props");
            }
        }
        return props;
    }
}
