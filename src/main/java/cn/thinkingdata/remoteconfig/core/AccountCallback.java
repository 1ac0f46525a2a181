/*
 * Carries a client together with an account ID and a distinct ID as a ClientUserManager callback;
 * AccountChangeTask reads all three fields.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.user.ClientUserManager;

public final class AccountCallback implements ClientUserManager.ClientUserCallback {
    public final RemoteConfigClient instance;
    public final String accountId;
    public final String distinctId;

    public AccountCallback(
            RemoteConfigClient instance,
            String accountId,
            String distinctId
    ) {
        this.instance = instance;
        this.accountId = accountId;
        this.distinctId = distinctId;
    }
}
