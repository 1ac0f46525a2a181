/*
 * Tests DelayedWorkTracker with a scheduler backed by a Handler on the main looper, so
 * Robolectric's paused looper decides when delayed work runs. The run callback appends each work
 * id to ran, which the assertions read.
 */
package app.delay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidx.work.RunnableScheduler;

import app.model.WorkSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelayedWorkTrackerTest {
    private final List<String> ran = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Whatever the tracker runs is recorded by id, in order.
     */
    private final DelayedWorkTracker tracker = new DelayedWorkTracker(work -> ran.add(work.id),
            new RunnableScheduler() {
                @Override
                public void scheduleWithDelay(long delayInMillis, Runnable runnable) {
                    handler.postDelayed(runnable, delayInMillis);
                }

                @Override
                public void cancel(Runnable runnable) {
                    handler.removeCallbacks(runnable);
                }
            });

    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void schedulesAtNextRunTimeReplacesAndCancels() {
        tracker.schedule(new WorkSpec("a", 10_000));
        tracker.schedule(new WorkSpec("b", 10_000));
        // Scheduling "a" again at 20 s replaces its 10 s entry, so nothing has run after 9 s and
        // "a" runs once by 20 s (9 + 11).
        tracker.schedule(new WorkSpec("a", 20_000));
        // Cancelling "b" removes its posted runnable before it is due.
        tracker.cancel("b");
        idle(9);
        assertEquals(0, ran.size());
        idle(11);
        assertEquals(List.of("a"), ran);
        // Sixty more seconds bring neither a second "a" nor the cancelled "b".
        idle(60);
        assertEquals(List.of("a"), ran);
    }

    @Test
    public void workWhoseRunTimeHasPassedRunsAtOnce() {
        WorkSpec late = new WorkSpec("late", 1_000);
        // Moving the enqueue time back 60 s puts the run time 59 s in the past, so the work is
        // posted with no remaining delay and a plain idle runs it.
        late.lastEnqueueTime -= 60_000;
        tracker.schedule(late);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("late"), ran);
    }
}
