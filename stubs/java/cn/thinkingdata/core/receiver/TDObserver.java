/** Stand-in for the analytics core library: what an analytics host tells its observers. */
package cn.thinkingdata.core.receiver;

import org.json.JSONObject;

public interface TDObserver {
    void onDataEnqueued(String appId, JSONObject event);

    void onDistinctIdReceived(String appId, String distinctId, String ad);

    void onLoginReceived(String appId, String oldDistinctId, String newDistinctId);

    void onLogoutReceived(String appId, String distinctId);

    void onSdkInitReceived(String appId);

    void onTimeCalibrated();
}
