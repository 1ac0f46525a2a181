/*
 * Limits how often one channel reaches a push id. parseRules reads the "enableChannelTouchLimits"
 * flag and the JSON-array string "channelTouchLimitsRuleDef" into ChannelTouchPeriod windows, each
 * with a maximum count, all bounded by the task period's range. countTriggers counts rows in
 * t_channel_trigger for this app, push id and channel inside a window, and recordTrigger adds one
 * row stamped with the current time. FrequencyLimit.isLimitReached ties the two together.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.ChannelTouchPeriod;
import cn.thinkingdata.strategy.core.period.PeriodContext;
import cn.thinkingdata.strategy.core.period.PeriodParser;
import cn.thinkingdata.strategy.core.period.TimeCycle;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.storage.db.ChannelTriggerRecord;
import cn.thinkingdata.strategy.storage.db.TriggerDatabase;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道触达频次控制
 */
public final class ChannelTouchLimit extends FrequencyLimit {
    /**
     * Built on first use by countTriggers or recordTrigger, whichever runs first, with
     * task.getPushId() as it is at that moment. A push id that changes later is not picked up.
     */
    public ChannelTriggerRecord channelRecord;

    public ChannelTouchLimit(Task task, JSONObject channelFrequencyLimit) {
        super(task, channelFrequencyLimit);
    }

    /**
     * Returns the count, or -1 when the database is disabled or the query throws. FrequencyLimit
     * skips a window that returns -1.
     */
    @Override
    public final int countTriggers(long start, long end) {
        if (this.channelRecord == null) {
            this.channelRecord = new ChannelTriggerRecord(this.task.appId, this.task.getPushId(), this.task.channelId);
        }

        ChannelTriggerRecord r = this.channelRecord;
        Logger.info("Touch Limit PushID: " + r.pushId + " Start : " + RuleUtils.formatTime(start) + " End : " + RuleUtils.formatTime(end));

        TriggerDatabase db = TriggerDatabase.getInstance();
        if (!db.isDisabled()) {
            Cursor cursor = null;
            try {
                // Both bounds are inclusive. With start 1000 and end 2000, rows stamped exactly
                // 1000 or 2000 are counted.
                cursor = db.getReadableDatabase()
                        .rawQuery("SELECT COUNT(*) FROM t_channel_trigger WHERE app_id=? AND push_id=?  AND channel_id=?  AND trigger_time>=?  AND trigger_time<=?",
                        new String[]{r.appId, r.pushId, r.channelId, "" + start, "" + end});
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
     * Inserts one row. onRecordInserted runs only for a positive row id, since insert returns -1
     * on failure, and exceptions are swallowed so a failed write does not stop the trigger.
     */
    @Override
    public final void recordTrigger() {
        TriggerDatabase db = TriggerDatabase.getInstance();
        if (this.channelRecord == null) {
            this.channelRecord = new ChannelTriggerRecord(this.task.appId, task.getPushId(), task.channelId);
        }
        ChannelTriggerRecord r = this.channelRecord;
        try {
            ContentValues values = new ContentValues();
            values.put("app_id", r.appId);
            values.put("push_id", r.pushId);
            values.put("channel_id", r.channelId);
            values.put("trigger_time", TimeUtils.currentTime());
            if (db.getWritableDatabase().insert("t_channel_trigger", null, values) > 0L) {
                TriggerDatabase.onRecordInserted();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the FrequencyLimit constructor after task is assigned, so this.task can be used
     * here.
     */
    @Override
    public final void parseRules(JSONObject task) {
        //Channel Touch Limit
        this.enabled = task.optBoolean("enableChannelTouchLimits");

        if (!this.enabled) {
            return;
        }

        String channelRuleDef = task.optString("channelTouchLimitsRuleDef");
        JSONArray channelFrequency = null;
        try {
            // A missing field gives "", and new JSONArray("") throws. The method then returns with
            // enabled true and no rules, so the limit is never reached.
            channelFrequency = new JSONArray(channelRuleDef);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null == channelFrequency) {
            return;
        }

        // If taskPeriod is null, the exception goes up to the FrequencyLimit constructor, which
        // swallows it, and no rule is added.
        Pair<Long, Long> pair = this.task.taskPeriod.getRange();
        // One PeriodContext is shared by every rule parsed below.
        PeriodContext context = new PeriodContext();
        context.startTime = pair.first;
        context.endTime = pair.second;

        for (int i = 0; i < channelFrequency.length(); ++i) {
            JSONObject ruleDef = channelFrequency.optJSONObject(i);
            if (ruleDef == null) {
                continue;
            }

            // A missing maxTimes gives 0, and the rule is still added. Then even a count of 0
            // gives 0 + 1 > 0, so the limit is reached.
            int maxTimes = ruleDef.optInt("maxTimes");

            TimeCycle timeCycle = new TimeCycle();
            timeCycle.number = ruleDef.optInt("timeCycleNumber");
            timeCycle.unit = PeriodParser.parseUnit(ruleDef.optString("timeCycleUnit"));

            this.rules.add(new Pair<>(new ChannelTouchPeriod(context, timeCycle), maxTimes));
        }
    }

}
