/*
 * Row for t_event_trigger; insert stamps trigger_time itself, so none is held here.
 */
package cn.thinkingdata.strategy.storage.db;

/**
 * 触发器事件记录（t_event_trigger），type 1 为黑名单事件
 */
public final class EventTriggerRecord {
    public String taskId;
    public String taskName;
    public String appId;
    public String eventName;
    public int triggerId;
    public int type;
}
