/*
 * TDRemoteConfigObservable passes a login ID as the value for account changes and a client user ID
 * for applied configs.
 */
package cn.thinkingdata.remoteconfig.receiver;

/**
 * 远程配置状态的观察者
 */
public interface TDRemoteStatusObserver {

    void onChangeAccountSuccess(String appId, String templateCode, String value);

    void onConfigApplySuccess(String appId, String templateCode, String value);

    void onConfigExpired(String appId, String templateCode, String value);
}
