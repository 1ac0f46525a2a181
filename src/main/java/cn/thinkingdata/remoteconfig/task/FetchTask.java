/*
 * Identifies one template fetch by app and template. debug is mutable and left out of equality, so
 * a debug task and a normal task for the same template compare equal, for example in list lookups.
 */
package cn.thinkingdata.remoteconfig.task;

import java.util.Objects;

/**
 * 一个模版的拉取任务，appId 与 templateCode 相同即相等
 */
public final class FetchTask {
    public final String appId;
    public final String templateCode;
    public boolean debug;

    public FetchTask(String appId, String templateCode) {
        this.appId = appId;
        this.templateCode = templateCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FetchTask)) {
            return false;
        }
        FetchTask task = (FetchTask) o;
        return Objects.equals(appId, task.appId) && Objects.equals(templateCode, task.templateCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, templateCode);
    }
}
