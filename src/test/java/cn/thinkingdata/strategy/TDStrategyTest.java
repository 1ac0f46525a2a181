/*
 * Runs the SDK end to end through its public entry points against a local config server that
 * serves the template file. The server, the listener and init are set up in start only while the
 * static server field is still null, so the tests share one initialized app and its two tasks.
 * Only the result list is reset before each test. Events go in through TDAnalyticsObservable, and
 * each enqueue drains the strategy thread before the test reads results.
 */
package cn.thinkingdata.strategy;

import static cn.thinkingdata.strategy.Host.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.storage.db.TriggerDatabase;
import cn.thinkingdata.strategy.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import standin.RemoteConfigServer;

/** Init, the trigger listener, account change, calibration cleanup and the log, as an app calls them, against the remote config stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TDStrategyTest {
    static final String APP = "strategy-app";
    static final List<String> results = new CopyOnWriteArrayList<>();
    static RemoteConfigServer server;

    /**
     * Returns an empty list before init has made a manager, so await polls can call it early
     * without a null check.
     */
    static List<Task> tasks() {
        TaskManager manager = TaskManager.getTask(APP);
        return manager == null ? new ArrayList<>() : manager.taskList;
    }

    static void enqueue(String name, Object... props) throws Exception {
        TDAnalyticsObservable.getInstance().onDataEnqueued(APP, event(name, props));
        // Draining means results are read only after the strategy thread has handled the event.
        drain();
    }

    @Before
    public void start() throws Exception {
        HOST.now = time("2030-06-01 10:00");
        if (server == null) {
            // Port 0 lets the server pick a free port, which port() reads back for the init URL.
            server = RemoteConfigServer.start(0, "stubs/remote-config-templates.json");
            TDStrategyProxy.setTriggerListener(results::add);
            TDStrategyProxy.init(RuntimeEnvironment.getApplication(), APP, "http://localhost:" + server.port(), 1);
            // Waits for both tasks and their user, read on the strategy thread through await.
            await(() -> tasks().size() == 2 && tasks().get(0).userId != null);
        }
        results.clear();
    }

    @Test
    public void initBuildsTasks() {
        assertEquals("task_level_up", tasks().get(0).taskId);
        assertEquals("task_daily_bonus", tasks().get(1).taskId);
        // The first request the server received asked for the td_strategy template.
        assertEquals("td_strategy", server.requests.get(0).optString("template_code"));
    }

    @Test
    public void listenerGetsResult() throws Exception {
        enqueue("level_up", "level", 5, "user_tier", "gold");
        assertEquals(1, results.size());
        JSONObject result = new JSONObject(results.get(0));
        assertEquals(APP, result.getString("appId"));
        assertEquals("task_level_up", result.getString("taskId"));
        assertEquals("popup", result.getString("channelMsgType"));
        // pushId is the host's distinct id, player-1.
        assertEquals("player-1", result.getString("pushId"));
        assertEquals("Level up!", result.getJSONObject("content").getString("title"));
        assertEquals(5, result.getJSONObject("userParams").getInt("level"));
        assertEquals("in_app", result.getJSONObject("opsProperties").getString("#ops_channel_id"));
    }

    @Test
    public void accountChangeRebuildsTasks() throws Exception {
        Task before = tasks().get(0);
        HOST.distinctId = "player-2";
        // Both the host's distinct id and the notice are changed, so the rebuilt tasks see the new
        // user; the task count is read afterwards on the strategy thread.
        TDAnalyticsObservable.getInstance().onDistinctIdReceived(APP, "player-2", "");
        await(() -> !tasks().get(0).userId.equals(before.userId));
        assertEquals(2, (int) onStrategyThread(() -> tasks().size()));
    }

    static int channelRows() {
        // Counts all rows of the channel trigger table, and try-with-resources closes the cursor.
        try (Cursor c = TriggerDatabase.getInstance().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM t_channel_trigger", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void calibrationRemovesOldChannelRows() throws Exception {
        HOST.now = time("2099-11-01 10:00");
        // A login writes channel rows. A calibration about six weeks later keeps their count,
        // while one about ten weeks after the login removes them all.
        enqueue("login", "user_tier", "gold");
        assertEquals(1, results.size());
        int rows = channelRows();
        HOST.now = time("2099-12-15 10:00");
        TDAnalyticsObservable.getInstance().onTimeCalibrated();
        drain();
        assertEquals(rows, channelRows());
        HOST.now = time("2100-01-15 10:00");
        TDAnalyticsObservable.getInstance().onTimeCalibrated();
        drain();
        assertEquals(0, channelRows());
    }

    @Test
    public void enableLog() throws Exception {
        // Logging is turned on through TDStrategyProxy and off through TDStrategy, so both entry
        // points are checked against the same Logger flag.
        TDStrategyProxy.enableLog(true);
        enqueue("level_up", "level", 7);
        assertTrue(Logger.enableLog);
        assertFalse(ShadowLog.getLogsForTag("TDStrategySDK").isEmpty());
        TDStrategy.enableLog(false);
        // Draining lets anything queued on the strategy thread finish before the flag is read.
        drain();
        assertFalse(Logger.enableLog);
    }
}
