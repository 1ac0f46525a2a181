/*
 * Triggers a fetch for its client when the network callback fires, checking connectivity again
 * first so that a callback without a usable network schedules nothing.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.adapter.NetworkListener;

public final class NetworkChangeListener extends NetworkListener {


    public final RemoteConfigClient instance;

    public NetworkChangeListener(RemoteConfigClient instance) {
        this.instance = instance;
    }


    @Override
    public final void onNetworkAvailable() {
        boolean netWorkAvailable = NetWorkUtils.isNetWorkAvailable(instance.context);
        if (netWorkAvailable) {
            RemoteConfigClient.scheduleFetch(instance);
        }
    }

}
