package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.rules.api.RuleContext;

/**
 * Trigger definition for events and its rule chain.
 *
 */
public interface Trigger {
    /**
     * This may return null when no period was parsed.
     */
    Period getPeriod();
    boolean evaluate(RuleContext context);
    /**
     * True for any event name this trigger's evaluate should see.
     */
    boolean containsEvent(String eventName);
}
