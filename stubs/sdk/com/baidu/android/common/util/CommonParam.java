// Stand-in for Baidu's common util (com.baidu.android.common.util), which is not served: the device id
// (CUID) is a random id made once and kept in this app's preferences, so it stays stable per install.
package com.baidu.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CommonParam {
    public static String getCUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("common_param", Context.MODE_PRIVATE);
        String cuid = prefs.getString("cuid", null);
        if (cuid == null) {
            cuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("cuid", cuid).apply();
        }
        return cuid;
    }
}
