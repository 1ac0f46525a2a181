/*
 * Routes JSON-string requests to YFDataAgent instances and posts asynchronous results back to
 * Unity through UnityPlayer.UnitySendMessage on object "YFAnalytics", method "OnSdkCallback".
 * sharedInstance has to run first: it registers an agent in two static collections shared by every
 * object of this class. Later calls resolve their agent through safeCheck, which reads "appId"
 * from the JSON or else falls back to the first registered key. Most entry points catch
 * exceptions, print the stack trace, and then return null or do nothing.
 */
package com.zenratra.engin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import callbacks.ExitCallback;
import callbacks.RegionCallback;

import com.zenratra.sdk.dataacqu.YFDataAgent;
import com.unity3d.player.UnityPlayer;

import app.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Customer interface Java-level API
 */
public class ThinkingGameEngineApi {
    /**
     * Registered agents, keyed by instanceName or, when that is absent or empty, by appId; the
     * first agent stored under a key stays there.
     */
    private static final Map<String, YFDataAgent> sInstances = new HashMap<String, YFDataAgent>();
    /**
     * The same keys as sInstances, in registration order with no duplicates; index 0 is the
     * default used whenever a request carries no appId.
     */
    private static final List<String> sAppIds = new ArrayList<String>();

    /**
     * An empty aid is replaced by the first registered key; an unknown key yields null from the
     * map.
     */
    protected YFDataAgent getCurrentInstance(String aid) {
        if (TextUtils.isEmpty(aid)) {
            if (sAppIds.size() > 0) {
                aid = sAppIds.get(0);
            }
        }
        return sInstances.get(aid);
    }

    public static void unity3dSendMessage(String json) {
        // 回调到Unity的通用处理方法
        Logger.log("Unityunity3dSendMessage 通知到Unity的信息：" + json);
        UnityPlayer.UnitySendMessage("YFAnalytics", "OnSdkCallback", json);
    }

    /**
     * Wraps type, code and data into one JSON object with the JSON_TAG_ keys and sends it to
     * Unity; any failure, including a Unity send error, is swallowed.
     */
    public static void callback(String callbackType, int code, Object data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("JSON_TAG_CallbackType", callbackType);
            jsonObject.put("JSON_TAG_Code", code);
            jsonObject.put("JSON_TAG_Data", data);
            unity3dSendMessage(jsonObject.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the "appId" field, or the first registered key when that field is missing or empty,
     * or "" when nothing is registered or the JSON cannot be parsed.
     */
    protected String getAppId(String json) {
        Logger.log("UnitygetAppId context: "+json);
        String appId = "";
        try {
            appId = new JSONObject(json).optString("appId");
            if (TextUtils.isEmpty(appId)) {
                if(sAppIds.size() > 0) {
                    appId = sAppIds.get(0);
                }
            }
            if (TextUtils.isEmpty(appId)) {
                return "";
            }
            return appId;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Resolves the target agent the same way getAppId resolves the id, then looks it up as a key
     * in sInstances. It returns null for unparsable JSON, an empty registry or an unregistered
     * key, and callers treat null as "do nothing".
     */
    protected YFDataAgent safeCheck(String json) {
        Logger.log("UnitysafeCheck context: "+json);
        YFDataAgent instance = null;
        try {

            String appId = new JSONObject(json).optString("appId");
            if (TextUtils.isEmpty(appId)) {
                if(sAppIds.size() > 0) {
                    appId = sAppIds.get(0);
                }
            }
            if (TextUtils.isEmpty(appId)) {
                return instance;
            }
            instance = getCurrentInstance(appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * safeCheck only gates the call here; the properties go to the static YFDataAgent method
     * rather than to the resolved instance.
     */
    public void setSuperProperties(String json) {
        Logger.log("UnitysetSuperProperties context: "+json);
        try {
            if (safeCheck(json) == null) return;
            final JSONObject args = new JSONObject(json);
            if (args.has("properties")) {
                // optJSONObject gives null when "properties" is present but not an object, and
                // that null is passed on.
                YFDataAgent.setSuperProperties(args.optJSONObject("properties"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void exitAcquApp(String json) {
        Logger.log("UnityexitAcquApp context: ");
        try {
            YFDataAgent agent = safeCheck(json);
            if (agent == null) {
                Log.d("Unity", "exitAcquApp YFDataAgent is null: ");
                return;
            }
            // The agent signals completion through the callback, and only then is "EAS_EXIT" sent
            // to Unity with code 200 and empty data.
            agent.exitApp(new ExitCallback() {
                @Override
                public void onExit() {
                    Log.d("Unity", "exitAcquApp onExit");
                    callback("EAS_EXIT", 200, "");

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the static super properties as a JSON string, or null when no agent resolves or an
     * exception occurs.
     */
    public String getSuperProperties(String json) {
        try {
            Logger.log("UnitygetSuperProperties context: "+json);
            if (safeCheck(json) == null) return null;
            return YFDataAgent.getSuperProperties().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void clearSuperProperties(String json) {
        try {
            Logger.log("UnityclearSuperProperties context: "+json);
            if (safeCheck(json) == null) return;
            YFDataAgent.clearSuperProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers one agent. For example, {"appId":"A"} followed by {"appId":"B","instanceName":"x"}
     * stores keys "A" and "x", so later requests without an appId go to the "A" agent.
     */
    public void sharedInstance(Context context, String json) {
        Logger.log("UnitysharedInstance context: "+json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String appId = jsonObject.optString("appId");

            // An empty appId stops registration, so nothing is added to either collection.
            if (TextUtils.isEmpty(appId)) {
                Log.d("Unity", "sharedInstance appid is null ");
                return;
            }
            String key = "";
            if (jsonObject.has("instanceName")) {
                key = jsonObject.optString("instanceName");
            }
            if (TextUtils.isEmpty(key)) {
                key = appId;
            }

            // Init runs on every registration call, not just the first.
            YFDataAgent.init(context, null);

            final YFDataAgent instance = YFDataAgent.sharedInstance(
                    context, appId);
            // A repeated key keeps the agent registered first, and the newly obtained instance is
            // discarded.
            if (!sInstances.containsKey(key)) {
                sInstances.put(key, instance);

            }
            // The contains check keeps sAppIds free of duplicates, so index 0 stays the earliest
            // key.
            if (!sAppIds.contains(key)) {
                sAppIds.add(key);

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Each getter below resolves the agent, returns null when none is found, and returns null as
     * well when an exception is thrown.
     */
    public String getYFDataFid(String json) {
        Logger.log("UnitygetYFDataFid context: "+json);
        try {
            YFDataAgent agent = safeCheck(json);
            if (agent == null) return null;
            return agent.getYFDataFid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getBid(String json) {
        Logger.log("UnitygetBid context: "+json);
        try {
            YFDataAgent agent = safeCheck(json);
            if (agent == null) return null;
            return agent.getBid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getFirstStartTime(String json) {
        try {
            Logger.log("UnitygetFirstStartTime context: "+json);
            YFDataAgent agent = safeCheck(json);
            if (agent == null) return null;
            // Concatenating with "" turns the returned value into its string form.
            return agent.getFirstStartTime() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getActiviteDays(String json) {
        Logger.log("UnitygetActiviteDays context: "+json);
        try {
            YFDataAgent agent = safeCheck(json);
            if (agent == null) return null;
            return agent.getActiviteDays() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Nothing happens unless the JSON has "loginId"; the second login argument is always an empty
     * string.
     */
    public void login(String json) {
        try {
            Logger.log("Unitylogin context: "+json);
            YFDataAgent agent = safeCheck(json);
            if (agent == null) return;

            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("loginId")) {
                agent.login(jsonObject.optString("loginId"), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void track(String json) {
        try {
            Logger.log("Unitytrack context: "+json);
            YFDataAgent agent = safeCheck(json);
            if (agent == null) return;
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("eventName")) {
                // The properties argument is null when "properties" is absent or is not a JSON
                // object.
                agent.trackEvent(jsonObject.optString("eventName"), jsonObject.has("properties") ? jsonObject.optJSONObject("properties") : null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void userAdd(String json) {
        try {
            Logger.log("UnityuserAdd context: "+json);
            YFDataAgent agent = safeCheck(json);
            if (agent == null) return;
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("properties")) {
                // If "properties" exists but is not an object, optJSONObject returns null and
                // toString throws; the catch below absorbs this, so the call is silently skipped.
                agent.userAdd(jsonObject.optJSONObject("properties").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void userSet(String json) {
        try {
            Logger.log("UnityuserSet context: "+json);
            YFDataAgent agent = safeCheck(json);
            if (agent == null) return;
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("properties")) {
                agent.userSet(jsonObject.optJSONObject("properties").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void userSetOnce(String json) {
        try {
            Logger.log("UnityuserSetOnce context: "+json);
            YFDataAgent agent = safeCheck(json);
            if (agent == null) return;
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("properties")) {
                // Follows the same null path as userAdd and userSet when "properties" is not an
                // object.
                agent.userSetOnce(jsonObject.optJSONObject("properties").toString());

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void flush(String json) {
        try {
            Logger.log("Unityflush context: "+json);
            YFDataAgent agent = safeCheck(json);
            if (agent == null) return;
            // Flushes only the agent that was resolved, not every registered agent.
            agent.flush();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void getRegion(String json) {
        Logger.log("UnitygetRegion context: ");
        try {
            YFDataAgent agent = safeCheck(json);
            if (agent == null) {
                Log.d("Unity", "getRegion YFDataAgent is null: ");
                return;
            }
            // Success and failure both report under "EAS_GETREG"; code 200 carries the region, and
            // code -1 carries the error message.
            agent.getRegion(new RegionCallback() {
                @Override
                public void onSuccess(String region) {
                    Logger.log(" getRegion 成功:"+region);
                    callback("EAS_GETREG", 200, region);
                }

                @Override
                public void onFailure(String errMsg) {
                    Logger.log(" getRegion 失败:"+errMsg);
                    callback("EAS_GETREG", -1, errMsg);
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Skips safeCheck and any try block, ignores its argument, and calls the static method
     * directly.
     */
    public void deBugDevice(String json) {
        Logger.log("UnitydeBugDevice: "+json);
        YFDataAgent.deBugDevice();
    }

    public String getGeo(String json){
        try{
            Logger.log("UnitygetGeo context: "+json);
            YFDataAgent agent = safeCheck(json);
            if(agent==null)
                return null;
            return agent.getGeo();
        }catch (Exception e){

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the singular key "property" as one property name and removes it from the static super
     * properties.
     */
    public void unsetSuperProperty(String json){
        Logger.log("UnityunsetSuperProperty context: "+json);
        try{
            if(safeCheck(json)==null)return;
            JSONObject jsonObject=new JSONObject(json);
            // Without a "property" key the call does nothing, even after the agent has resolved.
            if(jsonObject.has("property")){
                YFDataAgent.unsetSuperProperty(jsonObject.optString("property"));
            }
        }catch (Exception e){

            e.printStackTrace();
        }
    }
}
