package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.RuleContext;

/**
 * Holds when all of its rules hold (stops at the first that fails).
 */
public final class UnitRuleGroup extends RuleGroup {

    @Override
    public boolean evaluate(RuleContext ctx) {
        for (CompositeRule rule : rules) {
            if (!rule.evaluate(ctx)) {
                return false;
            }
        }
        return true;
    }
}
