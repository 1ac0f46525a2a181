/*
 * Leaves onNetworkAvailable abstract, so each subclass supplies its own reaction to the network
 * coming back.
 */
package cn.thinkingdata.remoteconfig.adapter;

import cn.thinkingdata.core.receiver.TDNetWorkObservable;

/**
 * 网络恢复的监听，交给 TDNetWorkObservable.addNetWorkObserver
 */
public abstract class NetworkListener implements TDNetWorkObservable.NetWorkObserver {

    @Override
    public abstract void onNetworkAvailable();
}
