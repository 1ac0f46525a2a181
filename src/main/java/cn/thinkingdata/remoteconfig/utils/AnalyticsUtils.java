/*
 * Reaches the analytics module only through TRouter paths: one returns an IAnalyticsProvider, the
 * other takes "track" actions with an event name, app id, source value 3 and properties. The
 * helpers report signature failures and pull failures as events and read the provider's current
 * timestamp. Routing errors are swallowed everywhere except in getServerTime.
 */
package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;

import org.json.JSONObject;

/**
 * 业务处理工具类
 */
public final class AnalyticsUtils {

    /**
     * 获取provider
     *
     * @return provider
     */
    public static IAnalyticsProvider getAnalyticsProvider() {
        // Stays null when routing throws or finds nothing, so every caller must null-check.
        IAnalyticsProvider analyticsProvider = null;
        try {
            analyticsProvider = (IAnalyticsProvider) TRouter.getInstance().
                    build("/thinkingdata/provider/analytic").navigation();
        } catch (Exception ignored) {
        }
        return analyticsProvider;
    }

    /**
     * 上报风险消息
     */
    public static void trackRiskRecord(String appId) {
        // Sends event te_ops_client_risk_record with #ops_risk_type "1"; parseResponse calls it on
        // a signature mismatch.
        try {
            JSONObject jsonObject = new JSONObject();
            //风险类型
            jsonObject.put("#ops_risk_type", "1");
            //风险信息
            TRouter.getInstance().build("/thinkingdata/analytic")
                    .withAction("track")
                    .withString("eventName", "te_ops_client_risk_record")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", jsonObject)
                    .navigation();
        } catch (Exception ignore) {}
    }

    /**
     * 上报拉取信息
     */
    public static void trackPullResult(String appId, int pullFailCode) {
        // Properties nest under #rcc_pull_result, and is_pull_success is always false, so this
        // reports failures only; trackDebugType 2 goes with it.
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject subObject = new JSONObject();
            //业务类型
            subObject.put("business_type", "1");
            //是否成功
            subObject.put("is_pull_success", false);
            //失败原因
            subObject.put("pull_fail_code", pullFailCode);
            jsonObject.put("#rcc_pull_result", subObject);
            TRouter.getInstance().build("/thinkingdata/analytic")
                    .withAction("track")
                    .withString("eventName", "te_ops_client_debug_test")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", jsonObject)
                    .withInt("trackDebugType", 2)
                    .navigation();
        } catch (Exception ignore) {}
    }


    /**
     * 获取服务器时间
     */
    public static long getServerTime() {
        // Not wrapped in try, unlike getAnalyticsProvider, so a routing exception reaches the
        // caller. The provider's timestamp pair contributes its first element; the device clock is
        // used when there is no provider.
        IAnalyticsProvider analyticsProvider = (IAnalyticsProvider) TRouter.getInstance()
                .build("/thinkingdata/provider/analytic").navigation();
        if (analyticsProvider != null) {
            return analyticsProvider.getCurrentTimeStamp().first;
        }
        return System.currentTimeMillis();
    }
}
