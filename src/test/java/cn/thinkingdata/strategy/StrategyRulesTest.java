/*
 * Exercises the trigger rules of single tasks by feeding events straight into a TaskManager, with
 * no network and no init. Each test builds a task from the td_strategy section of the template
 * JSON file and installs it alone in a manager keyed by its own appId. It then counts the results
 * the shared listener collects per event. The host clock in HOST.now is moved between events to
 * cross daily windows, and setUp resets both the clock and the listener before each test.
 */
package cn.thinkingdata.strategy;

import static cn.thinkingdata.strategy.Host.*;
import static org.junit.Assert.*;

import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.utils.StrategyDataManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a task rests on, with tasks built from the stand-in's task JSON. */
@RunWith(RobolectricTestRunner.class)
public class StrategyRulesTest {
    /**
     * Static and thread-safe because the listener registered in setUp appends to it, and fire
     * clears it before each event.
     */
    static final List<TDStrategyResult> results = new CopyOnWriteArrayList<>();
    TaskManager manager;

    @Before
    public void setUp() {
        HOST.now = time("2030-06-01 10:00");
        StrategyDataManager.getInstance().init(RuntimeEnvironment.getApplication());
        TDStrategy.setTriggerListener(results::add);
    }

    /**
     * The file is read relative to the working directory on every call, so each caller gets its
     * own JSONObject that it may change.
     */
    static JSONObject task(String id) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/remote-config-templates.json")), "UTF-8");
        return new JSONObject(text).getJSONObject("td_strategy").getJSONObject("config").getJSONObject(id);
    }

    /** A manager of its own (own appId, so no rows are shared) holding one task. */
    Task use(String appId, JSONObject json) {
        manager = TaskManager.getInstance(appId);
        // getInstance may hand back a manager already used under this appId, so clearing first
        // leaves exactly this one task to answer events.
        manager.taskList.clear();
        manager.taskList.add(new Task(appId, "t", "user-1", json));
        return manager.taskList.get(0);
    }

    /** Results one event gives. */
    int fire(String name, Object... props) throws Exception {
        results.clear();
        manager.enqueue(event(name, props), 0);
        return results.size();
    }

    @Test
    public void eventFilterAndBlackListWithinWindowGap() throws Exception {
        use("black", task("task_level_up"));
        // Level 7 fails the task's event filter while level 5 passes; a purchase gives nothing.
        assertEquals(0, fire("level_up", "level", 7, "user_tier", "gold"));
        assertEquals(1, fire("level_up", "level", 5, "user_tier", "gold"));
        assertEquals(0, fire("purchase"));
        // A second qualifying level_up on the same day gives nothing, and one day later level 10
        // triggers again.
        assertEquals(0, fire("level_up", "level", 5, "user_tier", "gold"));
        HOST.now = time("2030-06-02 10:00");
        assertEquals(1, fire("level_up", "level", 10, "user_tier", "gold"));
    }

    /** The error code of a login event that gives no result. */
    int code(String appId, JSONObject json, String tier) throws Exception {
        Task task = use(appId, json);
        // Zero results is asserted before reading errorCode, so the code returned always belongs
        // to a rejected trigger.
        assertEquals(0, fire("login", "user_tier", tier));
        return task.triggerEntity.errorCode;
    }

    @Test
    public void audienceAndExperimentCodes() throws Exception {
        JSONObject json = task("task_daily_bonus");
        // Tier none is outside the target audience, giving 102; an audience definition that is not
        // JSON gives 102 as well.
        assertEquals(102, code("a102", json, "none"));
        JSONObject unreadable = new JSONObject(json.toString()).put("targetAudienceDef", "gold users");
        assertEquals(102, code("a102u", unreadable, "gold"));
        json.put("pushIdExpr", "client:push_token");
        // A pushIdExpr naming a client property that neither the event nor the host provides gives
        // 13.
        assertEquals(13, code("a13", json, "gold"));
        // json is changed in place and reused, so each later case keeps the earlier edits.
        // Removing groupContentList with a valid pushIdExpr gives 12, and then turning the
        // audience off gives 101; each case uses a new appId so stored rows don't carry over.
        json.put("pushIdExpr", "client:#distinct_id").remove("groupContentList");
        assertEquals(12, code("e12", json, "gold"));
        json.put("enableTargetAudience", false);
        assertEquals(101, code("a101", json, "gold"));
    }

    @Test
    public void taskFrequencyAndChannelTouchLimits() throws Exception {
        JSONObject json = task("task_daily_bonus");
        use("freq", json);
        // With the template's own frequency limit, a second login on the same day gives nothing,
        // and a login one day later triggers again.
        assertEquals(1, fire("login", "user_tier", "gold"));
        assertEquals(0, fire("login", "user_tier", "gold"));
        HOST.now = time("2030-06-02 10:00");
        assertEquals(1, fire("login", "user_tier", "gold"));

        // Turning the task limit off leaves the channel touch limit of two per day as the only
        // cap. Under the fresh appId channel, the third login gets nothing.
        json.put("frequencyLimits", "{\"enableFrequencyLimits\":false}");
        json.put("channelTouchLimitsRuleDef", "[{\"maxTimes\":2,\"timeCycleNumber\":1,\"timeCycleUnit\":\"DAY\"}]");
        use("channel", json);
        assertEquals(1, fire("login", "user_tier", "gold"));
        assertEquals(1, fire("login", "user_tier", "gold"));
        assertEquals(0, fire("login", "user_tier", "gold"));
    }
}
