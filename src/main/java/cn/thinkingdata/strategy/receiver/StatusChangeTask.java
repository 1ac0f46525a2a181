package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.strategy.core.task.TaskManager;

/**
 * Runnable task for handling task or rule status change.
 *
 */

public final class StatusChangeTask implements Runnable {

    public final String templateCode;
    public final String value;
    public final String appId;

    /**
     * The parameter order (appId, templateCode, value) differs from the field declaration order, so
     * callers must pass appId first.
     */
    public StatusChangeTask(String appId, String templateCode, String value) {
        this.appId = appId;
        this.templateCode = templateCode;
        this.value = value;
    }

    @Override
    public void run() {
        // Catching Throwable keeps a failing status change from escaping into the executor thread.
        try {
            TaskManager.getTask(appId).changeStatus(templateCode, value);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
