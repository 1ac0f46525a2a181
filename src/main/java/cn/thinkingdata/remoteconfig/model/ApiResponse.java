/*
 * Holds the parsed result of one config request.
 */
package cn.thinkingdata.remoteconfig.model;

import org.json.JSONObject;

/**
 * 配置请求的返回结果：code 0 为成功，data 为解压后的配置
 */
public final class ApiResponse {
    public int code;
    public String msg;
    public JSONObject data;
}
