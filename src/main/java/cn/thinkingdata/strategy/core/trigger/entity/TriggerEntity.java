package cn.thinkingdata.strategy.core.trigger.entity;

/**
 * The outcome of one task check: errorCode 0 when it passed, else the code of the check that
 * stopped it.
 */
public final class TriggerEntity {
    public String appId;
    public String taskId;
    public String userId;
    public int errorCode;
}
