package cn.thinkingdata.strategy.rules.filters.factory;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.storage.db.TriggerDatabase;

import org.json.JSONObject;

/**
 * Builds the rules of a trigger's event entries.
 */
public final class RuleFactory {

    /**
     * The rule holds unless a blacklisted event of the trigger (a type 1 record) was stored in
     * the trigger's current period. Null for an entry without "eventName".
     */
    public static CompositeRule createAnalyticsRule(JSONObject eventJson, final BaseTrigger trigger) {
        if (TextUtils.isEmpty(eventJson.optString("eventName"))) {
            return null;
        }
        return new CompositeRule() {
            @Override
            public boolean evaluate(RuleContext ctx) {
                // The period is read when the rule runs: it moves with time, and a subclass sets
                // its parts after the events are parsed.
                Period period = trigger.getPeriod();
                TriggerDatabase db = TriggerDatabase.getInstance();
                if (period == null || db.isDisabled()) {
                    return true;
                }
                Pair<Long, Long> range = period.getRange();
                Cursor cursor = null;
                try {
                    cursor = db.getReadableDatabase()
                            .rawQuery("SELECT COUNT(*) FROM t_event_trigger WHERE app_id=? AND task_id=? AND trigger_id=? AND type=? AND trigger_time>=? AND trigger_time<=?",
                            new String[]{trigger.task.appId, trigger.task.taskId, "" + trigger.triggerId, "1", "" + range.first, "" + range.second});
                    cursor.moveToFirst();
                    return cursor.getInt(0) == 0;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return true;
            }
        };
    }
}
