package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.utils.TimeUtils;

/**
 * Base of every period: a time window inside a task's range, active while it holds now.
 */
public abstract class Period implements TimeWindow {
    public final PeriodContext context;
    public final TimeCycle cycle;

    public Period(PeriodContext context, TimeCycle cycle) {
        this.context = context;
        this.cycle = cycle;
    }

    @Override
    public boolean isActive() {
        long now = TimeUtils.currentTime();
        Pair<Long, Long> range = getRange();
        return now >= range.first && now <= range.second;
    }

    /**
     * Of the consecutive windows of one cycle from {@code first}, the one holding now (the first
     * one before it starts), clipped to the task's range.
     */
    protected final Pair<Long, Long> window(long first) {
        long now = TimeUtils.currentTime();
        long start = first;
        long end = cycle.shift(first, 1);
        for (int k = 2; end <= now && end > start; k++) {
            start = end;
            end = cycle.shift(first, k);
        }
        return new Pair<>(Math.max(start, context.startTime), Math.min(end - 1, context.endTime));
    }
}
