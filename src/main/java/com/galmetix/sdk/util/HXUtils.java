/*
 * Static helpers for process checks, version numbers, MD5 hex digests, image file names and
 * relative time labels. getVersionCode derives a number from the version name through
 * getSimpleVersion and caches it in a static field, and getImageName builds on md5. shouldInit and
 * isForeground both scan ActivityManager's running-process list against the package name.
 * getLongTime2DateDesc takes second timestamps and chooses a label by comparing the gap with the
 * seconds elapsed since local midnight.
 */
package com.galmetix.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 静态方法封装类
 *
 */

public class HXUtils {

    /**
     * Cache for getVersionCode; it is zero until the first call, and only values above 100 are
     * returned from it.
     */
    private static int VERSION_CODE;

    /**
     * Returns true only when this process's pid is listed under a name equal to the package name,
     * so a secondary process whose name differs from the package name gets false.
     */
    public static boolean shouldInit(Context context) {

        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;

    }

    /**
     * 获取应用的版本号
     * @param context context
     * @return 版本号
     */
    public static int getVersionCode(Context context) {
        // Codes of 100 or less, including the fallback 100, are not served from the cache and are
        // recomputed on each call.
        if (VERSION_CODE > 100) {
            return VERSION_CODE;
        }
        final String versionName = getVersionName(context);
        final String simpleVersion = getSimpleVersion(versionName);
        int code = 0;
        try {
            // Example: "2.3.14" gives "231" and code 231; "1.2" gives "12" and code 12; "2.3-b"
            // gives "23-", the parse fails and code stays 0.
            code = Integer.parseInt(simpleVersion);
        } catch (Exception ignored) {
        }
        // Zero from an empty name or a failed parse becomes 100.
        if (code <= 0) {
            code = 100;
        }

        VERSION_CODE = code;
        return VERSION_CODE;
    }

    private static String getSimpleVersion(String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            return "";
        }
        String version = "";
        // Dots are removed before keeping at most three characters, with no padding, so "1.10.5"
        // becomes "1105" and then "110".
        String newVersionName = versionName.replaceAll("\\.", "");
        try {
            version = newVersionName.substring(0, Math.min(newVersionName.length(), 3));
        } catch (Exception e) {
            Log.d("Version", "convert version error: ", e);
        }
        return version;
    }

    /**
     * 获取应用的版本名称
     *
     * @param ctx 上下文
     * @return 应用版本名称
     */
    public static String getVersionName(Context ctx) {
        // Stays "" when the package lookup fails or throws.
        String versionName = "";
        try {
            PackageManager packageManager = ctx.getPackageManager();
            String packageName = ctx.getPackageName();

            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        packageName, 0);
                if (packageInfo != null) {
                    versionName = packageInfo.versionName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (Exception e) {

        }
        return versionName;
    }

    /**
     * md5 摘要
     *
     * @param string desc
     * @return String
     */
    public static String md5(String string) {

        byte[] hash;

        try {
            // Hashes the UTF-8 bytes; a null string throws NullPointerException.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // A byte below 0x10 gets a leading zero so each byte gives two hex digits and the
            // result is 32 lowercase characters.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    /**
     * 前后台判断
     * @param context context
     * @return true=前台
     */
    public static boolean isForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        // A null list gives false; a match needs both the package name and IMPORTANCE_FOREGROUND.
        if (appProcesses != null) {
            String packageName = context.getPackageName();
            //noinspection ForLoopReplaceableByForEach
            for (Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator(); iterator.hasNext(); ) {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                if (appProcess.processName.equals(packageName) &&
                        appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取本地图片名称
     * @param bitmap bitmap
     * @return 图片文件名
     */

    public static String getImageName(Bitmap bitmap) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);

        // Combines local time to the second, a random number from 0 to 999 without padding, the
        // MD5 of bitmap.toString() and the pixel size, e.g. ending in "_640x480.jpg".
        return "img_" + time + (int) (Math.random() * 1000) + md5(bitmap.toString()) + "_" + bitmap.getWidth()+"x"+bitmap.getHeight() + ".jpg";
    }

    /**
     * 根据特定格式 获取日期
     *
     * @param pTimeInSecond 指定的时间（秒）
     * @param nowTimeInSecond 现在的时间（秒）
     * @param moreDetail boolean
     * @return 时间描述
     */
    public static String getLongTime2DateDesc(long pTimeInSecond, long nowTimeInSecond, boolean moreDetail) {
        String prefixDesc = "";
        // Both inputs are seconds and are scaled to milliseconds; the calendar uses the default
        // time zone.
        long pTime = pTimeInSecond * 1000;

        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTimeInMillis(nowTimeInSecond * 1000);

        // Seconds elapsed since midnight on the day of nowTimeInSecond; a smaller gap means the
        // same calendar day.
        long countTmpSec = (tmpCal.get(Calendar.HOUR_OF_DAY) * 3600 + tmpCal.get(Calendar.MINUTE) * 60
                + tmpCal.get(Calendar.SECOND));

        long nowTime = nowTimeInSecond * 1000;

        Date pDate = new Date(pTime);

        // Example: now at 10:30:00 gives countTmpSec 37800; five minutes earlier with moreDetail
        // returns "5分钟前", while 23:00 the previous day (gap 41400 s) is below 37800 + 86400 and
        // gives "昨天 23:00". A future time has a negative gap and falls in this branch.
        if (nowTime - pTime < countTmpSec * 1000) {

            if (!moreDetail) {
                prefixDesc = "今天";
            } else {

                // Under a minute returns "刚刚"; under an hour returns whole minutes, truncated
                // toward zero.
                if (nowTime - pTime < 60 * 1000) {
                    return "刚刚";
                } else if (nowTime - pTime < 60 * 60 * 1000) {
                    long diff = (nowTime - pTime) / (60 * 1000);
                    return diff + "分钟前";
                } else {
                    prefixDesc = "今天";
                }
            }
        } else if (nowTime - pTime < countTmpSec * 1000 + 1000 * 60 * 60 * 24) {

            prefixDesc = "昨天";
        } else if (nowTime - pTime < countTmpSec * 1000 + 1000 * 60 * 60 * 24 * 2) {

            prefixDesc = "前天";
        } else {

            // Beyond the day before yesterday, a time in the same year shows month, day and time,
            // and any other year shows the full date without time.
            Date nowdate = new Date(nowTime);
            SimpleDateFormat dateFormat =
                    nowdate.getYear() == pDate.getYear() ? new SimpleDateFormat("M月d日 H:mm") :
                            new SimpleDateFormat("yyyy年M月d日");

            return dateFormat.format(pDate);
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");

        String timeText = timeFormat.format(pDate);

        // Day word, a space and H:mm time, e.g. "今天 9:05".
        return prefixDesc + " " + timeText;
    }
}
