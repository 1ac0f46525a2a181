/*
 * Uses the base behaviour unchanged: getPeriod returns the parsed period, evaluate runs the base
 * rule group, and containsEvent checks only eventNames.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONObject;

/**
 * Simple trigger with no period gap or blacklist logic.
 *
 */
public final class SimpleTrigger extends BaseTrigger {

    public SimpleTrigger(Task task, JSONObject triggerJson, int id) {
        super(task, triggerJson, id);
    }

    @Override
    public Period getPeriod() {
        return period;
    }

    @Override
    public boolean evaluate(RuleContext context) {
        return evaluateRules(context);
    }
}
