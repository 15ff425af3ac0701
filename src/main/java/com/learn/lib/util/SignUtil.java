/*
 * Signs a request parameter list: names are sorted, each name is concatenated with its value, a
 * fixed suffix is appended, and the result is digested through Digests. The signature is appended
 * to the same list as a new pair.
 */
package com.learn.lib.util;

import android.text.TextUtils;

import com.learn.lib.data.bean.NameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignUtil {
    
    private static String digest(String str) {
        String newStr = str + "YOUR_SIGN_SALT";
        return Digests.digest(newStr);
    }
    
    /** 按参数名排序拼接后计算签名, 并追加到参数列表
     */
    public static void sign(List<NameValuePair> paramsList) {
        // Uses "sign" as the parameter name.
        signWithKey(paramsList, "sign");
    }
    
    public static void signWithKey(List<NameValuePair> paramsList, String key) {
        // A null or empty list is left unchanged and gets no signature.
        if (null == paramsList || paramsList.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            key = "sign";
        }
        List<String> nameList = new ArrayList<String>();
        Map<String, String> nameValues = new HashMap<String, String>();
        // For duplicate names, the map keeps the last value but the name is listed twice, so that
        // value is concatenated twice. Null values append as "null".
        for (NameValuePair pair : paramsList) {
            nameList.add(pair.name);
            nameValues.put(pair.name, pair.value);
        }
        Collections.sort(nameList);
        StringBuilder sb = new StringBuilder();
        // Names sorted, then joined: [b=2, a=1] builds "a1b2".
        for (String name : nameList) {
            sb.append(name).append(nameValues.get(name));
        }
        String sign = digest(sb.toString());
        // Appended at the end, so the list must be mutable.
        paramsList.add(new NameValuePair(key, sign));
    }
}
