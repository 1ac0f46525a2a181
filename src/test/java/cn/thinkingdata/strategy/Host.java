package cn.thinkingdata.strategy;

import android.util.Pair;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.strategy.task.TaskExecutor;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import static org.junit.Assert.assertTrue;

/** Plays the analytics host of the strategy tests: its clock, user and enqueued events. */
public final class Host implements IAnalyticsProvider {
    public static final Host HOST = new Host();
    public volatile long now = time("2030-06-01 10:00");
    public volatile String distinctId = "player-1";

    static {
        TRouter.getInstance().register("/thinkingdata/provider/analytic", HOST);
    }

    public String getLoginId(String appId) { return ""; }

    public String getDistinctId(String appId) { return distinctId; }

    public Pair<Long, Boolean> getCurrentTimeStamp() { return new Pair<>(now, true); }

    public Map<String, Object> getAnalyticsProperties(String appId) { return new HashMap<>(); }

    public static long time(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A tracked event as the host enqueues it, with the given property pairs. */
    public static JSONObject event(String name, Object... props) throws Exception {
        JSONObject properties = new JSONObject();
        for (int i = 0; i < props.length; i += 2) {
            properties.put((String) props[i], props[i + 1]);
        }
        return new JSONObject().put("#type", "track").put("#event_name", name)
                .put("#distinct_id", "player-1").put("properties", properties);
    }

    /** Waits until the strategy thread has run what was queued before. */
    public static void drain() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    /** Polls done on the strategy thread, so it never sees a task list half rebuilt. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!onStrategyThread(done)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static <T> T onStrategyThread(Callable<T> read) throws Exception {
        FutureTask<T> check = new FutureTask<>(read);
        TaskExecutor.getInstance().execute(check);
        return check.get(5, TimeUnit.SECONDS);
    }
}
