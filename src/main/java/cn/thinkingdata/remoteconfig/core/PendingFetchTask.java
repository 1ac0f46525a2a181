package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

public final class PendingFetchTask implements Runnable {
    public final RemoteConfigClient instance;

    public PendingFetchTask(RemoteConfigClient instance) {
        this.instance = instance;
    }

    @Override
    public final void run() {
        // Each template queued while offline is requested once. The list is then emptied so the
        // next network change does not repeat them.
        for (String templateId : instance.pendingTemplates) {
            RemoteConfigLogger.logInfo(
                    "network is available , fetch remote config"
            );
            instance.requestConfig(templateId, 1, false);
        }
        instance.pendingTemplates.clear();
    }
}
