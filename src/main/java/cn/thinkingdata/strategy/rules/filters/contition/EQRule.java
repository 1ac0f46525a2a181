/*
 * Equality filter over one column. An empty, missing or JSON-null value, or a missing ftv, never
 * matches.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.RuleUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter "C00": holds when the column's value is one of the values in "ftv". Numbers compare by
 * value, everything else by its text.
 */
public final class EQRule extends CompositeRule {
    public final String columnName;
    public final JSONArray ftv;

    public EQRule(JSONObject filter) {
        columnName = filter.optString("columnName");
        ftv = filter.optJSONArray("ftv");
    }

    @Override
    public boolean evaluate(RuleContext ctx) {
        Object value = ctx.getValue(columnName);
        boolean result = false;
        if (!RuleUtils.isEmptyValue(value) && ftv != null) {
            for (int i = 0; i < ftv.length() && !result; i++) {
                // Each ftv entry is turned into text first, and the loop stops at the first match.
                result = same(value, String.valueOf(ftv.opt(i)));
            }
        }
        Logger.log(columnName + " : " + value + " in " + ftv + " is " + result);
        return result;
    }

    private static boolean same(Object value, String expected) {
        if (value instanceof Number) {
            try {
                // A Number compares by double value: value 5.0 matches ftv 5 (text "5"). Expected
                // text that is not numeric, such as "abc", gives false rather than a text
                // comparison.
                return ((Number) value).doubleValue() == Double.parseDouble(expected);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Other values compare by exact text, so the string "5.0" does not match ftv 5.
        return value.toString().equals(expected);
    }
}
