package cn.thinkingdata.strategy.core.trigger.entity;

/**
 * A column a trigger relates to its result: name and type.
 */
public final class RelationProp {
    public String name;
    public String type;
}
