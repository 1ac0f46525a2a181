package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.remoteconfig.receiver.TDRemoteStatusObserver;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.task.TaskExecutor;

/**
 * Observer for remote config changes affecting strategy task states.
 *
 */
public final class RemoteStatusReceiver implements TDRemoteStatusObserver {

    @Override
    public void onChangeAccountSuccess(String taskId, String name, String value) {
        // An account change and an expiry both go through changeStatus via StatusChangeTask.
        TaskExecutor.getInstance().execute(new StatusChangeTask(taskId, name, value));
    }

    @Override
    public void onConfigApplySuccess(final String taskId, final String name, final String value) {
        // An applied config goes to applyConfig instead. It gets the same Throwable catch, so a
        // failure here cannot escape onto the executor thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    TaskManager.getTask(taskId).applyConfig(name, value);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConfigExpired(String taskId, String name, String value) {
        TaskExecutor.getInstance().execute(new StatusChangeTask(taskId, name, value));
    }
}
