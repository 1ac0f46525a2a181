/*
 * Builds a trigger from its JSON definition. The constructor parses the period first and then the
 * event list. Each event entry becomes a unit group holding an event-name equality rule, an
 * optional relation rule built from the entry's filts, and the factory-built analytics rule, and
 * that group is added to ruleGroup. evaluateRules runs ruleGroup against a RuleContext between two
 * log lines. Subclasses supply getPeriod and evaluate and may override parseEvents, which runs
 * inside this constructor before any subclass field initializers.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.PeriodParser;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.trigger.entity.RelationProp;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.filters.factory.RuleFactory;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for advanced trigger implementations.
 *
 */
public abstract class BaseTrigger implements Trigger {

    /**
     * Gets every entry's name, including an empty string when eventName is missing, even if no
     * rule group is built for that entry; containsEvent checks only this list.
     */
    public final ArrayList<String> eventNames = new ArrayList<>();
    /**
     * Filled only by a subclass's parseEvents; nothing in this class adds to it.
     */
    public final ArrayList<String> blackListEvents = new ArrayList<>();

    public final Task task;
    public String taskName;
    public int triggerId;

    /**
     * Must exist before parseEvents is called below, because parseEvents adds one group per usable
     * event entry to it.
     */
    public ActivationRuleGroup ruleGroup;
    public Period period;

    public ArrayList<RelationProp> relationProps = new ArrayList<>();

    public BaseTrigger(Task task, JSONObject triggerJson, int id) {
        this.task = task;
        taskName = task.name;
        triggerId = id;

        ruleGroup = new ActivationRuleGroup();
        this.period = PeriodParser.parse(triggerJson, task.context);
        // Any exception from parsing is printed and dropped, so the trigger is still built,
        // keeping whatever events and groups were added before the failure.
        try {
            parseEvents(triggerJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean containsEvent(String eventName) {
        return eventNames.contains(eventName);
    }

    public void parseEvents(JSONObject obj) throws JSONException {

        JSONArray events = obj.optJSONArray("events");
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject analytics = events.optJSONObject(i);
                if (analytics != null) {
                    String eventName = analytics.optString("eventName");
                    eventNames.add(eventName);
                    // When the factory returns null, the name is already in eventNames but no
                    // group is added, so containsEvent can be true for an event that no rule can
                    // match.
                    CompositeRule rule = RuleFactory.createAnalyticsRule(analytics, this);
                    if (rule != null) {
                        UnitRuleGroup fullRule = new UnitRuleGroup();
                        // optInt gives 0 when relation is absent, and filts may be null; a null
                        // result from createRelationRule means the group gets no extra rule.
                        int relation = analytics.optInt("relation");
                        JSONArray filts = analytics.optJSONArray("filts");
                        CompositeRule extRule = RuleUtils.createRelationRule(relation, filts, task.context);
                        // eventName
                        JSONObject eventCompare = new JSONObject();
                        // Builds a filter spec in the same shape as the other filters so the group
                        // matches only events whose #event_name equals this entry's name.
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

                        // Group order is: name check, then the relation rule if any, then the
                        // analytics rule.
                        fullRule.addRule(rule);
                        ruleGroup.addRule(fullRule);
                    }
                }
            }
        }
    }

    /**
     * Declared final so every subclass's evaluate shares the same logging around ruleGroup.
     */
    public final boolean evaluateRules(RuleContext context) {
        Logger.log("TriggerID\uff1a" + triggerId + "------start trigger rules------");
        boolean result = ruleGroup.evaluate(context);
        Logger.log("TriggerID\uff1a" + triggerId + "------end trigger rules------result is " + result);

        return result;
    }
}
