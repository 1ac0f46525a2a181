package cn.thinkingdata.strategy.core.period;

import cn.thinkingdata.strategy.utils.RuleUtils;

import org.json.JSONObject;

/**
 * Builds a trigger's period from its "triggerPeriod" object, whose keys are those of a task
 * frequency rule: ruleType, timeCycleNumber, timeCycleUnit, timeCycleDef {startDay, startTime}.
 */
public final class PeriodParser {

    /**
     * Null when the trigger has no "triggerPeriod" or its ruleType/unit is unknown.
     */
    public static Period parse(JSONObject triggerJson, PeriodContext taskContext) {
        JSONObject def = triggerJson.optJSONObject("triggerPeriod");
        if (def == null) {
            return null;
        }
        TimeCycle cycle = new TimeCycle();
        cycle.number = def.optInt("timeCycleNumber");
        cycle.unit = parseUnit(def.optString("timeCycleUnit"));
        JSONObject cycleDef = def.optJSONObject("timeCycleDef");
        if (cycleDef != null) {
            cycle.startDay = cycleDef.optInt("startDay");
            RuleUtils.parseStartTime(cycleDef.optString("startTime"), cycle);
        }
        switch (def.optString("ruleType")) {
            case "TASK":
                return new TaskPeriod(taskContext);
            case "TIME_CYCLE":
                return new GappedPeriod(taskContext, cycle);
            case "CLIENT_START":
                return new ClientStartPeriod(taskContext);
            case "TIME_CYCLE_ROLL":
                switch (cycle.unit) {
                    case 1:
                        return new DayPeriod(taskContext, cycle);
                    case 2:
                        return new WeekPeriod(taskContext, cycle);
                    case 3:
                        return new MonthPeriod(taskContext, cycle);
                }
        }
        return null;
    }

    /**
     * "DAY" 1, "WEEK" 2, "MONTH" 3, anything else 0.
     */
    public static int parseUnit(String unit) {
        if ("DAY".equals(unit)) {
            return 1;
        } else if ("WEEK".equals(unit)) {
            return 2;
        } else if ("MONTH".equals(unit)) {
            return 3;
        }
        return 0;
    }
}
