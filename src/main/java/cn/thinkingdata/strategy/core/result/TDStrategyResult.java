/*
 * Plain mutable data holder handed to TDStrategyResultListener; nothing here checks its fields,
 * and any of them may be null.
 */
package cn.thinkingdata.strategy.core.result;

import org.json.JSONObject;

/**
 * 一次策略触发的结果
 */
public class TDStrategyResult {
    public String appId;
    public String taskId;
    /** 渠道消息类型 */
    public String channelMsgType;
    public String pushId;
    /** 任务配置的推送内容 */
    public JSONObject content;
    /** 触发事件中关联属性的取值 */
    public JSONObject userParams;
    /** 运营埋点属性：任务、渠道、推送与实验分组 */
    public JSONObject opsProperties;
}
