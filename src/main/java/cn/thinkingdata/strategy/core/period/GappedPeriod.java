package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

/**
 * Consecutive windows of {@code number} units from the task's start; the range is the one
 * holding now.
 */
public final class GappedPeriod extends Period {

    public GappedPeriod(PeriodContext context, TimeCycle cycle) {
        super(context, cycle);
    }

    @Override
    public Pair<Long, Long> getRange() {
        return window(context.startTime);
    }
}
