/*
 * TriggerResultDispatcher calls this on whichever thread dispatches the result.
 */
package cn.thinkingdata.strategy.core.result;

/**
 * 策略触发结果回调
 */
public interface TDStrategyResultListener {
    void onTriggerResult(TDStrategyResult strategyResult);
}
