/*
 * Turns account events from the analytics SDK into a client user lookup for the matching app.
 * Distinct ID, login and logout events all go through changeAccount, which reads the app's current
 * login and distinct IDs from its RemoteConfigClient and passes them to ClientUserManager, with an
 * AccountCallback carrying the same values; the other events are ignored.
 */
package cn.thinkingdata.remoteconfig.receiver;

import cn.thinkingdata.core.receiver.TDObserver;
import cn.thinkingdata.remoteconfig.core.AccountCallback;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;

import org.json.JSONObject;

/**
 * 接收分析 SDK 的账户变化（登录、登出、访客ID变化），为对应 appId 切换客户端用户
 */
public final class AnalyticsEventObserver implements TDObserver {

    @Override
    public void onDataEnqueued(String appId, JSONObject event) {
    }

    @Override
    public void onDistinctIdReceived(String appId, String distinctId, String ad) {
        changeAccount(appId);
    }

    @Override
    public void onLoginReceived(String appId, String oldDistinctId, String newDistinctId) {
        changeAccount(appId);
    }

    @Override
    public void onLogoutReceived(String appId, String distinctId) {
        changeAccount(appId);
    }

    @Override
    public void onSdkInitReceived(String appId) {
    }

    @Override
    public void onTimeCalibrated() {
    }

    /**
     * The IDs in the event arguments are not used, and an app with no client yet is skipped
     * silently.
     */
    private static void changeAccount(String appId) {
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return;
        }
        String accountId = client.configManager.getLoginId();
        String distinctId = client.configManager.getDistinctId();
        ClientUserManager.getInstance(client.context).getClientUserId(client.configManager.appId,
                accountId, distinctId, new AccountCallback(client, accountId, distinctId));
    }
}
