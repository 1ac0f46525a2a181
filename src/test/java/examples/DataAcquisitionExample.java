package examples;

import android.os.SystemClock;

import com.zenratra.engin.ThinkingGameEngineApi;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.CollectionServer;
import standin.NtpResponder;

/**
 * Plays the game engine against the data library through ThinkingGameEngineApi, with the collection server
 * and NTP responder stand-ins; prints what the calls return, what the engine is sent and what the server got.
 * Run: mvn -q test -Dtest=DataAcquisitionExample
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DataAcquisitionExample {
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws Exception {
        CollectionServer server = CollectionServer.start(443, "stubs/standin.p12", "SG");
        NtpResponder ntp = NtpResponder.start(123, 0);
        try {
            ThinkingGameEngineApi api = new ThinkingGameEngineApi();
            api.sharedInstance(RuntimeEnvironment.getApplication(), "{\"appId\":\"example-app\"}");
            waitFor(() -> api.getYFDataFid("{}") != null);
            api.setSuperProperties("{\"properties\":{\"channel\":\"store\"}}");
            api.login("{\"loginId\":\"player-1\"}");
            api.track("{\"eventName\":\"level_up\",\"properties\":{\"level\":2}}");
            api.userSet("{\"properties\":{\"name\":\"Ann\"}}");
            api.userSetOnce("{\"properties\":{\"first_level\":1}}");
            api.userAdd("{\"properties\":{\"coins\":1.5}}");
            Thread.sleep(300); // the saves run on the library's threads
            api.flush("{}");
            SystemClock.sleep(1000); // Robolectric: moves the looper clock on to the delayed send
            waitFor(() -> server.records().size() >= 4);
            System.out.println("fid=" + api.getYFDataFid("{}") + " bid=" + api.getBid("{}")
                    + " firstStartTime=" + api.getFirstStartTime("{}") + " activeDays=" + api.getActiviteDays("{}")
                    + " superProperties=" + api.getSuperProperties("{}"));
            api.getRegion("{}");
            waitFor(() -> api.getGeo("{}") != null);
            System.out.println("geo=" + api.getGeo("{}"));
            Thread.sleep(2000); // sends closer than two seconds are dropped
            api.deBugDevice("{}");
            api.track("{\"eventName\":\"debug_event\"}");
            Thread.sleep(300);
            api.exitAcquApp("{}"); // flushes, then tells the engine
            SystemClock.sleep(1000);
            waitFor(() -> server.records().size() >= 5);
            System.out.println("server got " + server.records().size() + " records; requests: " + server.requests());
        } finally {
            server.stop();
            ntp.stop();
        }
    }
}
