/*
 * A process-wide singleton passes account-switch and config-applied notifications to each
 * registered TDRemoteStatusObserver, in registration order, on the caller's thread.
 */
package cn.thinkingdata.remoteconfig.receiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 向观察者分发账户切换与配置生效
 */
public final class TDRemoteConfigObservable {
    private static final TDRemoteConfigObservable instance = new TDRemoteConfigObservable();
    /**
     * The list is copy-on-write, so observers can be added while a notification loop runs; each
     * loop sees the list as it was when it began.
     */
    private final List<TDRemoteStatusObserver> observers = new CopyOnWriteArrayList<>();

    public static TDRemoteConfigObservable getInstance() {
        return instance;
    }

    public void addObserver(TDRemoteStatusObserver observer) {
        observers.add(observer);
    }

    public void notifyOnChangeAccount(String appId, String templateCode, String loginId) {
        for (TDRemoteStatusObserver observer : observers) {
            observer.onChangeAccountSuccess(appId, templateCode, loginId);
        }
    }

    public void notifyOnConfigApplySuccess(String appId, String templateCode, String clientUserId) {
        for (TDRemoteStatusObserver observer : observers) {
            observer.onConfigApplySuccess(appId, templateCode, clientUserId);
        }
    }
}
