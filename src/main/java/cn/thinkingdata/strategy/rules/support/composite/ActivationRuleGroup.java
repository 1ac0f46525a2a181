package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.RuleContext;

/**
 * Holds when any of its rules holds (stops at the first that does); an empty group never holds.
 */
public final class ActivationRuleGroup extends RuleGroup {

    @Override
    public boolean evaluate(RuleContext ctx) {
        for (CompositeRule rule : rules) {
            if (rule.evaluate(ctx)) {
                return true;
            }
        }
        return false;
    }
}
