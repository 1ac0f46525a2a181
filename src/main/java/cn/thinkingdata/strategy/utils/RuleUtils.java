package cn.thinkingdata.strategy.utils;

import android.text.TextUtils;

import cn.thinkingdata.strategy.core.period.PeriodContext;
import cn.thinkingdata.strategy.core.period.TimeCycle;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.RuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuleUtils {

    /**
     * The filters as one rule: relation 1 holds when any filter holds, otherwise all must hold.
     * Null without filters.
     */
    public static CompositeRule createRelationRule(int relation, JSONArray filts, PeriodContext ctx) {
        return parseRule(relation, filts, null, null);
    }

    /**
     * As createRelationRule, adding each filter's column to ruleKeys. A filter other than "C00"
     * (equals) cannot be judged here and is left out.
     */
    public static CompositeRule parseRule(int relation, JSONArray filts, JSONObject ruleConfig, ArrayList<String> ruleKeys) {
        if (filts == null || filts.length() == 0) {
            return null;
        }
        RuleGroup group = relation == 1 ? new ActivationRuleGroup() : new UnitRuleGroup();
        for (int i = 0; i < filts.length(); i++) {
            JSONObject filt = filts.optJSONObject(i);
            if (filt == null) {
                continue;
            }
            if (ruleKeys != null) {
                ruleKeys.add(filt.optString("columnName"));
            }
            if ("C00".equals(filt.optString("calcuSymbol"))) {
                group.addRule(new EQRule(filt));
            } else {
                Logger.info("Unsupported filter left out: " + filt);
            }
        }
        return group;
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }

    public static boolean isEmptyValue(Object value) {
        return value == null || value == JSONObject.NULL || TextUtils.isEmpty(value.toString());
    }

    /**
     * True when a task of the app lies in its period now.
     */
    public static boolean isTaskActive(String appId) {
        TaskManager manager = TaskManager.getTask(appId);
        if (manager != null) {
            for (Task task : manager.taskList) {
                if (task.taskPeriod != null && task.taskPeriod.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads "HH:mm:ss" (minutes and seconds may be left out) into the cycle; text that does not
     * parse leaves it unchanged.
     */
    public static void parseStartTime(String text, TimeCycle cycle) {
        String[] parts = text.split(":");
        int[] fields = new int[3];
        try {
            for (int i = 0; i < parts.length && i < 3; i++) {
                fields[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return;
        }
        cycle.hour = fields[0];
        cycle.minute = fields[1];
        cycle.second = fields[2];
    }
}
