/*
 * Immutable row of t_channel_trigger: which push reached which channel for an app. The table's
 * trigger_time is not held here.
 */
package cn.thinkingdata.strategy.storage.db;

/**
 * 渠道触达记录（t_channel_trigger）
 */
public final class ChannelTriggerRecord {
    public final String appId;
    public final String pushId;
    public final String channelId;

    public ChannelTriggerRecord(String appId, String pushId, String channelId) {
        this.appId = appId;
        this.pushId = pushId;
        this.channelId = channelId;
    }
}
