/*
 * Static helpers built on the RouterApplication instance: screen metrics and dp conversion, a URL
 * connection opener that picks a proxy from the active network, a single reused toast, WebView
 * cookie syncing and hardening, an activity liveness check, and debug-only printing. Three static
 * fields hold shared state: the status bar height is cached after its first successful lookup, the
 * connectivity service is fetched once, and one Toast is reused across calls. dipToPx depends on
 * getScreenDensity, and showToastById forwards to showToast.
 */
package com.learn.lib.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.learn.lib.app.RouterApplication;
import com.learn.lib.data.cookie.CookieManager2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class AndroidUtils {

    private static volatile ConnectivityManager connectivityManager = null;
    private static Toast toast = null;

    private static int statusBarHeight = 0;

    public static int getStatusBarHeight() {
        // Zero marks "not looked up yet". If the system resource is missing, the height stays 0
        // and the lookup runs again on every call.
        if (statusBarHeight == 0) {
            int resourceId = RouterApplication.getInstance().getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = RouterApplication.getInstance().getResources()
                        .getDimensionPixelSize(resourceId);
            } else {
                statusBarHeight = 0;
            }
        }
        return statusBarHeight;
    }

    public static int dipToPx(float dpValue) {
        final float scale = getScreenDensity();
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel. For
        // example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, so the result is 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 按当前网络类型打开连接, wap 接入点走运营商代理
     */
    public static synchronized URLConnection openConnection2(String uri) throws IOException {
        // Synchronized so the lazily fetched connectivity service is set under one lock. Every
        // branch builds a new URL, so a malformed uri throws on any path. The returned connection
        // is not yet connected.
        URL url;
        URLConnection conn;
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) RouterApplication.getInstance()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // Without the connectivity service, the network type cannot be checked, so a direct
        // connection is returned.
        if (connectivityManager == null) {
            url = new URL(uri);
            conn = url.openConnection();
            return conn;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // When there is no active network, or it is not connected, a direct connection is returned
        // rather than failing here.
        if (info == null || !info.isConnected()) {
            url = new URL(uri);
            conn = url.openConnection();
            return conn;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            url = new URL(uri);
            conn = url.openConnection();
            return conn;
        }

        // For mobile networks the extra info is the access point name. Null becomes empty, which
        // matches no branch and falls through to a direct connection. Lowercasing and trimming let
        // a name such as " CMWAP" match.
        String extraInfo = info.getExtraInfo();
        String netMode = extraInfo == null ? "" : extraInfo.toLowerCase().trim();
        // The carriers' WAP proxies sit at private addresses: tutorly.wapProxy names the proxy host
        // instead (default: this machine).
        // These are substring checks tested in order, so a name containing both a first-branch
        // mode and "ctwap" takes the first proxy.
        if (netMode.contains("cmwap") || netMode.contains("uniwap") || netMode.contains("3gwap")) {
            // Plain HTTP proxy on port 80. The host comes from a system property read on each
            // call.
            InetSocketAddress inet = new InetSocketAddress(System.getProperty("tutorly.wapProxy", "127.0.0.1"), 80);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, inet);
            url = new URL(uri);
            conn = url.openConnection(proxy);
            return conn;
        } else if (netMode.contains("ctwap")) {
            InetSocketAddress inet = new InetSocketAddress(System.getProperty("tutorly.wapProxy", "127.0.0.1"), 80);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, inet);
            url = new URL(uri);
            conn = url.openConnection(proxy);
            return conn;
        } else if (netMode.contains("cmnet") || netMode.contains("uninet")
                || netMode.contains("ctnet") || netMode.contains("3gnet")) {
            url = new URL(uri);
            conn = url.openConnection();
            return conn;
        }

        // Any other access point name connects directly.
        url = new URL(uri);
        conn = url.openConnection();
        return conn;
    }


    public static void showToastById(int stringId) {
        // An id of 0 is treated as "no message", and showToast(null) then cancels the visible
        // toast.
        if (stringId == 0) {
            showToast(null);
        } else {
            showToast(RouterApplication.getInstance().getText(stringId));
        }
    }

    /**
     * 同步WebView的Cookie
     */
    public static void syncCookies(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String cookieString = CookieManager2.getInstance().getCookie(url);
        // If CookieManager2 holds no cookie for this url, the WebView's cookies are left
        // untouched.
        if (!TextUtils.isEmpty(cookieString)) {
            try {
                // Below API 21 the sync manager is created before use. Any exception in these
                // cookie steps is printed and swallowed.
                if (Build.VERSION.SDK_INT < 21) {
                    CookieSyncManager.createInstance(context);
                }
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // Both session and persistent cookies are cleared first, so afterwards the WebView
                // holds only the cookie string copied for this url.
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();
                cookieManager.setCookie(url, cookieString);
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 移除非必要接口, 并禁止文件访问
     */
    public static void secureWebView(WebView mWebView) {
        // A null WebView is a no-op.
        if (mWebView != null) {
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebView.removeJavascriptInterface("accessibility");
            mWebView.removeJavascriptInterface("accessibilityTraversal");
            mWebView.getSettings().setAllowFileAccess(false);
        }
    }

    public static void showToast(CharSequence text) {
        // Null or empty text cancels the current toast instead of showing a blank one.
        if (TextUtils.isEmpty(text)) {
            if (toast != null) {
                toast.cancel();
            }
            return;
        }

        // Texts longer than 15 characters get the long duration: a 16-character text shows long, a
        // 15-character text shows short.
        int duration = text.length() > 15 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        // The single Toast is updated in place, so rapid calls replace the message instead of
        // queuing several toasts. It is built on the application context.
        if (toast != null) {
            toast.setText(text);
            toast.setDuration(duration);
        } else {
            toast = Toast.makeText(RouterApplication.getInstance(), text, duration);
        }
        toast.show();
    }

    public static boolean isActivityAlive(Activity context) {
        // A null, finishing or restricted activity counts as not alive.
        if (context == null || context.isFinishing() || context.isRestricted()) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return !context.isDestroyed();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
        } else {
            return true;
        }
        return true;
    }

    public static void debugPrint(Object o) {
        if (!RouterApplication.isDebuggable()) {
            return;
        }
        System.out.println(o);
    }

    public static int getScreenWidth() {
        DisplayMetrics dm = RouterApplication.getInstance().getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getDimensionPixelSize2(int id) {
        int height = RouterApplication.getInstance().getResources().getDimensionPixelSize(id);
        return height;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = RouterApplication.getInstance().getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Scale factor from dp to px, which dipToPx multiplies by.
     */
    public static float getScreenDensity() {
        DisplayMetrics dm = RouterApplication.getInstance().getResources().getDisplayMetrics();
        return dm.density;
    }

}
