package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import java.util.Calendar;

/**
 * Windows of {@code number} months, each starting on day startDay of the month (the last day in
 * shorter months) at the cycle's start time.
 */
public final class MonthPeriod extends Period {

    public MonthPeriod(PeriodContext context, TimeCycle cycle) {
        super(context, cycle);
    }

    @Override
    public Pair<Long, Long> getRange() {
        Calendar c = cycle.startOfDay(context.startTime);
        setStartDay(c);
        if (c.getTimeInMillis() > context.startTime) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, -1);
            setStartDay(c);
        }
        return window(c.getTimeInMillis());
    }

    private void setStartDay(Calendar c) {
        c.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(cycle.startDay, 1), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }
}
