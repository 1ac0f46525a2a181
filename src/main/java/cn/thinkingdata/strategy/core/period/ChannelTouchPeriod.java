/*
 * The range runs one whole cycle back from now up to now, so 7 DAY units gives the past seven
 * days; the task's dates are ignored.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

import cn.thinkingdata.strategy.utils.TimeUtils;

/**
 * The last {@code number} units up to now.
 */
public final class ChannelTouchPeriod extends Period {

    public ChannelTouchPeriod(PeriodContext context, TimeCycle cycle) {
        super(context, cycle);
    }

    @Override
    public Pair<Long, Long> getRange() {
        long now = TimeUtils.currentTime();
        return new Pair<>(cycle.shift(now, -1), now);
    }
}
