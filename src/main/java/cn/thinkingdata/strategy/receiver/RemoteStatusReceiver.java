/*
 * Turns remote-config callbacks into task work run on TaskExecutor. Account changes and config
 * expiry both queue a StatusChangeTask, which calls changeStatus. An applied config calls
 * applyConfig on the app's task. Throwables are printed, not passed to the caller.
 */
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
    public void onChangeAccountSuccess(String appId, String templateCode, String value) {
        TaskExecutor.getInstance().execute(new StatusChangeTask(appId, templateCode, value));
    }

    @Override
    public void onConfigApplySuccess(final String appId, final String templateCode, final String value) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The task lookup is inside the try, so a failure there is printed the same way as
                // one from applyConfig.
                try {
                    TaskManager.getTask(appId).applyConfig(templateCode, value);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConfigExpired(String appId, String templateCode, String value) {
        TaskExecutor.getInstance().execute(new StatusChangeTask(appId, templateCode, value));
    }
}
