package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.strategy.core.task.TaskManager;

/**
 * Runnable task for handling task or rule status change.
 *
 */

public final class StatusChangeTask implements Runnable {

    public final String name;
    public final String value;
    public final String taskId;

    /**
     * The parameter order (taskId, name, value) differs from the field declaration order, so
     * callers must pass taskId first.
     */
    public StatusChangeTask(String taskId, String name, String value) {
        this.taskId = taskId;
        this.name = name;
        this.value = value;
    }

    @Override
    public void run() {
        // Catching Throwable keeps a failing status change from escaping into the executor thread.
        try {
            TaskManager.getTask(taskId).changeStatus(name, value);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
