/** Stand-in for the analytics core library: what an analytics host provides through the router. */
package cn.thinkingdata.core.router.provider;

import android.util.Pair;

import java.util.Map;

public interface IAnalyticsProvider {
    String getLoginId(String appId);

    String getDistinctId(String appId);

    /** first: current time in ms; second: whether that time is calibrated. */
    Pair<Long, Boolean> getCurrentTimeStamp();

    Map<String, Object> getAnalyticsProperties(String appId);
}
