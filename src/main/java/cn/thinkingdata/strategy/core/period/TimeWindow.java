package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

/**
 * A span of time in epoch milliseconds, both ends included.
 */
public interface TimeWindow {
    Pair<Long, Long> getRange();
    boolean isActive();
}
