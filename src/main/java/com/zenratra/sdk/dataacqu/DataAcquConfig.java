package com.zenratra.sdk.dataacqu;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the data library. The static fields are shared; the instance describes the app.
 */
public class DataAcquConfig {
    static volatile DataAcquConfig instance = new DataAcquConfig();

    public static String eventServerUrl = "https://log5.global-sdk.example/track/"; // v5 数据地址
    public static String eventServerUrlInland = "https://log5.cn-sdk.example/track/"; // 国内 v5 数据地址
    public static String eventV3ServerUrl = "https://log3.global-sdk.example/track/"; // v3 数据地址
    public static String ntpHost = "ntp.global-sdk.example"; // 校时服务器
    /** Events per batch, and the stored event count that triggers a send. */
    public static int limit = 50;
    /** Seconds between periodic sends. */
    public static int gap = 15;
    /** Age in ms after which stored rows are cleaned; the test value, when not 0, wins. */
    public static long mRetentionDays = 7L * 24 * 60 * 60 * 1000;
    public static long mRetentionDaysTest = 0;
    /** Rows the local database holds at most; the test value, when not 0, wins. */
    public static int mMinimumDatabaseLimit = 10000;
    public static int mMinimumDatabaseLimitTest = 0;

    /** The app whose URLs and fid the data is sent with: the first one registered unless set. */
    public String appId;
    /** Device id sent with the fid request and matched against testDevices: the bid unless set. */
    public String deviceId;
    /** 0 = test (test URLs), 1 = production. */
    public int environment = 1;
    public boolean isInland = false;
    public List<String> testDevices = new ArrayList<String>();
    public String region;
    public String appTag = "";

    public static DataAcquConfig getInstance() {
        return instance;
    }
}
