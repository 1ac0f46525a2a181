/*
 * Helpers for the config fetch path. copySettings validates and normalizes caller settings.
 * buildRequestParams assembles the request body from the app id, template code, user ids, device
 * preset properties, analytics properties and custom parameters. parseResponse checks the HTTP
 * status, the body's code and a SHA-256 signature from response headers, then gunzips the data
 * into JSON. Failures are reported as negative codes in ApiResponse, and copyTasks clones a
 * FetchTask list.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.core.utils.MessageDigestUtils;
import cn.thinkingdata.core.utils.ZipUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.core.ConfigSession;
import cn.thinkingdata.remoteconfig.model.ApiResponse;
import cn.thinkingdata.remoteconfig.task.FetchTask;
import cn.thinkingdata.remoteconfig.user.LocalUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置管理工具类
 */
public final class RemoteConfigUtils {

    /**
     * 初始化配置信息
     */
    public static TDRemoteConfigSettings copySettings(TDRemoteConfigSettings src) {
        if (src == null) {
            return null;
        }
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = src.appId;
        settings.serverUrl = src.serverUrl;
        settings.templateCode = src.templateCode;
        settings.mode = src.mode;

        //拷贝自定义参数
        if (null != src.getCustomFetchParams()) {
            // Custom params are copied one level deep; nested values are shared, and a copy error
            // leaves the custom params unset.
            try {
                JSONObject jsonObject = new JSONObject();
                for (Iterator<String> it = src.getCustomFetchParams().keys(); it.hasNext(); ) {
                    String key = it.next();
                    jsonObject.put(key, src.getCustomFetchParams().opt(key));
                }
                settings.setCustomFetchParams(jsonObject);
            } catch (Exception ignore) {
            }
        }

        // 校验 appId 和 server url
        if (TextUtils.isEmpty(settings.appId) || TextUtils.isEmpty(settings.serverUrl)) {
            RemoteConfigLogger.logInfo("appId or serverUrl can not be empty");
            settings = null;
        } else {
            // 去掉appId空格
            settings.appId = settings.appId.replace(" ", "");
            // 配置code 为空
            if (TextUtils.isEmpty(settings.templateCode)) {
                // An empty template code becomes "default".
                settings.templateCode = "default";
            }
        }
        return settings;
    }

    /**
     * 解析配置请求返回结果
     *
     * @param response 返回内容
     * @param appId    id
     * @return 解析到的消息
     */
    public static ApiResponse parseResponse(TDNetResponse response, String appId) {
        // A null response yields null, not an ApiResponse with an error code.
        if (response == null) {
            return null;
        }
        ApiResponse resultResponse = new ApiResponse();
        // 网络请求错误
        if (response.statusCode != 200) {
            // A non-200 status is passed through as the code, so a 404 response gives code 404.
            resultResponse.code = response.statusCode;
            resultResponse.msg = response.msg;
        } else {
            // 解析内容
            try {
                JSONObject jsonObject = new JSONObject(response.responseData);
                // optInt gives 0 when "code" is missing, so such a body is treated as success.
                resultResponse.code = jsonObject.optInt("code");
                resultResponse.msg = jsonObject.optString("msg");
                if (resultResponse.code == 0) {
                    String encryptData = jsonObject.optString("data");
                    //验证签名
                    Map<String, List<String>> headers = response.responseHeaders;
                    String timestamp = "";
                    String sign = "";
                    if (headers != null) {
                        // Header names are looked up exactly as "timestamp" and "sign"; only the
                        // first value of each is used.
                        List<String> timestampList = headers.get("timestamp");
                        if (timestampList != null && timestampList.size() > 0) {
                            timestamp = timestampList.get(0);
                        }
                        List<String> signList = headers.get("sign");
                        if (signList != null && signList.size() > 0) {
                            sign = signList.get(0);
                        }
                    }
                    if (TextUtils.isEmpty(timestamp) || TextUtils.isEmpty(sign)) {
                        resultResponse.code = -10101;
                        resultResponse.msg = "sign not find";
                        return resultResponse;
                    } else {
                        // The hash covers the still-compressed data string as received, not the
                        // decoded JSON.
                        String calculate = calculateSign(timestamp, encryptData);
                        if (!TextUtils.equals(sign, calculate)) {
                            resultResponse.code = -10102;
                            resultResponse.msg = "sign illegal";
                            // 上报风险消息
                            AnalyticsUtils.trackRiskRecord(appId);
                            return resultResponse;
                        }
                    }
                    // Data is decompressed only after the signature matches; text that is not JSON
                    // falls to the -10100 branch.
                    String decodeData = ZipUtils.unGzip(encryptData);
                    resultResponse.data = new JSONObject(decodeData);
                }
            } catch (JSONException e) {
                // Any JSON parse failure, including a body that is not JSON, gives -10100 with the
                // exception message.
                resultResponse.code = -10100;
                resultResponse.msg = e.getMessage();
            }
        }
        return resultResponse;
    }

    /**
     * 计算签名
     *
     * @param timestamp 时间戳
     * @param data      数据
     * @return sign
     */
    public static String calculateSign(String timestamp, String data) {
        // The three parts are joined with no separators: timestamp "123" and data "abc" hash the
        // text "123abc" followed by the fixed suffix.
        return MessageDigestUtils.calculateSHA256(String.format(Locale.CHINA, "%s%s%s", timestamp, data, "thinkingdata-remote-config"));
    }

    /**
     * 复制任务列表
     *
     * @param taskList 任务列表
     * @return 复制列表
     */
    public static ArrayList<FetchTask> copyTasks(ArrayList<FetchTask> taskList) {
        // Null input gives null. Only appId, templateCode and debug are carried to each new task.
        ArrayList<FetchTask> list = null;
        if (taskList != null) {
            list = new ArrayList<>();
            for (FetchTask task : taskList) {
                FetchTask item = new FetchTask(task.appId, task.templateCode);
                item.debug = task.debug;
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 获取配置请求参数
     *
     * @param context  上下文
     * @param appId    应用id
     * @param session  配置请求参数
     * @param userInfo 当前账户信息
     * @return 配置参数
     */
    public static JSONObject buildRequestParams(Context context, String appId, ConfigSession session, LocalUserInfo userInfo) {
        JSONObject jsonObject = new JSONObject();
        // A null session gives an empty object with no appid. userInfo must be non-null otherwise,
        // since only JSONException is caught.
        if (null == session) {
            return jsonObject;
        }
        try {
            jsonObject.put("appid", appId);
            // A localUserId of -1 means none, so the key is omitted.
            if (userInfo.localUserId != -1) {
                jsonObject.put("local_user_id", userInfo.localUserId);
            }
            jsonObject.put("template_code", session.getTemplateCode());
            // 添加 预置属性
            JSONObject properties = new JSONObject();

            // A preset key missing from the map puts null, which org.json treats as removing the
            // key, so that property is left out.
            Map<String, Object> presetProperties = TDPresetModel.getInstance(context).getPresetProperties();
            // Property:#carrier
            properties.put("#carrier", presetProperties.get("#carrier"));

            // Property:#os
            properties.put("#os", presetProperties.get("#os"));

            // Property:#bundle_id
            properties.put("#bundle_id", presetProperties.get("#bundle_id"));

            // Property:#device_model
            properties.put("#device_model", presetProperties.get("#device_model"));

            // Property:#system_language
            properties.put("#system_language", presetProperties.get("#system_language"));

            // Property:#simulator
            properties.put("#simulator", presetProperties.get("#simulator"));

            // Property:#manufacturer
            properties.put("#manufacturer", presetProperties.get("#manufacturer"));

            // Property:#os_version
            properties.put("#os_version", presetProperties.get("#os_version"));

            // Property:#app_version
            properties.put("#app_version", presetProperties.get("#app_version"));

            // Property:#network_type
            properties.put("#network_type", TDPresetModel.getInstance(context).getCurrentNetworkType());
            // Property:#device_type
            properties.put("#device_type", presetProperties.get("#device_type"));

            // Property:#device_id
            properties.put("#device_id", TDPresetModel.getInstance(context).getDeviceId());


            // #zone_offset and #install_time are sent only when an analytics provider is
            // reachable.
            IAnalyticsProvider analyticsProvider = AnalyticsUtils.getAnalyticsProvider();
            if (analyticsProvider != null) {
                Map<String, Object> analyticsProperties = analyticsProvider.getAnalyticsProperties(appId);
                // Property:#zone_offset
                properties.put("#zone_offset", analyticsProperties.get("#zone_offset"));

                // Property:#install_time
                properties.put("#install_time", analyticsProperties.get("#install_time"));
            }
            if (!TextUtils.isEmpty(userInfo.accountId)) {
                // Property:#account_id
                properties.put("#account_id", userInfo.accountId);
            }
            // Property:#distinct_id
            properties.put("#distinct_id", userInfo.distinctId);
            // Property:#client_user_id
            properties.put("#client_user_id", userInfo.clientUserId);
            //添加自定义属性
            HashMap<String, Object> cache = session.getCustomFetchParams();
            Set<String> keys = cache.keySet();
            for (String key : keys) {
                properties.put(key, cache.get(key));
            }
            // The final shape is {appid, local_user_id when set, template_code, request_params}.
            jsonObject.put("request_params", properties);
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned.
            e.printStackTrace();
        }
        return jsonObject;
    }

}
