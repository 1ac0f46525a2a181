/*
 * Checks the start and end that each Period kind computes, and whether it is active, for a task
 * running from the third of January to the end of March in the local time zone. An
 * IAnalyticsProvider registered before each test returns the static now as the current time. Each
 * test therefore moves now to choose the instant the periods are measured from. cycle builds a
 * TimeCycle whose windows start at 08:00, and assertWindow checks the range and that isActive
 * agrees with it.
 */
package cn.thinkingdata.strategy.core.period;

import static org.junit.Assert.*;

import android.util.Pair;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeriodTest {
    /**
     * Static so the anonymous provider registered in setUp reads whatever value each test sets.
     */
    private static long now;
    private final PeriodContext task = new PeriodContext();

    @Before
    public void setUp() {
        TRouter.getInstance().register("/thinkingdata/provider/analytic", new IAnalyticsProvider() {
            public String getLoginId(String appId) { return null; }
            public String getDistinctId(String appId) { return null; }
            public Pair<Long, Boolean> getCurrentTimeStamp() { return new Pair<>(now, true); }
            public Map<String, Object> getAnalyticsProperties(String appId) { return null; }
        });
        task.startTime = at(1, 3, 0); // Wednesday
        task.endTime = at(3, 31, 0);
    }

    private static long at(int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear drops the current time's fields, so seconds and milliseconds are zero and at gives
        // exact hour marks.
        c.clear();
        c.set(2024, month - 1, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    private static TimeCycle cycle(int number, int unit, int startDay) {
        TimeCycle cycle = new TimeCycle();
        cycle.number = number;
        cycle.unit = unit;
        cycle.startDay = startDay;
        RuleUtils.parseStartTime("08:00:00", cycle);
        return cycle;
    }

    private static void assertWindow(long start, long end, Period period) {
        assertEquals(new Pair<>(start, end), period.getRange());
        assertEquals(start <= now && now <= end, period.isActive());
    }

    @Test
    public void taskGappedClientStartAndChannelWindows() {
        now = at(1, 10, 7);
        assertWindow(task.startTime, task.endTime, new TaskPeriod(task));
        // Two-day windows count whole days from the task start on the 3rd (3 to 5, 5 to 7, 7 to 9,
        // 9 to 11). At 07:00 on the 10th, the window therefore runs from the 9th to just before
        // the 11th.
        assertWindow(at(1, 9, 0), at(1, 11, 0) - 1, new GappedPeriod(task, cycle(2, 1, 0)));
        // A cycle of zero length is never active.
        assertFalse(new GappedPeriod(task, cycle(0, 1, 0)).isActive());
        // The channel touch window looks back three days from now and ends at now, so it starts at
        // 07:00 on the 7th.
        assertWindow(at(1, 7, 7), now, new ChannelTouchPeriod(task, cycle(3, 1, 0)));
        Pair<Long, Long> client = new ClientStartPeriod(task).getRange();
        // The client start window begins within the last minute before now and ends at the task
        // end.
        assertTrue(client.first <= now && client.first > now - 60000 && client.second == task.endTime);

        now = at(4, 1, 0);
        assertFalse(new TaskPeriod(task).isActive());
    }

    @Test
    public void calendarWindows() throws Exception {
        now = at(1, 10, 7);
        // Day windows start at 08:00, so at 07:00 on the 10th the window runs from 08:00 on the
        // 9th to just before 08:00 on the 10th.
        assertWindow(at(1, 9, 8), at(1, 10, 8) - 1, new DayPeriod(task, cycle(1, 1, 0)));
        Period week = PeriodParser.parse(new JSONObject("{\"triggerPeriod\":{\"ruleType\":\"TIME_CYCLE_ROLL\","
                + "\"timeCycleNumber\":1,\"timeCycleUnit\":\"WEEK\",\"timeCycleDef\":{\"startDay\":1,\"startTime\":\"08:00:00\"}}}"), task);
        assertTrue(week instanceof WeekPeriod);
        // With startDay 1, the week holding the 10th starts at 08:00 on Monday the 8th.
        assertWindow(at(1, 8, 8), at(1, 15, 8) - 1, week);
        assertNull(PeriodParser.parse(new JSONObject(), task));

        now = at(1, 3, 12);
        // Before the first full week, the window is clipped at the task start and ends just before
        // the first Monday 08:00.
        assertWindow(task.startTime, at(1, 8, 8) - 1, week);

        now = at(2, 20, 0);
        // With startDay 31, the February boundary falls on the 29th, its last day. On the 20th of
        // February, the window runs from 08:00 on 31 January to just before 08:00 on 29 February.
        assertWindow(at(1, 31, 8), at(2, 29, 8) - 1, new MonthPeriod(task, cycle(1, 3, 31)));
    }
}
