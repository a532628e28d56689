/*
 * Collects device and app identifiers for requests: a network flag, a device id built from the
 * IMEI or Wi-Fi MAC, the version code and name, and a channel string read from the installed APK.
 * Version and channel values are kept in static fields after the first non-empty read, so later
 * calls skip the package manager and the zip scan. getFirstSource pins the first channel it sees
 * in the shared preference file. getCpsSource only reads a value that is already stored there.
 */
package com.galmetix.hxapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    
    /**
     * Preference key under which getFirstSource stores the channel it saw first; once written,
     * that value is returned as is.
     */
    public static final String KEY_FIRST_SOURCE = "first_source";
    
    private static final String CONFIG_FILENAME = "config.json";
    private static final String DEFAULT_DID = "unknown";
    
    public static final int SOURCE_TYPE_SOURCE = 1;
    public static final int SOURCE_TYPE_CPS = 2;
    
    /**
     * Cached results of getSource, one per source type. An empty string means not cached yet, so
     * an empty channel triggers a fresh APK scan on every call.
     */
    private static String SOURCE = "";
    private static String CPS_SOURCE = "";
    /**
     * Cached version values. 0 and empty mean unread, so failed lookups are retried on the next
     * call.
     */
    private static int VERSION_CODE = 0;
    private static String VERSION_NAME = "";
    
    /**
     * Process-wide flag that is only stored and returned here, defaulting to true.
     */
    private static boolean mIsInApp = true;
    
    public static String getSource(Context context) {
        return getSource(context, AppInfo.SOURCE_TYPE_SOURCE);
    }

    /**
     * Returns 1 only when an active network exists and is not Wi-Fi. Otherwise it returns 2, so
     * both a Wi-Fi connection and no connection at all give 2.
     */
    public static int getNet(Context ctx) {
        int result = 2;
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && ConnectivityManager.TYPE_WIFI != info.getType()) {
            result = 1;
        }
        return result;
    }

    /**
     * Prefers the IMEI, URL-encoded. Without one it falls back to "mac" plus the colon-free MAC,
     * e.g. "mac001122aabbcc". With neither, it returns "unknown".
     */
    public static String getDid(Context ctx) {
        String did = DEFAULT_DID;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        if (imei == null || imei.length() <= 0) {
            String mac = AppInfo.getMacAddress(ctx);
            if (mac != null && mac.length() > 0) {
                did = "mac" + mac;
            }
        } else {
            did = URLEncoder.encode(imei);

        }
        return did;
    }

    /**
     * Any exception from the Wi-Fi service is printed and swallowed, so callers get an empty
     * string rather than an error.
     */
    public static String getMacAddress(Context ctx) {
        String result = "";
        try {
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
                result = wifiInfo.getMacAddress().replaceAll(":", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Written with commit, so the value is on disk before returning. Whatever getSource returns
     * first, including the "Test100" fallback, is kept for all later calls.
     */
    public static String getFirstSource(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(HXPreferenceManager.APP_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String result = pref.getString(KEY_FIRST_SOURCE, "");
        if (TextUtils.isEmpty(result)) {
            result = getSource(ctx);
            pref.edit().putString(KEY_FIRST_SOURCE, result).commit();
        }
        return result;
    }
    
   
    public static boolean isInApp() {
        return mIsInApp;
    }

    public static void setIsInApp(boolean isInApp) {
        mIsInApp = isInApp;
    }
    
    /**
     * Only reads the value stored under "cps_channle_key"; this is empty when nothing has stored
     * it.
     */
    public static String getCpsSource(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(HXPreferenceManager.APP_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        return sharedPreferences.getString("cps_channle_key", "");
    }
    
    /**
     * The code is cached only when versionName is non-empty. Otherwise, or on any exception, 0 is
     * returned and the lookup repeats next time.
     */
    public static int getVersionCode(Context context) {
        if (VERSION_CODE > 0) {
            return VERSION_CODE;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            if (!TextUtils.isEmpty(pi.versionName)) {
                VERSION_CODE = pi.versionCode;
            }
        } catch (Exception e) {
        }
        return VERSION_CODE;
    }
    
    /**
     * Same caching as getVersionCode: an empty name or any exception returns "" and the lookup is
     * retried on the next call.
     */
    public static String getVersionName(Context context) {
        if (!TextUtils.isEmpty(VERSION_NAME)) {
            return VERSION_NAME;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            if (!TextUtils.isEmpty(pi.versionName)) {
                VERSION_NAME = pi.versionName;
            }
        } catch (Exception e) {
        }
        return VERSION_NAME;
    }
    
    /**
     * Both types resolve to the same getChannel result but fill separate caches. A null context
     * returns "" without caching. An empty channel leaves the cache empty and returns "Test100",
     * so a non-null context never yields an empty source.
     */
    public static String getSource(Context context, int sourceType) {
        final String testSource = "Test100";
        String source = "";
        if (context == null) { return source; }
        
        switch (sourceType) {
            case SOURCE_TYPE_SOURCE:
                if (!TextUtils.isEmpty(SOURCE)) { return SOURCE; }
                break;
            case SOURCE_TYPE_CPS:
                if (!TextUtils.isEmpty(CPS_SOURCE)) {
                    return CPS_SOURCE;
                }
                break;
            default:
                break;
        }
        
        // Reached only when this type's cache is empty, or when the type is unknown, which is
        // never cached.
        source = getChannel(context);
        
        switch (sourceType) {
            case SOURCE_TYPE_SOURCE:
                SOURCE = source;
                break;

            case SOURCE_TYPE_CPS:
                CPS_SOURCE = source;
                break;
                
            default:
                break;
        }
        
        // The fallback is applied after caching, so the empty value is what gets stored.
        if (TextUtils.isEmpty(source)) {
            return testSource;
        }
        
        return source;
    }
    
    /**
     * 获取渠道符
     * 
     * @param mContext
     * @return
     */
    public static String getChannel(Context mContext) {

        // Scans the installed APK as a zip and keeps the first entry whose name starts with
        // "META-INF/haixiu". I/O errors are printed and leave the result empty.
        String source = "";
        ApplicationInfo appinfo = mContext.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith("META-INF/haixiu")) {
                    source = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the APK handle is released even when reading the entries fails.
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String ret = "";
        // Keeps everything after the first underscore. For example, "META-INF/haixiu_abc_1" splits
        // into "META-INF/haixiu", "abc" and "1", and the substring from the first part's length
        // plus one gives "abc_1". No entry, or nothing after the underscore, gives "".
        String[] split = source.split("_");
        if (split != null && split.length >= 2) {
            ret = source.substring(split[0].length() + 1);
        }
        return ret;
    }
    
    /**
     * Reads "source" or "cpsSource" from a JSON object string. An empty input returns "", an
     * unknown type looks up the empty key, and malformed JSON throws JSONException.
     */
    private static String parseJson(String json, int type) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        
        String key = "";
        switch (type) {
            case SOURCE_TYPE_SOURCE:
                key = "source";
                break;
                
            case SOURCE_TYPE_CPS:
                key = "cpsSource";
                break;

            default:
                break;
        }
        JSONObject nJsonObject = new JSONObject(json);
        return nJsonObject.optString(key, "");
    }
    
    /**
     * Reads the integer "version" field, defaulting to 0 when the field is absent or the input is
     * empty.
     */
    private static int parseJson(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            return 0;
        }
        
        String key = "version";

        JSONObject nJsonObject = new JSONObject(json);
        return nJsonObject.optInt(key, 0);
    }

}
