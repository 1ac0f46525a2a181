/** Stand-in for the analytics core library: forwards each call of an analytics host to every registered observer. */
package cn.thinkingdata.core.receiver;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TDAnalyticsObservable {
    private static final TDAnalyticsObservable INSTANCE = new TDAnalyticsObservable();
    private final List<TDObserver> observers = new CopyOnWriteArrayList<>();

    public static TDAnalyticsObservable getInstance() {
        return INSTANCE;
    }

    public void registerObserver(TDObserver observer) {
        observers.add(observer);
    }

    public void onDataEnqueued(String appId, JSONObject event) {
        for (TDObserver observer : observers) {
            observer.onDataEnqueued(appId, event);
        }
    }

    public void onDistinctIdReceived(String appId, String distinctId, String ad) {
        for (TDObserver observer : observers) {
            observer.onDistinctIdReceived(appId, distinctId, ad);
        }
    }

    public void onLoginReceived(String appId, String oldDistinctId, String newDistinctId) {
        for (TDObserver observer : observers) {
            observer.onLoginReceived(appId, oldDistinctId, newDistinctId);
        }
    }

    public void onLogoutReceived(String appId, String distinctId) {
        for (TDObserver observer : observers) {
            observer.onLogoutReceived(appId, distinctId);
        }
    }

    public void onSdkInitReceived(String appId) {
        for (TDObserver observer : observers) {
            observer.onSdkInitReceived(appId);
        }
    }

    public void onTimeCalibrated() {
        for (TDObserver observer : observers) {
            observer.onTimeCalibrated();
        }
    }
}
