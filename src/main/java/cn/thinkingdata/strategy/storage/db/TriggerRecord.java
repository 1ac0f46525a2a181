/*
 * Fields for one t_task_trigger row; its trigger_time is not held.
 */
package cn.thinkingdata.strategy.storage.db;

/**
 * 任务触发记录（t_task_trigger）
 */
public final class TriggerRecord {
    public String appId;
    public String clientUid;
    public String taskId;
}
