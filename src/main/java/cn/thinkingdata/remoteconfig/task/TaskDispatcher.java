/*
 * A single daemon worker thread named TDRemoteConfigDispatcher serves the whole process, so
 * submitted tasks never run concurrently and need no locking among themselves; because it is a
 * daemon, it does not keep the process from exiting.
 */
package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 单个后台线程，按提交顺序执行任务
 */
public final class TaskDispatcher {
    private static final TaskDispatcher instance = new TaskDispatcher();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TDRemoteConfigDispatcher");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static TaskDispatcher getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
