package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import java.util.Calendar;

/**
 * Windows of {@code number} weeks, each starting on day startDay of the week (1 Monday .. 7
 * Sunday) at the cycle's start time.
 */
public final class WeekPeriod extends Period {

    public WeekPeriod(PeriodContext context, TimeCycle cycle) {
        super(context, cycle);
    }

    @Override
    public Pair<Long, Long> getRange() {
        Calendar c = cycle.startOfDay(context.startTime);
        int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        c.add(Calendar.DAY_OF_MONTH, cycle.startDay - dayOfWeek);
        if (c.getTimeInMillis() > context.startTime) {
            c.add(Calendar.DAY_OF_MONTH, -7);
        }
        return window(c.getTimeInMillis());
    }
}
