/*
 * A static entry point over a volatile singleton that holds the listener list.
 */
package cn.thinkingdata.strategy.core.result;

import java.util.ArrayList;

/**
 * 将触发结果分发给 TDStrategy.setTriggerListener 设置的回调
 */
public final class TriggerResultDispatcher {

    public static volatile TriggerResultDispatcher instance;

    public final ArrayList<TDStrategyResultListener> listeners = new ArrayList<>();

    /**
     * 在调用线程上通知每个回调；未设置回调时结果被丢弃
     */
    public static void dispatch(TDStrategyResult result) {
        TriggerResultDispatcher dispatcher = instance;
        if (dispatcher == null) {
            return;
        }
        ArrayList<TDStrategyResultListener> copy;
        // The listeners are copied under the dispatcher's monitor and then called outside the
        // lock, so a listener can change the list safely; any code that changes listeners must
        // lock the same instance.
        synchronized (dispatcher) {
            copy = new ArrayList<>(dispatcher.listeners);
        }
        for (TDStrategyResultListener listener : copy) {
            listener.onTriggerResult(result);
        }
    }
}
