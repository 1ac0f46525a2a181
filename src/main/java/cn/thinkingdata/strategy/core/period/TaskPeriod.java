/*
 * The range is the task's own start and end, read live from the shared and mutable PeriodContext.
 */
package cn.thinkingdata.strategy.core.period;

import android.util.Pair;

/**
 * The whole range of a task.
 */
public final class TaskPeriod extends Period {

    public TaskPeriod(PeriodContext context) {
        super(context, null);
    }

    @Override
    public Pair<Long, Long> getRange() {
        return new Pair<>(context.startTime, context.endTime);
    }
}
