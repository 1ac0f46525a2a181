/*
 * One process-wide scheduled executor for strategy work. Its pool has a single thread, so
 * immediate and delayed jobs never run at the same time. TaskManager relies on this to use an
 * unsynchronized list.
 */
package cn.thinkingdata.strategy.task;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 策略任务线程：所有策略工作按提交顺序在同一个后台线程上执行
 */
public final class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TDStrategyTask");
            // Daemon, so a pending strategy job never keeps the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * 延迟 delay 毫秒后执行
     */
    public void execute(Runnable runnable, long delay) {
        // A zero or negative delay runs as soon as the thread is free; a delayed job waits behind
        // jobs already running.
        executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }
}
