package app.model;

/**
 * A unit of work: its id, when it was enqueued and how long it waits before it runs.
 */
public class WorkSpec {
    public final String id;
    public long lastEnqueueTime;
    public long initialDelay;

    public WorkSpec(String id, long initialDelay) {
        this.id = id;
        this.initialDelay = initialDelay;
        this.lastEnqueueTime = System.currentTimeMillis();
    }

    /**
     * The enqueue time plus the initial delay, in epoch milliseconds.
     */
    public long calculateNextRunTime() {
        return lastEnqueueTime + initialDelay;
    }
}
