package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.RuleContext;

/**
 * A rule or a group of rules judged against one event.
 */
public abstract class CompositeRule {
    public abstract boolean evaluate(RuleContext ctx);
}
