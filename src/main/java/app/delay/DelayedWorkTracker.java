package app.delay;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;

import app.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Schedules work, respecting the run time of the given work.
 *
 */

public class DelayedWorkTracker {

    final Scheduler scheduler;
    private final RunnableScheduler runnableScheduler;
    private final Map<String, Runnable> runnables;
    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    public DelayedWorkTracker(Scheduler scheduler,
                              RunnableScheduler runnableScheduler) {
        this.scheduler = scheduler;
        this.runnableScheduler = runnableScheduler;
        this.runnables = new HashMap<>();
    }

    /**
     * Schedules the work to run at its next run time, replacing any pending run for the same id.
     *
     */
    public void schedule(WorkSpec work) {
        // Removing and cancelling the earlier runnable keeps at most one pending run per id, so
        // rescheduling a spec drops its old run time.
        Runnable existing = runnables.remove(work.id);
        if (existing != null) {
            runnableScheduler.cancel(existing);
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, "Scheduling work " + work.id);
                scheduler.schedule(work);
            }
        };

        runnables.put(work.id, runnable);

        long now = System.currentTimeMillis();
        // With a next run time of 10_000 ms and now at 7_000 ms, the delay is 3_000 ms.
        long delay = work.calculateNextRunTime() - now;
        runnableScheduler.scheduleWithDelay(delay, runnable);
    }

    /**
     * Cancels the pending work.
     *
     */
    public void cancel(String workSpecId) {
        // An id with nothing pending is ignored.
        Runnable remove = runnables.remove(workSpecId);
        if (remove != null) {
            runnableScheduler.cancel(remove);
        }
    }
}
