/*
 * Gathers app, device and identity values into a JSONObject for remote config requests.
 * getCofigField first checks that the data agent class can be loaded, and returns an empty object
 * if it cannot. Otherwise it takes the app id and store from manifest metadata, falling back to
 * private fields of the SystemProps singleton read by reflection. It then uses the app id to key
 * the cached ids. The smaller getters supply trimmed device values, a language code, the version
 * name and metadata lookups, each returning a fallback value instead of throwing.
 */
package com.zenratra.sdk.cconfig.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;

import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.dataacqu.SystemProps;
import com.zenratra.utils.CacheUtils;
import com.zenratra.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ParmUtils {

    public static final String __CURRENT_VERSION = "__current_version";
    public static final String __PKG_NAME = "__pkg_name";
    public static final String __PLATFORM = "__platform";
    public static final String __OS_VERSION = "__os_version";
    public static final String __DEVICE_VENDER = "__device_vender";
    public static final String __DEVICE_MODEL = "__device_model";
    public static final String __DEVICE_TYPE = "__device_type";
    public static final String __SDK_VERSION = "__sdk_version";
    public static final String __REG = "__reg";
    public static final String __LANGUAGE = "__language";
    public static final String __STORE = "__store";
    public static final String __FID = "__fid";
    public static final String __BID = "__bid";
    public static final String __DID = "__did";
    public static final String __FIRST_START_TIME = "__first_start_time";


    /**
     * Returns false for an empty key, a missing key, an absent metadata bundle or any lookup
     * failure, so false cannot be told apart from an explicit false.
     */
    public static Boolean getBoobleMetaData(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo) {
                Bundle metaData = appInfo.metaData;
                if (null != metaData) {
                    return metaData.getBoolean(key);
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
        return false;
    }

    public static boolean checkEas() {
        return checkClass("com.zenratra.sdk.dataacqu.YFDataAgent");
    }

    /**
     * Class.forName also initializes the class when it loads. Only ClassNotFoundException becomes
     * false, so other loading errors still propagate.
     */
    public static boolean checkClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static JSONObject getCofigField(Context context) {
        JSONObject json = new JSONObject();
        try {

            // Without the data agent class, the result is an empty object rather than one filled
            // with null values.
            if (!checkEas()) {
                return json;
            }
            CacheUtils cacheUtils = CacheUtils.get(context.getApplicationContext());
            String appid = getMetaData(context, "EAS_APP_ID");

            // Metadata takes priority; reflection is tried only when EAS_APP_ID is missing or
            // empty.
            if (StringUtil.isEmpty(appid)) {
                appid = getAppId();
                YLog.d("反射获取的appid:" + getAppId());
            }

            String store = getMetaData(context, "APP_STORE");
            if (StringUtil.isEmpty(store)) {
                store = getStroe();
                YLog.d("反射获取的 store:" + getStroe());
            }

            // The cached ids are keyed per app, with the app id appended as is, so an app id "abc"
            // reads "__fid_abc" and "__bid_abc".
            String _fid = cacheUtils.getString("__fid_" + appid);
            String _bid = cacheUtils.getString("__bid_" + appid);
            long first_start_time = cacheUtils.getLong("abtest_first_start_time", 0);
            String _did = cacheUtils.getString("__did");
            String _reg = cacheUtils.getString("__reg_reo_count");

            String current_version = getAppVersion(context);
            String pkg_name = context.getPackageName();
            String sdk_version = SystemProps.getInstance().__sdk_version;
            json.put(__CURRENT_VERSION, current_version);
            json.put(__PKG_NAME, pkg_name);


            // The platform is always sent as 1 by this code.
            int platform = 1;
            json.put(__PLATFORM, platform);
            String os_version = getOS();
            json.put(__OS_VERSION, os_version);
            json.put(__SDK_VERSION, StringUtil.isNotBlank(sdk_version) ? sdk_version : JSONObject.NULL);


            String device_vender = getManufacturer();
            json.put(__DEVICE_VENDER, device_vender);
            String device_model = getModel();
            json.put(__DEVICE_MODEL, device_model);
            String device_type = isPad(context) ? "pad" : "phone";
            json.put(__DEVICE_TYPE, device_type);


            // Empty values are stored as JSONObject.NULL rather than null. With org.json, a put
            // with null removes the key, so this keeps the key present with a JSON null.
            json.put(__REG, StringUtil.isEmpty(_reg) ? JSONObject.NULL : _reg);
            String language = getLanguage();
            json.put(__LANGUAGE, language);
            json.put(__STORE, StringUtil.isEmpty(store) ? JSONObject.NULL : store);


            json.put(__FIRST_START_TIME, first_start_time);
            json.put(__FID, StringUtil.isEmpty(_fid) ? JSONObject.NULL : _fid);
            json.put(__BID, StringUtil.isEmpty(_bid) ? JSONObject.NULL : _bid);
            json.put(__DID, StringUtil.isEmpty(_did) ? JSONObject.NULL : _did);
            json.put("appid", StringUtil.isNotBlank(appid) ? appid : JSONObject.NULL);
            json.put("custom_props", YFRemoteConfig.getInstance().getCustomProps());

        } catch (JSONException e) {
            LogUtils.d(e.getMessage());
        }
        return json;
    }

    public static String getManufacturer() {
        return StringUtil.isBlank(Build.MANUFACTURER) ? "UNKNOWN" : Build.MANUFACTURER.trim();
    }

    public static String getModel() {
        return StringUtil.isBlank(Build.MODEL) ? "UNKNOWN" : Build.MODEL.trim();
    }

    public static String getOS() {
        return StringUtil.isBlank(Build.VERSION.RELEASE) ? "UNKNOWN" : Build.VERSION.RELEASE.trim();
    }

    /**
     * The low four bits of screenLayout hold the screen size class. Large and xlarge count as a
     * pad, while normal and small count as a phone.
     */
    public static boolean isPad(Context context) {
        return (context.getResources().getConfiguration().screenLayout & 15) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getLanguage() {
        Locale locale;
        // From Android N onward, the first entry of the default locale list is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }

        // Chinese locales are told apart only by script: zh-Hant-TW gives "tw", zh-Hans-CN gives
        // "zh", and zh-TW with no script falls through and also gives "zh". Any other language
        // returns its code unchanged, such as "en".
        String language = locale.getLanguage();
        // 处理繁体 Hant -> tw
        if (language.contains("zh") && locale.getScript().contains("Hant")) {
            return "tw";
        }
        // 处理简体 Hans -> zh
        else if (language.contains("zh") && locale.getScript().contains("Hans")) {
            return "zh";
        }
        return language;
    }

    /**
     * Returns the version name, or an empty string if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        String appVersion = "";
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appVersion;
    }

    /**
     * Reads the private field mainAppId of the SystemProps instance by reflection. Any failure,
     * such as a missing class or field, is logged and gives an empty string.
     */
    public static String getAppId() {
        try {
            Class cls = Class.forName("com.zenratra.sdk.dataacqu.SystemProps");
            Object obj = cls.getMethod("getInstance").invoke(null);
            Field field = cls.getDeclaredField("mainAppId");
            field.setAccessible(true);
            return (String) field.get(obj);
        } catch (Exception e) {
            LogUtils.d(e.getMessage());
        }

        return "";
    }

    /**
     * Same reflection as getAppId, but for the field __store.
     */
    public static String getStroe() {
        try {
            Class cls = Class.forName("com.zenratra.sdk.dataacqu.SystemProps");
            Object obj = cls.getMethod("getInstance").invoke(null);
            Field field = cls.getDeclaredField("__store");
            field.setAccessible(true);
            return (String) field.get(obj);
        } catch (Exception e) {
            LogUtils.d(e.getMessage());
        }
        return "";
    }

    /**
     * Returns null for an empty key, a missing value or any lookup failure, and the failure is
     * swallowed without logging. Bundle.getString also gives null when the value under key is not
     * a string.
     */
    public static String getMetaData(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo) {
                Bundle metaData = appInfo.metaData;
                if (null != metaData) {
                    return metaData.getString(key);
                }
            }
        } catch (Exception e) {

        }
        return null;
    }
}
