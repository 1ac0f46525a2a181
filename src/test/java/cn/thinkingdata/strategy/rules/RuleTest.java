/*
 * Tests how a RuleContext resolves keys from an event, how EQRule compares a column with its
 * listed values, and how RuleUtils combines several filters into one relation rule and collects
 * the columns they read.
 */
package cn.thinkingdata.strategy.rules;

import static org.junit.Assert.*;

import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RuleTest {

    private static JSONObject filter(String column, String values) throws Exception {
        return new JSONObject("{\"calcuSymbol\":\"C00\",\"columnName\":\"" + column + "\",\"columnType\":\"varchar\",\"ftv\":" + values + "}");
    }

    @Test
    public void contextFiltersAndGroups() throws Exception {
        RuleContext ctx = new RuleContext(new JSONObject(
                "{\"#type\":\"track\",\"#event_name\":\"pay\",\"properties\":{\"level\":5}}"));
        ctx.setValue("channel", "ads");
        // addKey on a key the event lacks makes getValue return JSONObject.NULL, while level is
        // found inside properties.
        ctx.addKey("country");
        ctx.addKey("level");
        assertEquals("pay", ctx.getValue("#event_name"));
        assertEquals(5, ctx.getValue("level"));
        assertEquals(JSONObject.NULL, ctx.getValue("country"));

        // The filter lists strings, yet "5" still matches the integer 5.
        assertTrue(new EQRule(filter("level", "[\"3\",\"5\"]")).evaluate(ctx));
        assertFalse(new EQRule(filter("level", "[\"6\"]")).evaluate(ctx));
        // A NULL value does not equal an empty string.
        assertFalse(new EQRule(filter("country", "[\"\"]")).evaluate(ctx));

        JSONArray filts = new JSONArray().put(filter("level", "[5]")).put(filter("channel", "[\"store\"]"));
        // With relation 0, the failing channel filter (ads against store) makes the whole rule
        // false; with relation 1, the matching level filter is enough.
        assertFalse(RuleUtils.createRelationRule(0, filts, null).evaluate(ctx));
        assertTrue(RuleUtils.createRelationRule(1, filts, null).evaluate(ctx));
        // An empty filter array gives null instead of a rule.
        assertNull(RuleUtils.createRelationRule(0, new JSONArray(), null));
        ArrayList keys = new ArrayList();
        // parseRule appends the columns, in filter order, to the list passed in.
        RuleUtils.parseRule(0, filts, null, keys);
        assertEquals(Arrays.asList("level", "channel"), keys);
    }
}
