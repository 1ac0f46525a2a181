package app.delay;

import app.model.WorkSpec;

/**
 * Receives work whose run time has come; handed in by the caller of DelayedWorkTracker.
 */
public interface Scheduler {
    void schedule(WorkSpec workSpec);
}
