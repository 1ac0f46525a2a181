/*
 * Builds a DelayedWorkTracker from two callbacks: a Scheduler that prints the id of each work it
 * is handed, and a RunnableScheduler that posts to and removes from the main looper's Handler. The
 * test schedules two WorkSpecs and cancels "cleanup", then advances the looper clock so that any
 * delayed runnable still posted actually runs.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidx.work.RunnableScheduler;

import app.delay.DelayedWorkTracker;
import app.model.WorkSpec;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays the caller of DelayedWorkTracker: a Handler-based RunnableScheduler and a Scheduler that prints. */
@RunWith(RobolectricTestRunner.class)
public class DelayedWorkExample {
    @Test
    public void run() {
        // Robolectric's main looper runs a runnable posted with a delay only when its clock passes
        // that time, which is why the idleFor call at the end is needed.
        Handler handler = new Handler(Looper.getMainLooper());
        DelayedWorkTracker tracker = new DelayedWorkTracker(
                work -> System.out.println("scheduler got work " + work.id),
                new RunnableScheduler() {
                    @Override
                    public void scheduleWithDelay(long delayInMillis, Runnable runnable) {
                        System.out.println("run in " + delayInMillis + " ms");
                        // Each scheduled delay becomes a Handler post, so the delay is measured on
                        // the looper clock, not on wall time.
                        handler.postDelayed(runnable, delayInMillis);
                    }

                    @Override
                    public void cancel(Runnable runnable) {
                        System.out.println("cancelled a pending run");
                        // removeCallbacks matches by object identity, so this drops a pending post
                        // only when the tracker passes the same Runnable instance it gave to
                        // scheduleWithDelay.
                        handler.removeCallbacks(runnable);
                    }
                });
        tracker.schedule(new WorkSpec("upload", 5_000));
        tracker.schedule(new WorkSpec("cleanup", 10_000));
        tracker.cancel("cleanup");
        // Moves the main looper clock on by 30 seconds and runs every post that falls due in that
        // span. Without this, the test returns before any delayed runnable executes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }
}
