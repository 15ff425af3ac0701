/*
 * Keeps per-host cookie strings in memory and in a private SharedPreferences file, behind a lazily
 * created process-wide singleton. Each cookie uses two preference entries: an index entry mapping
 * the host to the key "cookie_" plus host, and a data entry under that key holding the cookie
 * text. The constructor rebuilds the map from the index entries, putCookie updates the map and
 * both entries, and getCookie reads only the map.
 */
package com.learn.lib.data.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.learn.lib.app.RouterApplication;
import com.learn.lib.util.AndroidUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 提供持久化Cookie 支持
 */
public class CookieManager2 {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile CookieManager2 instance = null;

    private SharedPreferences preferences = null;

    private HashMap<String, String> cookies = null;

    private CookieManager2() {
        super();
        preferences = RouterApplication.getInstance().getSharedPreferences("CookiePreferences", Context.MODE_PRIVATE);
        cookies = new HashMap<>();
        //读取SharedPreferences数据, 需要排除cookie_
        Map<String, ?> map = preferences.getAll();
        Set<? extends Map.Entry<String, ?>> set = map.entrySet();
        for (Map.Entry<String, ?> entry : set) {
            if (entry.getKey() == null) continue;
            // Data entries are skipped here; an index entry's String value names its data entry,
            // and a host is loaded only if that data entry holds text.
            if (entry.getKey().startsWith("cookie_")) continue;
            if (entry.getValue() == null) continue;
            if (!(entry.getValue() instanceof String)) continue;
            // 获取值
            String cookie = preferences.getString((String) entry.getValue(), null);
            if (cookie != null) {
                AndroidUtils.debugPrint("---> " + entry.getKey());
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    public static CookieManager2 getInstance() {
        if (instance == null) {
            synchronized (CookieManager2.class) {
                if (instance == null) {
                    instance = new CookieManager2();
                }
            }
        }
        return instance;
    }

    /**
     * 例如 news.baidu.com 返回 baidu.com
     * 例如 baidu.com 返回 baidu.com
     *
     * @return null 或上级domain, 上级domain只剩顶级域名时返回domain本身
     */
    private String parentDomain(String domain) {
        // Example: "a.b.example.com" gives "b.example.com", "example.com" gives itself because
        // "com" has no dot, and "localhost" or an empty string gives null.
        if (TextUtils.isEmpty(domain) || !domain.contains(".")) {
            return null;
        }
        String parent = domain.substring(domain.indexOf(".") + 1);
        // 上级domain不能只剩顶级域名
        if (parent.contains(".")) {
            return parent;
        } else {
            return domain;
        }
    }

    /**
     * 用域名获取cookie
     *
     * @param url 请求url
     * @return website cookie, could be null
     */
    public String getCookie(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Malformed URLs and host-less ones such as relative paths yield null instead of throwing.
        if (uri == null || uri.getHost() == null) {
            return null;
        }
        String cookie = cookies.get(uri.getHost());
        // 如果cookie为null, 尝试获取父级cookie
        if (TextUtils.isEmpty(cookie)) {
            String domain = parentDomain(uri.getHost());
            if (!TextUtils.isEmpty(domain)) {
                for (Map.Entry<String, String> entry : cookies.entrySet()) {
                    if (domain.equals(parentDomain(entry.getKey()))) {
                        return entry.getValue();
                    }
                }
            }
            return null;
        }
        return cookie;
    }

    /**
     * 添加cookie
     *
     * @param url    网址
     * @param cookie 指定url的cookie
     */
    public void putCookie(String url, String cookie) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Unparseable or host-less URLs and null cookies change nothing; a later cookie for the
        // same host replaces the earlier one in memory and storage.
        if (uri != null && uri.getHost() != null) {
            if (cookie == null) {
                return;
            }
            // 添加cookies hash对象
            cookies.put(uri.getHost(), cookie);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(uri.getHost(), "cookie_" + uri.getHost());
            editor.putString("cookie_" + uri.getHost(), cookie);
            // apply writes to disk asynchronously, but the map is already updated, so getCookie
            // sees the cookie at once.
            editor.apply();
        }
    }
}
