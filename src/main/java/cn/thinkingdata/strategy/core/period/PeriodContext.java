package cn.thinkingdata.strategy.core.period;

/**
 * The range of a task (epoch milliseconds) that its periods lie in.
 */
public final class PeriodContext {
    public long startTime;
    public long endTime;
}
