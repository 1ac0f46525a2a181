/*
 * Limits how often one user triggers one task. parseRules reads the JSON string "frequencyLimits",
 * takes only the first entry of its "ruleList", and builds one Period of the given ruleType
 * bounded by the task period's range. countTriggers counts, and recordTrigger inserts,
 * t_task_trigger rows keyed by appId, clientUid (the inherited pushId, taken from task.userId) and
 * taskId.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.ClientStartPeriod;
import cn.thinkingdata.strategy.core.period.DayPeriod;
import cn.thinkingdata.strategy.core.period.GappedPeriod;
import cn.thinkingdata.strategy.core.period.MonthPeriod;
import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.PeriodContext;
import cn.thinkingdata.strategy.core.period.PeriodParser;
import cn.thinkingdata.strategy.core.period.TaskPeriod;
import cn.thinkingdata.strategy.core.period.TimeCycle;
import cn.thinkingdata.strategy.core.period.WeekPeriod;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.storage.db.TriggerDatabase;
import cn.thinkingdata.strategy.storage.db.TriggerRecord;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务频次控制
 */
public final class TaskFrequencyLimit extends FrequencyLimit {
    /**
     * Built on first use from fields that do not change after construction, so the query and the
     * insert always use the same key.
     */
    public TriggerRecord triggerRecord;

    public TaskFrequencyLimit(Task task, JSONObject taskFrequencyLimit) {
        super(task, taskFrequencyLimit);
    }

    /**
     * Returns -1 when the database is disabled or the query throws, and the base class then skips
     * the window.
     */
    @Override
    public final int countTriggers(long start, long end) {
        if (this.triggerRecord == null) {
            this.triggerRecord = new TriggerRecord();
            this.triggerRecord.appId = this.task.appId;
            this.triggerRecord.clientUid = this.pushId;
            this.triggerRecord.taskId = this.task.taskId;
        }

        TriggerRecord r = this.triggerRecord;
        Logger.info("Frequency Limit UserID: " + r.clientUid + " Start : " + RuleUtils.formatTime(start) + " End : " + RuleUtils.formatTime(end));

        TriggerDatabase db = TriggerDatabase.getInstance();
        if (!db.isDisabled()) {
            Cursor cursor = null;
            try {
                // Both bounds are inclusive, and the times are passed as decimal strings.
                cursor = db.getReadableDatabase()
                        .rawQuery("SELECT COUNT(*) FROM t_task_trigger WHERE app_id=? AND client_uid=?  AND task_id=?  AND trigger_time>=?  AND trigger_time<=?",
                        new String[]{r.appId, r.clientUid, r.taskId, "" + start, "" + end});
                cursor.moveToFirst();
                return cursor.getInt(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return -1;
    }

    /**
     * Insert failures are swallowed, and onRecordInserted runs only when insert returns a positive
     * row id.
     */
    @Override
    public final void recordTrigger() {
        TriggerDatabase db = TriggerDatabase.getInstance();
        if (this.triggerRecord == null) {
            this.triggerRecord = new TriggerRecord();
            this.triggerRecord.appId = this.task.appId;
            this.triggerRecord.clientUid = this.pushId;
            this.triggerRecord.taskId = this.task.taskId;
        }
        TriggerRecord r = this.triggerRecord;
        try {
            ContentValues values = new ContentValues();
            values.put("app_id", r.appId);
            values.put("client_uid", r.clientUid);
            values.put("task_id", r.taskId);
            values.put("trigger_time", TimeUtils.currentTime());
            if (db.getWritableDatabase().insert("t_task_trigger", null, values) > 0L) {
                TriggerDatabase.onRecordInserted();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void parseRules(JSONObject task) throws JSONException {
        // A missing "frequencyLimits" gives "", and new JSONObject("") throws. The exception goes
        // up to the FrequencyLimit constructor, and enabled stays false.
        JSONObject taskFrequencyLimitObj = new JSONObject(task.optString("frequencyLimits"));

        this.enabled = taskFrequencyLimitObj.optBoolean("enableFrequencyLimits");

        if (!this.enabled) {
            return;
        }

        JSONArray ruleList = taskFrequencyLimitObj.optJSONArray("ruleList");
        // Only the first rule counts. Any later entries in ruleList are ignored.
        if (ruleList == null || ruleList.length() <= 0) {
            return;
        }
        JSONObject ruleDef = ruleList.optJSONObject(0);

        if (ruleDef == null) {
            return;
        }

        // A missing maxTimes gives 0, and the check before adding drops any rule whose maxTimes is
        // 0 or less.
        int maxTimes = ruleDef.optInt("maxTimes");

        Period period = null;
        try {
            String ruleType = ruleDef.optString("ruleType");
            TaskPeriod taskPeriod = this.task.taskPeriod;
            // Without a task period no Period is built, so no rule is added.
            if (taskPeriod != null) {
                Pair<Long, Long> pair = taskPeriod.getRange();
                PeriodContext context = new PeriodContext();
                context.startTime = pair.first;
                context.endTime = pair.second;

                // optString never returns null, so the switch cannot throw here. Any unlisted type
                // leaves period null.
                switch (ruleType) {
                    case "TASK":
                        // Counts over the whole range of the task period.
                        period = new TaskPeriod(context);
                        break;
                    case "TIME_CYCLE":
                        TimeCycle timeCycle = new TimeCycle();
                        timeCycle.number = ruleDef.optInt("timeCycleNumber");
                        timeCycle.unit = PeriodParser.parseUnit(ruleDef.optString("timeCycleUnit"));
                        period = new GappedPeriod(context, timeCycle);
                        break;
                    case "CLIENT_START":
                        period = new ClientStartPeriod(context);
                        break;
                    // Unit values 1, 2 and 3 choose DayPeriod, WeekPeriod and MonthPeriod. Any
                    // other unit leaves period null.
                    case "TIME_CYCLE_ROLL":
                        TimeCycle timeCycleRoll = new TimeCycle();
                        timeCycleRoll.number = ruleDef.optInt("timeCycleNumber");
                        timeCycleRoll.unit = PeriodParser.parseUnit(ruleDef.optString("timeCycleUnit"));
                        JSONObject timeCycleDef = ruleDef.optJSONObject("timeCycleDef");
                        // startDay and the start time are set only when "timeCycleDef" exists.
                        // Otherwise the TimeCycle keeps its defaults.
                        if (timeCycleDef != null) {
                            timeCycleRoll.startDay = timeCycleDef.optInt("startDay");
                            RuleUtils.parseStartTime(timeCycleDef.optString("startTime"), timeCycleRoll);
                        }

                        switch (timeCycleRoll.unit) {
                            case 1:
                                period = new DayPeriod(context, timeCycleRoll);
                                break;
                            case 2:
                                period = new WeekPeriod(context, timeCycleRoll);
                                break;
                            case 3:
                                period = new MonthPeriod(context, timeCycleRoll);
                                break;
                        }
                }
            }
        } catch (Exception e) {
            // An exception from a period constructor is swallowed, and period stays null.
            e.printStackTrace();
        }

        // Adds at most one rule, and only when both a period and a positive maximum exist.
        if (null != period && maxTimes > 0) {
            this.rules.add(new Pair<>(period, maxTimes));
        }
    }
}
