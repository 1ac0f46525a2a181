/*
 * Checks that a strategy config saved to local storage before init is enough to build tasks when
 * the config server cannot be reached, and that the cached task still applies its frequency limit.
 * The test saves the config, registers a listener and starts the SDK against an address nothing
 * answers. It then waits on the strategy thread for the task list, sends four matching events and
 * drains the queue before counting results.
 */
package cn.thinkingdata.strategy;

import static cn.thinkingdata.strategy.Host.*;
import static org.junit.Assert.*;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.sp.TemplateConfigStore;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.task.TaskManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A launch from a cached td_strategy config with the server out of reach: tasks get the client user. */
@RunWith(RobolectricTestRunner.class)
public class CachedLaunchTest {
    static final String APP = "cached-app";

    @Test
    public void cachedLaunchKeepsFrequencyLimit() throws Exception {
        HOST.now = time("2030-06-01 10:00");
        JSONObject task = StrategyRulesTest.task("task_daily_bonus").put("frequencyLimits",
                "{\"enableFrequencyLimits\":true,\"ruleList\":[{\"ruleType\":\"TIME_CYCLE\",\"maxTimes\":2,\"timeCycleNumber\":1,\"timeCycleUnit\":\"DAY\"}]}");
        // The expiration is in seconds and set one hour ahead of the real clock, not HOST.now.
        JSONObject cached = new JSONObject().put("config", new JSONObject().put("task_daily_bonus", task))
                .put("expirationPeriod", System.currentTimeMillis() / 1000 + 3600);
        new TemplateConfigStore(RuntimeEnvironment.getApplication(), APP, "td_strategy").save(1002, cached.toString());
        List<String> results = new CopyOnWriteArrayList<>();
        TDStrategyProxy.setTriggerListener(results::add);
        // With the server out of reach, the task list can only come from the saved config.
        TDStrategy.init(RuntimeEnvironment.getApplication(), APP, "http://localhost:1");
        await(() -> TaskManager.getTask(APP) != null && TaskManager.getTask(APP).taskList.size() == 1);
        Task built = TaskManager.getTask(APP).taskList.get(0);
        // A non-null userId shows the task got the client user even though no server reply came.
        assertNotNull(built.userId);
        for (int i = 0; i < 4; i++) {
            TDAnalyticsObservable.getInstance().onDataEnqueued(APP, event("login", "user_tier", "gold"));
        }
        drain();
        // All four logins fall at the same host time, and the rule allows maxTimes 2 per one DAY
        // cycle, so exactly two results are expected.
        assertEquals(2, results.size());
    }
}
