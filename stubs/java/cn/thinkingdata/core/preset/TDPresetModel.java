/** Stand-in for the analytics core library: device and app properties read from the device. */
package cn.thinkingdata.core.preset;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class TDPresetModel {
    private static volatile TDPresetModel instance;
    private final Context context;
    private final String deviceId;

    private TDPresetModel(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("td_core_preset", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            prefs.edit().putString("device_id", id).apply();
        }
        this.deviceId = id;
    }

    public static TDPresetModel getInstance(Context context) {
        if (instance == null) {
            synchronized (TDPresetModel.class) {
                if (instance == null) {
                    instance = new TDPresetModel(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Map<String, Object> getPresetProperties() {
        Map<String, Object> properties = new HashMap<>();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        properties.put("#carrier", tm == null ? "" : tm.getSimOperatorName());
        properties.put("#os", "Android");
        properties.put("#bundle_id", context.getPackageName());
        properties.put("#device_model", Build.MODEL);
        properties.put("#system_language", Locale.getDefault().getLanguage());
        properties.put("#simulator", Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk"));
        properties.put("#manufacturer", Build.MANUFACTURER);
        properties.put("#os_version", Build.VERSION.RELEASE);
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        properties.put("#app_version", appVersion);
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        properties.put("#device_type", screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Phone");
        return properties;
    }

    /** WIFI, 2G, 3G, 4G, 5G, NULL when not connected, UNKNOWN otherwise. */
    public String getCurrentNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NULL";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "UNKNOWN";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "UNKNOWN";
            default:
                return "3G";
        }
    }
}
