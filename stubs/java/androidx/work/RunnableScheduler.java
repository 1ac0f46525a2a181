/* Stand-in for androidx.work's RunnableScheduler (not served on Maven Central); the caller implements it. */
package androidx.work;

public interface RunnableScheduler {
    void scheduleWithDelay(long delayInMillis, Runnable runnable);

    void cancel(Runnable runnable);
}
