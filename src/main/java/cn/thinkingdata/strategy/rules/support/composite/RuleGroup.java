package cn.thinkingdata.strategy.rules.support.composite;

import java.util.ArrayList;

/**
 * Holds the rules of a group.
 */
public abstract class RuleGroup extends CompositeRule {
    public final ArrayList<CompositeRule> rules = new ArrayList<>();

    public void addRule(CompositeRule rule) {
        rules.add(rule);
    }
}
