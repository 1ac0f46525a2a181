package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

import java.util.ArrayList;

public final class PendingFetchTask implements Runnable {
    public final RemoteConfigClient instance;

    public PendingFetchTask(RemoteConfigClient instance) {
        this.instance = instance;
    }

    @Override
    public final void run() {
        // Each template queued while offline is requested once. The list is emptied first so the
        // next network change does not repeat them, and a template that goes offline again is
        // queued anew.
        ArrayList<String> templates;
        synchronized (instance.pendingTemplates) {
            templates = new ArrayList<>(instance.pendingTemplates);
            instance.pendingTemplates.clear();
        }
        for (String templateId : templates) {
            RemoteConfigLogger.logInfo(
                    "network is available , fetch remote config"
            );
            instance.requestConfig(templateId, 1, false);
        }
    }
}
