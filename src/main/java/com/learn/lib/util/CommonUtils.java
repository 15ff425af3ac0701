/*
 * Parsing and formatting helpers that never throw for bad input: they return a caller default,
 * zero, null or empty instead. It also caches device and app identifiers in static fields on first
 * use. The two time helpers share the "yyyy-MM-dd HH:mm" pattern, so formatTime output can be read
 * back by parseTime with seconds dropped.
 */
package com.learn.lib.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.baidu.android.common.util.CommonParam;
import com.learn.lib.app.RouterApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class CommonUtils {
    // 用户设备唯一标识
    private static String cuid = null;
    // 用户设备型号：品牌和型号
    private static String deviceModel = null;
    // App的当前版本号
    private static String versionName = null;
    // App的渠道号
    private static String channel = null;
    // 手机操作系统版本号
    private static String osVersion = null;

    /**
     * The second argument is the fallback. It is returned when value is null or not a decimal int:
     * "42" gives 42, while "4.2" or "abc" gives the fallback.
     */
    public static int parseInt(String value, int vaue) {
        try {
            vaue = Integer.valueOf(value).intValue();
        } catch (NumberFormatException nfe) {
        }
        return vaue;
    }

    /**
     * A fresh formatter is built on each call because SimpleDateFormat instances are not shared
     * safely. It parses in the default time zone. Null or unparsable input prints the trace and
     * returns 0.
     */
    public static long parseTime(String value) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        long t = 0;
        try {
            t = sdf.parse(value).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Same fallback rule as parseInt, but for long values.
     */
    public static long parseLong(String value, long l) {
        try {
            l = Long.valueOf(value).longValue();
        } catch (NumberFormatException nfe) {
        }
        return l;
    }

    /**
     * Returns null when the JSON is malformed or Gson fails; the exception is printed.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        T ret = null;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            ret = gson.fromJson(json, classOfT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String randomUuid() {
        // 36 characters: uppercase hex digits separated by hyphens.
        return UUID.randomUUID().toString().toUpperCase();
    }

    public static String formatTime(long t) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        return sdf.format(new Date(t));
    }

    public static String getCuid() {
        // If CommonParam returns null, the value is not cached and the lookup repeats on the next
        // call.
        if (cuid == null) {
            cuid = CommonParam.getCUID(RouterApplication.getInstance());
        }
        return cuid;
    }

    /**
     * The string is encoded with the platform default charset, and a null string throws. An empty
     * result means MD5 was unavailable.
     */
    public static String md5(String string) {
        String result = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(string.getBytes());
            byte[] results = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < results.length; ++i) {
                // Masking with 0xFF maps each signed byte to 0..255, and single digits are
                // zero-padded. For example, byte 0x0A becomes "0a", so the result is always 32
                // lowercase hex characters.
                String tmp = Integer.toHexString((results[i] & 0xFF));
                if (tmp.length() < 2) {
                    tmp = "0" + tmp;
                }
                sb.append(tmp);
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }


    public static String getDeviceModel() {
        if (deviceModel == null) {
            deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return deviceModel;
    }

    public static String getVersionName() {
        if (versionName == null) {
            try {
                PackageManager mPackageManager = RouterApplication.getInstance().getPackageManager();
                PackageInfo mPackageInfo = mPackageManager.getPackageInfo(
                        RouterApplication.getInstance().getPackageName(), 0);
                versionName = mPackageInfo.versionName;
            } catch (Exception e) {
                // Any failure in the package lookup caches "1.0.0" for the rest of the process.
                versionName = "1.0.0";
            }
        }
        return versionName;
    }

    public static String getChannel() {
        if (channel == null) {
            try {
                PackageManager pm = RouterApplication.getInstance().getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(
                        RouterApplication.getInstance().getPackageName(),
                        PackageManager.GET_META_DATA);
                // If the meta-data bundle is missing, the null dereference is caught and the
                // fallback is used. If only the key is absent, null is stored and the lookup
                // repeats next call.
                channel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");
            } catch (Exception e) {
                channel = "learnerg";
            }
        }
        return channel;
    }

    public static String getOsVersion() {
        if (osVersion == null) {
            osVersion = Build.VERSION.RELEASE;
        }
        return osVersion;
    }

}
