/*
 * Adds an optional window gap, relation properties and an event blacklist to the base trigger.
 * getPeriod wraps the base period in a GappedPeriod when a gap was parsed. evaluate sends events
 * whose name is in blackListEvents to blackListRule and stores an EventTriggerRecord when it
 * matches. All other events go to the base rule group. containsEvent accepts names from both
 * lists, so the trigger is also consulted for blacklisted events.
 */
package cn.thinkingdata.strategy.core.trigger;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.GappedPeriod;
import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.PeriodContext;
import cn.thinkingdata.strategy.core.period.PeriodParser;
import cn.thinkingdata.strategy.core.period.TimeCycle;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.trigger.entity.RelationProp;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.storage.db.TriggerDatabase;
import cn.thinkingdata.strategy.storage.db.EventTriggerRecord;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.RuleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blacklist-capable trigger implementation.
 *
 */
public final class BlackListTrigger extends BaseTrigger {

    /**
     * Both fields are set by parseEvents while the super constructor runs; they have no
     * initializers, so those values survive construction, and adding an initializer would reset
     * them to it.
     */
    public TimeCycle windowGap;
    public ActivationRuleGroup blackListRule;

    public BlackListTrigger(Task task, JSONObject triggerJson, int id) {
        super(task, triggerJson, id);
    }

    @Override
    public Period getPeriod() {
        // A missing base period yields null whatever windowGap holds.
        if (period == null) {
            return null;
        }
        if (windowGap == null) {
            return period;
        }

        // The base period's range is reused as the start and end of a GappedPeriod over windowGap.
        Pair<Long, Long> range = period.getRange();
        PeriodContext context = new PeriodContext();
        context.startTime = range.first;
        context.endTime = range.second;
        return new GappedPeriod(context, windowGap);
    }

    @Override
    public boolean evaluate(RuleContext context) {
        // A blacklisted event never fires the trigger. It returns false whether or not
        // blackListRule matches; a match only stores an EventTriggerRecord with type 1. blackListRule
        // is non-null here because blackListEvents is only filled in the same block that creates
        // it. A name listed in both events and blackList takes this branch.
        Object eventName = context.getValue("#event_name");
        // The context value is compared through toString, so any non-string #event_name is matched
        // by its string form.
        if (eventName != null && blackListEvents.contains(eventName.toString())) {
            Logger.log("BlackList Event:" + eventName + "------start trigger rules------");
            boolean result = blackListRule.evaluate(context);
            Logger.log("BlackList Event:" + eventName + "------end trigger rules------result is " + result);
            if (result) {
                EventTriggerRecord record = new EventTriggerRecord();
                // The record ties the match to this task, app and trigger id.
                record.taskId = task.taskId;
                record.taskName = taskName;
                record.appId = task.appId;
                record.eventName = eventName.toString();
                record.triggerId = triggerId;
                record.type = 1;

                TriggerDatabase.getInstance().insert(record);
            }
            return false;
        } else {
            return evaluateRules(context);
        }
    }

    @Override
    public boolean containsEvent(String eventName) {
        // Returns true for blacklisted names too, so evaluate is reached for them and can take its
        // blacklist branch.
        return eventNames.contains(eventName) || blackListEvents.contains(eventName);
    }

    @Override
    public void parseEvents(JSONObject obj) throws JSONException {

        // Runs first so eventNames and ruleGroup are filled before the gap, relation props and
        // blacklist are read from the same object.
        super.parseEvents(obj);

        // The gap is kept only when it is positive and its unit parses to nonzero. For example,
        // windowGap 2 with a valid unit gives a TimeCycle with number 2. Anything else leaves
        // windowGap null, and getPeriod returns the plain period.
        int gap = obj.optInt("windowGap");
        int unit = PeriodParser.parseUnit(obj.optString("windowGapTimeUnit"));
        if (gap > 0 && unit != 0) {
            windowGap = new TimeCycle();
            windowGap.number = gap;
            windowGap.unit = unit;
        }

        // Entries need both columnName and columnType non-empty; for example
        // {"columnName":"level"} with no type is skipped. relationProps has an initializer in the
        // base class, so it exists by the time this runs.
        JSONArray jsonRelationProp = obj.optJSONArray("relationProps");
        if (jsonRelationProp != null) {
            RelationProp relationProp;
            for (int i = 0; i < jsonRelationProp.length(); i++) {
                JSONObject prop = jsonRelationProp.optJSONObject(i);
                if (prop != null) {
                    String name = prop.optString("columnName");
                    String type = prop.optString("columnType");
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type)) {
                        relationProp = new RelationProp();
                        relationProp.name = name;
                        relationProp.type = type;
                        relationProps.add(relationProp);
                    }
                }
            }
        }

        JSONArray blackList = obj.optJSONArray("blackList");
        if (blackList != null) {
            // Created whenever the array is present, even when it is empty; an empty blacklist
            // leaves blackListEvents empty, so the group is never evaluated.
            blackListRule = new ActivationRuleGroup();
            for (int i = 0; i < blackList.length(); i++) {
                JSONObject black = blackList.optJSONObject(i);
                if (black != null) {
                    String eventName = black.optString("eventName");
                    // Added before any rule is built, including an empty name when eventName is
                    // missing.
                    blackListEvents.add(eventName);
                    // Unlike base entries, a blacklist group holds no analytics rule, only the
                    // name equality check and the optional relation rule.
                    UnitRuleGroup fullRule = new UnitRuleGroup();

                    int relation = black.optInt("relation");
                    JSONArray filts = black.optJSONArray("filts");
                    CompositeRule extRule = RuleUtils.createRelationRule(relation, filts, task.context);
                    // eventName
                    JSONObject eventCompare = new JSONObject();
                    eventCompare.put("calcuSymbol", "C00");
                    eventCompare.put("columnName", "#event_name");
                    eventCompare.put("columnType", "varchar");
                    JSONArray ftv = new JSONArray();
                    ftv.put(eventName);
                    eventCompare.put("ftv", ftv);
                    EQRule eventCompareRule = new EQRule(eventCompare);
                    fullRule.addRule(eventCompareRule);

                    if (extRule != null) {
                        fullRule.addRule(extRule);
                    }

                    // One group per blacklist entry; a null entry in the array is skipped without
                    // adding a name or group.
                    blackListRule.addRule(fullRule);
                }
            }
        }
    }
}
