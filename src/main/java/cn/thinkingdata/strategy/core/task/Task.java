/*
 * Turns one strategy task's JSON into the objects that evaluate it. The constructor fills the
 * identity fields and triggerEntity, converts taskStartDate and taskEndDate to epoch milliseconds
 * in the shared PeriodContext, and builds one trigger per object in triggers. It then builds the
 * audience, frequency limits and experiment config; all of these except ExpConfig receive this
 * half-built Task.
 */
package cn.thinkingdata.strategy.core.task;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.core.audience.TargetAudience;
import cn.thinkingdata.strategy.core.exp.ExpConfig;
import cn.thinkingdata.strategy.core.frequency.ChannelTouchLimit;
import cn.thinkingdata.strategy.core.frequency.TaskFrequencyLimit;
import cn.thinkingdata.strategy.core.period.PeriodContext;
import cn.thinkingdata.strategy.core.period.TaskPeriod;
import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.core.trigger.BlackListTrigger;
import cn.thinkingdata.strategy.core.trigger.SimpleTrigger;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerEntity;
import cn.thinkingdata.strategy.utils.TimeUtils;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个策略任务，由远程配置中该任务的 JSON 构建
 */
public final class Task {
    public final String taskId;
    public final String name;
    public final String appId;
    /** 客户端用户ID */
    public final String userId;
    public final String channelId;
    public final String channelMsgType;
    public final JSONObject content;
    public final JSONObject ruleConfig;
    /**
     * Filled in by the constructor before taskPeriod and the triggers are built, so they see the
     * parsed times.
     */
    public final PeriodContext context = new PeriodContext();
    public final TaskPeriod taskPeriod;
    public final TriggerEntity triggerEntity = new TriggerEntity();
    public final ArrayList<BaseTrigger> triggers = new ArrayList<>();
    public final TargetAudience audience;
    public final TaskFrequencyLimit frequencyLimit;
    public final ChannelTouchLimit channelTouchLimit;
    public final ExpConfig expConfig;

    /**
     * 构建顺序有依赖：受众与频控读取 ruleConfig 与 taskPeriod，触发器读取 name 与 context
     */
    public Task(String appId, String taskId, String userId, JSONObject task) {
        this.appId = appId;
        this.taskId = taskId;
        this.userId = userId;
        this.name = task.optString("taskName");
        this.channelId = task.optString("channelId");
        this.channelMsgType = task.optString("channelMsgType");
        this.content = task.optJSONObject("content");
        this.ruleConfig = task;
        triggerEntity.appId = appId;
        triggerEntity.taskId = taskId;
        triggerEntity.userId = userId;

        // 任务起止时间按设备当前时区解析
        double zoneOffset = TimeZone.getDefault().getOffset(TimeUtils.currentTime()) / 3600000d;
        context.startTime = TimeUtil.getFormatDate(task.optString("taskStartDate"), "yyyy-MM-dd HH:mm:ss", zoneOffset).getTime();
        context.endTime = TimeUtil.getFormatDate(task.optString("taskEndDate"), "yyyy-MM-dd HH:mm:ss", zoneOffset).getTime();
        taskPeriod = new TaskPeriod(context);

        JSONArray triggerList = task.optJSONArray("triggers");
        // The loop condition also covers a missing triggers array, which gives no triggers. A
        // non-object entry is skipped but still uses its index, so trigger IDs follow array
        // positions: a non-object at index 0 leaves the first trigger with ID 1.
        for (int i = 0; triggerList != null && i < triggerList.length(); i++) {
            JSONObject trigger = triggerList.optJSONObject(i);
            if (trigger != null) {
                // "BLACK_LIST" 触发器支持黑名单事件与窗口间隔，其余为普通触发器；序号即触发器ID
                triggers.add("BLACK_LIST".equals(trigger.optString("triggerType"))
                        ? new BlackListTrigger(this, trigger, i) : new SimpleTrigger(this, trigger, i));
            }
        }
        audience = new TargetAudience(this, task.optBoolean("enableTargetAudience"),
                task.optJSONObject("targetAudienceDef"), task.optString("pushIdExpr"));
        frequencyLimit = new TaskFrequencyLimit(this, task);
        channelTouchLimit = new ChannelTouchLimit(this, task);
        // ExpConfig gets the same offset, so its times are read in the same zone as the task
        // dates.
        expConfig = new ExpConfig(task, zoneOffset);
    }

    public String getPushId() {
        return audience.pushId;
    }
}
