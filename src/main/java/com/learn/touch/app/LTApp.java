/*
 * Application class that stores the process-wide instance and cache store, starts app services in
 * the main process, and reacts to two account-related response codes from the HTTP service.
 * resolveIntent sends routes marked as needing login to the login route while the user is logged
 * out. Messaging connects when the first activity resumes and disconnects when all activities are
 * paused.
 */
package com.learn.touch.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.support.multidex.MultiDex;

import com.learn.lib.app.DataProviderFactory;
import com.learn.lib.app.RouteConfig;
import com.learn.lib.app.RouterApplication;
import com.learn.lib.data.ParamsProvider;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.ResponseCallback;
import com.learn.lib.glide.GlideDefaults;
import com.learn.touch.R;
import com.learn.touch.common.AppRouteProvider;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.CacheStore;
import com.learn.touch.common.CommonParamsProvider;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.login.LoginManager;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.rongcloud.RongCloudManager;
import com.learn.touch.topic.CourseUtil;

public class LTApp extends RouterApplication implements ResponseCallback {
    private static CacheStore commonManager;
    private static LTApp instance2;
    private static boolean debuggable2;
    private ParamsProvider dataSource;

    /**
     * Returns the instance stored by init; null before onCreate has run.
     */
    public static LTApp initInstance() {
        return instance2;
    }

    /**
     * Returns the CacheStore created in init; null before that.
     */
    public static CacheStore resetConfiguration() {
        return commonManager;
    }

    private void init() {
        instance2 = this;
        // True when the application info carries the debuggable flag.
        debuggable2 = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        commonManager = new CacheStore(this);
    }

    @Override
    public Intent resolveIntent(Intent intent) {
        intent = super.resolveIntent(intent);
        // An intent flagged "_login" is replaced by the login route while logged out; the original
        // target URI travels along as "_destination", and the login intent is itself resolved
        // through the superclass.
        if (intent.getBooleanExtra("_login", false)
                && !LoginManager.getInstance().isLoggedIn()) {
            Intent loginIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getScheme() + "://login"));
            loginIntent.putExtra("_destination", intent.getDataString());
            intent = super.resolveIntent(loginIntent);
        }
        return intent;
    }

    @Override
    public void onSuccess(Request request, long code) {
        // For this code the session is cleared in messaging, login and user info; cacheable
        // requests then open the login route, others open home with the code attached.
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context.
        if (code == 20000001L) {
            RongCloudManager.getInstance().logout2();
            LoginManager.getInstance().logout();
            UserInfoManager.getInstance().clearUserInfo();
            if (request.isCacheable()) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(LTApp.this.getScheme() + "://login"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(LTApp.this.getScheme() + "://home"));
                intent.putExtra("code", 20000001L);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (code == 10000005L) {
            RongCloudManager.getInstance().logout2();
            LoginManager.getInstance().logout();
            UserInfoManager.getInstance().clearUserInfo();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(LTApp.this.getScheme() + "://home"));
            intent.putExtra("code", 10000005L);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded from then on.
        MultiDex.install(this);
    }

    @Override
    public void onFirstActivityResumed() {
        super.onFirstActivityResumed();
        // Directories are created when the first activity resumes, before messaging connects.
        ConfigManager.getInstance().createDirectories();
        RongCloudManager.getInstance().connect();
    }

    @Override
    public void onAllActivitiesPaused() {
        super.onAllActivitiesPaused();
        RongCloudManager.getInstance().disconnect2();
    }

    @Override
    protected RouteConfig createRouteConfig() {
        return new AppRouteProvider();
    }

    @Override
    protected DataProviderFactory createProviderFactory() {
        // The params provider is created on first request and reused afterwards; the base URL is
        // read from ApiConfig on every call.
        return new DataProviderFactory(this) {
            @Override
            protected ParamsProvider getDataSource() {
                if (LTApp.this.dataSource == null) {
                    LTApp.this.dataSource = new CommonParamsProvider();
                }
                return LTApp.this.dataSource;
            }

            @Override
            protected String getBaseUrl() {
                return ApiConfig.getInstance().getBaseUrl();
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init() runs in every process, so initInstance and resetConfiguration work everywhere. The
        // rest runs only in the main process.
        init();
        if (isMainProcessDefault()) {
            RongCloudManager.getInstance().initRongCloud();
            // Registers this application as the HTTP callback, so onSuccess sees the response
            // codes handled above.
            getHttpService().setCallback(this);
            ConfigManager.getInstance().refreshConfig();
            UserInfoManager.getInstance().fetchUserInfo();
            GlideDefaults.setPlaceholderResId(R.drawable.ic_image);
            CourseUtil.getInstance().register();
        }
    }
}
