package cn.thinkingdata.strategy.core.period;

import android.os.Process;
import android.os.SystemClock;
import android.util.Pair;

import cn.thinkingdata.strategy.utils.TimeUtils;

/**
 * From the start of the client process (not before the task's start) to the task's end.
 */
public final class ClientStartPeriod extends Period {

    public ClientStartPeriod(PeriodContext context) {
        super(context, null);
    }

    @Override
    public Pair<Long, Long> getRange() {
        long processStart = TimeUtils.currentTime() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime());
        return new Pair<>(Math.max(processStart, context.startTime), context.endTime);
    }
}
