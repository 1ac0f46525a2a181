/*
 * Base for trigger-frequency limits. A subclass's parseRules runs inside this constructor and
 * fills rules with pairs of a time window and a maximum count. isLimitReached uses the subclass's
 * countTriggers for each active window to decide whether one more trigger would go over a maximum.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.util.Pair;

import cn.thinkingdata.strategy.core.period.TimeWindow;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrequencyLimit {
    public ArrayList<Pair<TimeWindow, Integer>> rules;
    public final Task task;
    public String pushId;
    public boolean enabled = false;

    public FrequencyLimit(Task task, JSONObject frequencyLimits) {
        this.task = task;
        this.rules = new ArrayList<>();
        // Defaults to the task's userId. TaskFrequencyLimit stores it as clientUid.
        this.pushId = task.userId;
        try {
            // Any parse exception is swallowed, keeping the enabled flag and the rules set before
            // the failure.
            parseRules(frequencyLimits);
        } catch (Exception ex) {
        }
    }

    public abstract int countTriggers(long start, long end);
    public abstract void recordTrigger();
    public abstract void parseRules(JSONObject frequencyLimits) throws JSONException;

    public final boolean isLimitReached() {
        if (!enabled) {
            //频次控制开关控制
            return false;
        }
        boolean res = false;
        for (Pair<TimeWindow, Integer> rule : this.rules) {
            TimeWindow timeWindow = rule.first;

            if (!timeWindow.isActive()) {
                continue;
            }

            Pair<Long, Long> startAndEnd = timeWindow.getRange();

            int count = countTriggers(startAndEnd.first, startAndEnd.second);
            // -1 means the count could not be read, so this window does not block.
            if (count < 0) {
                continue;
            }

            //计入本次触发
            Logger.info("Current Count: " + (count + 1) + " Target Count: " + rule.second);
            // Counts the current trigger too. With 2 stored and a maximum of 3, 3 > 3 is false.
            // With 3 stored, 4 > 3 is true, and the first window that is over stops the loop.
            res = (count + 1) > rule.second;

            if (res) {
                break;
            }
        }

        return res;
    }
}
