/*
 * Exposes TDStrategy through plain types (strings and an int mode) and delivers each trigger
 * result as a JSON string. Every call is passed on to TDStrategy.
 */
package cn.thinkingdata.strategy;

import android.content.Context;

import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代理类，以 JSON 字符串返回触发结果
 */
public class TDStrategyProxy {

    public interface StrategyResultListener {
        void onTriggerResult(String strategyResultInfo);
    }

    /**
     * 设置日志是否打印
     *
     * @param enableLog true 为打印，false 为不打印
     */
    public static void enableLog(boolean enableLog) {
        TDStrategy.enableLog(enableLog);
    }

    /**
     * 初始化
     *
     * @param context   上下文
     * @param appId     项目APPID
     * @param serverUrl 收集端地址
     * @param mode      1 为 DEBUG 模式
     */
    public static void init(Context context, String appId, String serverUrl, int mode) {
        TDStrategySettings settings = new TDStrategySettings(appId, serverUrl);
        // Only 1 selects DEBUG. Any other value, for example 0 or 2, keeps the mode set by the
        // settings constructor.
        if (mode == 1) {
            settings.mode = TDStrategy.TDStrategyMode.DEBUG;
        }
        TDStrategy.init(context, settings);
    }

    public static void setTriggerListener(final StrategyResultListener listener) {
        // TDStrategy keeps only its first listener, so once any listener is registered this call
        // has no effect.
        TDStrategy.setTriggerListener(new TDStrategyResultListener() {
            @Override
            public void onTriggerResult(TDStrategyResult strategyResult) {
                // A null listener is still wrapped and registered. It then takes the single
                // listener slot, and results are dropped.
                if (listener != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("appId", strategyResult.appId);
                        jsonObject.put("taskId", strategyResult.taskId);
                        jsonObject.put("channelMsgType", strategyResult.channelMsgType);
                        jsonObject.put("pushId", strategyResult.pushId);
                        jsonObject.put("content", strategyResult.content);
                        jsonObject.put("userParams", strategyResult.userParams);
                        jsonObject.put("opsProperties", strategyResult.opsProperties);
                        listener.onTriggerResult(jsonObject.toString());
                    } catch (JSONException e) {
                        // If any put fails, the listener gets "{}" instead of a partly filled
                        // object.
                        listener.onTriggerResult("{}");
                    }
                }
            }
        });
    }
}
