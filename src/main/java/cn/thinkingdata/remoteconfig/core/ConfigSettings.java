package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;

/**
 * 服务信息类
 */
public class ConfigSettings {
    /**
     * 服务器地址
     */
    public String serverUrl;
    /**
     * 项目id
     */
    public String appId;

    /**
     * 初始化模式
     */
    public TDRemoteConfigSettings.TDRemoteConfigMode mode;

    /**
     * Template标识符
     */
    public String templateCode;

}
