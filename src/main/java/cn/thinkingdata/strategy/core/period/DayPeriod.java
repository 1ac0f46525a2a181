package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import java.util.Calendar;

/**
 * Windows of {@code number} days, each starting at the cycle's start time.
 */
public final class DayPeriod extends Period {

    public DayPeriod(PeriodContext context, TimeCycle cycle) {
        super(context, cycle);
    }

    @Override
    public Pair<Long, Long> getRange() {
        Calendar c = cycle.startOfDay(context.startTime);
        if (c.getTimeInMillis() > context.startTime) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return window(c.getTimeInMillis());
    }
}
