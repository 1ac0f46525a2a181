/*
 * Init settings for one app; mode stays NORMAL unless the caller assigns another value.
 */
package cn.thinkingdata.strategy;

/**
 * 策略SDK初始化配置
 */
public class TDStrategySettings {
    public String appId;
    public String serverUrl;
    public TDStrategy.TDStrategyMode mode = TDStrategy.TDStrategyMode.NORMAL;

    public TDStrategySettings(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }
}
