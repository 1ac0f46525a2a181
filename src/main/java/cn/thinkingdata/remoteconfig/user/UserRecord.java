/*
 * Mutable holder of the three user IDs from one row.
 */
package cn.thinkingdata.remoteconfig.user;

/**
 * t_users 的一行
 */
public final class UserRecord {
    public String accountId;
    public String distinctId;
    public String clientUserId;
}
