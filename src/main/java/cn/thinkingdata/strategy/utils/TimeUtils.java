package cn.thinkingdata.strategy.utils;

import android.util.Pair;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerEntity;

/**
 * Time as the analytics host sees it, and result reports.
 */
public final class TimeUtils {

    /**
     * The host's (calibrated) time when an analytics provider is registered, else the device's.
     */
    public static long currentTime() {
        Object provider = TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
        if (provider instanceof IAnalyticsProvider) {
            Pair<Long, Boolean> time = ((IAnalyticsProvider) provider).getCurrentTimeStamp();
            if (time != null && time.first != null) {
                return time.first;
            }
        }
        return System.currentTimeMillis();
    }

    public static void reportResult(TriggerEntity entity) {
        Logger.info("Task " + entity.taskId + " of app " + entity.appId + " for user " + entity.userId
                + (entity.errorCode == 0 ? " triggered" : " not triggered, error code " + entity.errorCode));
    }
}
