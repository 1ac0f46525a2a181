/*
 * Entry point of the strategy SDK. Loading the class registers an event receiver and a
 * remote-status receiver with the analytics and remote-config observables. init checks its
 * arguments and keeps the application context, then queues the real setup on TaskExecutor: a
 * remote stop switch check, remote config setup with template "td_strategy", one-time data and
 * logger setup, and one TaskManager per appId. setTriggerListener creates the shared
 * TriggerResultDispatcher on first use, and enableLog also goes through TaskExecutor.
 */
package cn.thinkingdata.strategy;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.result.TriggerResultDispatcher;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.receiver.EventReceiver;
import cn.thinkingdata.strategy.receiver.RemoteStatusReceiver;
import cn.thinkingdata.strategy.task.TaskExecutor;
import cn.thinkingdata.strategy.utils.Logger;
import cn.thinkingdata.strategy.utils.StrategyDataManager;

public class TDStrategy {

    static {
        // A static initializer runs before any static method of the class, so both receivers are
        // registered before the first init or setTriggerListener call.
        TDAnalyticsObservable.getInstance().registerObserver(new EventReceiver());
        TDRemoteConfigObservable.getInstance().addObserver(new RemoteStatusReceiver());
    }
    /**
     * Set only inside the queued init task, after a successful run. It keeps StrategyDataManager
     * and Logger from being set up again when init is later called for another appId.
     */
    private static boolean isHasInit = false;

    public static Context mContext;

    public enum TDStrategyMode {
        NORMAL,
        DEBUG,
    }

    /**
     * 设置策略触发结果的回调接口
     */
    public static void setTriggerListener(final TDStrategyResultListener listener) {
        // Double-checked creation: the check inside the class lock stops two threads that both saw
        // null from each creating a dispatcher.
        if (TriggerResultDispatcher.instance == null) {
            synchronized (TriggerResultDispatcher.class) {
                if (TriggerResultDispatcher.instance == null) {
                    TriggerResultDispatcher.instance = new TriggerResultDispatcher();
                }
            }
        }
        TriggerResultDispatcher dispatcher = TriggerResultDispatcher.instance;
        // Locking the dispatcher makes the size check and the add one step. Once a listener is
        // stored, later calls are ignored even with a different listener.
        synchronized (dispatcher) {
            //只保留第一个回调
            if (dispatcher.listeners.size() == 0) {
                dispatcher.listeners.add(listener);
            }
        }
    }

    /**
     * 是否开启日志
     *
     * @param enableLog true 为开启，false 为关闭
     */
    public static void enableLog(final boolean enableLog) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // While Logger reports its state as locked, the caller's value is dropped.
                if (!Logger.isLogLocked()) {
                    Logger.enableLog = enableLog;
                }
            }
        });
    }

    /**
     * 初始化
     *
     * @param context          上下文
     * @param strategySettings 初始化配置参数
     */
    public static void init(final Context context, final TDStrategySettings strategySettings) {
        // Bad input returns silently: nothing is queued and nothing is logged.
        if (context == null || strategySettings == null || TextUtils.isEmpty(strategySettings.appId) || TextUtils.isEmpty(strategySettings.serverUrl)) {
            return;
        }

        // The application context is stored rather than the caller's context, so the static field
        // does not hold an Activity.
        mContext = context.getApplicationContext();

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // If remote system config stops the strategy for this appId at version "1.0.0",
                // the task ends here and isHasInit stays false.
                if (SystemConfigManager.getInstance().isStrategyStop(strategySettings.appId, "1.0.0")) {
                    return;
                }

                //初始化远程配置
                TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
                settings.appId = strategySettings.appId;
                settings.serverUrl = strategySettings.serverUrl;
                settings.templateCode = "td_strategy";
                if (strategySettings.mode == TDStrategyMode.DEBUG) {
                    settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
                } else {
                    settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
                }
                TDRemoteConfig.init(context, settings);

                // Only the first init that gets this far sets up data and logging.
                if (!isHasInit) {
                    //初始化数据
                    StrategyDataManager.getInstance().init(mContext);
                    //处理日志
                    Logger.init();
                }

                //初始化任务相关
                if (!TaskManager.instances.containsKey(strategySettings.appId)) {
                    // Calling init again with the same appId re-runs the remote config setup but
                    // does not start a second TaskManager.
                    TaskManager.getInstance(strategySettings.appId).start();
                }
                isHasInit = true;

                Logger.info("TDStrategy SDK init success with appId = " + strategySettings.appId + " and version = 1.0.0");
            }
        });
    }

    /**
     * 初始化
     *
     * @param context   上下文
     * @param appId     项目APPID
     * @param serverUrl 收集端地址
     */
    public static void init(Context context, String appId, String serverUrl) {
        // Builds the settings from the two strings only, so mode is whatever the
        // TDStrategySettings constructor gives it.
        init(context, new TDStrategySettings(appId, serverUrl));
    }
}
