/*
 * Decides whether the current user is in a task's target audience and finds the push id to send
 * to. The constructor turns the "relation" and "filts" definition into a CompositeRule and
 * collects into ruleKeys the keys the rule reads. trigger loads those keys from remote config into
 * the RuleContext, evaluates the rule, then resolves pushId. Each failing step writes an error
 * code to task.triggerEntity and reports it through TimeUtils.
 */
package cn.thinkingdata.strategy.core.audience;

import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class TargetAudience {
    public final boolean enabled;
    public final String pushIdExpr;
    public String pushId;

    public CompositeRule rule;
    public final Task task;

    /**
     * Filled by RuleUtils.parseRule during construction. trigger loads exactly these keys into the
     * context.
     */
    public final ArrayList<String> ruleKeys = new ArrayList<>();

    public TargetAudience(Task task, boolean enabled, JSONObject targetAudienceDef, String pushIdExpr) {

        this.enabled = enabled;
        this.pushIdExpr = pushIdExpr;

        this.task = task;

        try {
            rule = RuleUtils.parseRule(targetAudienceDef.optInt("relation"), targetAudienceDef.optJSONArray("filts"), task.ruleConfig, ruleKeys);
        } catch (Exception e) {
            e.printStackTrace();
            // If parsing throws, an empty any-of group stands for the rule: it never holds, so
            // trigger matches no user.
            rule = new ActivationRuleGroup();
        }
    }

    public final boolean trigger(RuleContext ctx) {
        // A disabled audience reports code 101 without evaluating the rule.
        if (!this.enabled) {
            task.triggerEntity.errorCode = 101;
            TimeUtils.reportResult(task.triggerEntity);
            return false;
        }

        //缓存远程配置数据
        Iterator<String> it = ruleKeys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            Object value = TDRemoteConfig.getAll().opt(key);
            // Keys starting with "#" can still get a value below, but they are not registered
            // through addKey.
            if (!key.startsWith("#")) {
                ctx.addKey(key);
            }
            // A key missing from remote config is not set, so the context keeps whatever value it
            // already had for it.
            if (value != null) {
                ctx.setValue(key, value);
            }
        }

        // With no rule the audience matches, and the check moves on to the push id.
        boolean result = true;
        if (null != this.rule) {
            Logger.info("TargetAudience------start trigger rules------");
            result = this.rule.evaluate(ctx);
            Logger.info("TargetAudience------end trigger rules------result is " + result);
        }

        // A rule that fails reports code 102, and no push id is resolved.
        if (!result) {
            task.triggerEntity.errorCode = 102;
            TimeUtils.reportResult(task.triggerEntity);
            return false;
        }

        this.pushId = this.resolvePushId(ctx);
        Logger.info("Push ID :" + this.pushId);
        // A matched user without a push id is still rejected, with code 13.
        if (TextUtils.isEmpty(this.pushId)) {
            task.triggerEntity.errorCode = 13;
            TimeUtils.reportResult(task.triggerEntity);
            return false;
        }

        return true;
    }

    public final String resolvePushId(RuleContext ctx) {
        // Caches the id. Once a non-empty id is stored the expression is not read again, but an
        // empty result is worked out afresh on the next call.
        if (TextUtils.isEmpty(this.pushId)) {
            String res = "";
            if (!TextUtils.isEmpty(this.pushIdExpr) && ctx != null) {
                // "client:uid" splits into ["client", "uid"], so the value of "uid" is looked up
                // in the context first and in remote config second. Any other expression, for
                // example "abc", is used as the id itself.
                if (pushIdExpr.contains("client:")) {
                    String[] expr = pushIdExpr.split(":");
                    // "client:" alone splits into one element, so the id stays "".
                    if (expr.length >= 2) {
                        String key = expr[1];
                        Object value = ctx.getValue(key);
                        if (RuleUtils.isEmptyValue(value)) {
                            value = TDRemoteConfig.getAll().opt(key);
                        }
                        if (!RuleUtils.isEmptyValue(value)) {
                            res = value.toString();
                        }
                    }
                } else {
                    res = pushIdExpr;
                }
            }
            this.pushId = res;
        }
        return this.pushId;
    }
}
