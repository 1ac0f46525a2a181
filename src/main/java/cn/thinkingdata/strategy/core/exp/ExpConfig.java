/*
 * Reads a task's AB-experiment settings from its "expConfig" object and from the first entry of
 * "groupContentList". A missing or disabled config returns early and leaves the remaining fields
 * at their Java defaults (false, 0, null). checkGroup uses groupId and entityIdExist to decide
 * whether a trigger may go on.
 */
package cn.thinkingdata.strategy.core.exp;

import android.text.TextUtils;

import cn.thinkingdata.core.utils.TimeUtil;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerEntity;
import cn.thinkingdata.strategy.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务的AB实验配置
 */
public final class ExpConfig {

    public boolean enabled; //是否开启AB实验
    public boolean sampleOut; //是否排除在实验样本外
    public boolean entityIdExist; //实体id是否存在
    public int type; //AB实验类型
    public long startTime; //AB实验开始时间
    public long endTime;//AB实验结束时间
    public String groupId;//AB实验分组id
    public boolean push; //是否推送
    public boolean releasePushStarted; //发布推送是否已开始

    public ExpConfig(JSONObject task, double currentTimeZoneOffset) {
        JSONObject expConfig = task.optJSONObject("expConfig");
        if (expConfig == null) {
            return;
        }

        this.enabled = expConfig.optBoolean("enableExp");
        if (!enabled) {
            return;
        }

        this.sampleOut = expConfig.optBoolean("expSampleOut");

        this.entityIdExist = expConfig.optBoolean("expEntityIdExist");

        this.type = expConfig.optInt("expType");

        this.releasePushStarted = expConfig.optBoolean("expReleasePushStarted");

        String startDate = expConfig.optString("expStartDate");
        String endDate = expConfig.optString("expEndDate");
        // Both dates are parsed as "yyyy-MM-dd HH:mm:ss" with the given time zone offset and kept
        // as epoch milliseconds.
        this.startTime = TimeUtil.getFormatDate(startDate,"yyyy-MM-dd HH:mm:ss", currentTimeZoneOffset).getTime();
        this.endTime = TimeUtil.getFormatDate(endDate,"yyyy-MM-dd HH:mm:ss", currentTimeZoneOffset).getTime();

        JSONArray groupContentList = task.optJSONArray("groupContentList");
        // Any non-null array passes this check. An empty array makes optJSONObject(0) return null,
        // and the constructor returns with groupId still null.
        if (groupContentList != null && groupContentList.length() >= 0) {
            JSONObject group = groupContentList.optJSONObject(0);
            if (group == null) {
                return;
            }
            this.groupId = group.optString("expGroupId");
            this.push = group.optBoolean("isPush");
        }
    }

    public final boolean checkGroup(TriggerEntity triggerEntity) {
        // Fails only when both are missing. For example, groupId "" with entityIdExist true
        // passes, while groupId "" with entityIdExist false reports code 12.
        boolean failure = TextUtils.isEmpty(this.groupId) && !this.entityIdExist;
        if (failure) {
            triggerEntity.errorCode = 12;
            TimeUtils.reportResult(triggerEntity);
        }
        return !failure;
    }

}
