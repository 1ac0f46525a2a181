/*
 * Immutable snapshot of the IDs sent with one config fetch; every field is final and set once by
 * the constructor.
 */
package cn.thinkingdata.remoteconfig.user;

/**
 * 拉取配置时携带的用户信息，localUserId 为 -1 时不携带
 */
public final class LocalUserInfo {
    public final String accountId;
    public final String distinctId;
    public final String clientUserId;
    public final long localUserId;

    public LocalUserInfo(String accountId, String distinctId, String clientUserId, long localUserId) {
        this.accountId = accountId;
        this.distinctId = distinctId;
        this.clientUserId = clientUserId;
        this.localUserId = localUserId;
    }
}
