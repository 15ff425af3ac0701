/*
 * Application that holds the process-wide singleton, turns router URIs into explicit intents
 * through RouteConfig's ClassBinding, builds such URIs, and hands out HTTP and download services
 * made by a DataProviderFactory. BaseActivity reports each create, resume, pause and destroy here.
 * Created and resumed counts rise at once but fall through the main-thread handler, so the
 * first-activity and all-activities hooks fire only on real transitions. Config, factory and
 * services are created lazily on first use, and getInstance returns null until onCreate has run.
 */
package com.learn.lib.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.learn.lib.app.binding.ClassBinding;
import com.learn.lib.app.binding.FieldBinding;
import com.learn.lib.data.file.DownloadDispatcher;
import com.learn.lib.data.http.CallbackDispatcher;
import com.learn.lib.data.cookie.PersistentCookieStore;
import com.learn.lib.util.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class RouterApplication extends Application
{
    private static RouterApplication instance;
    private static boolean debuggable;
    /**
     * Static and touched only on the main thread through BaseActivity and mainHandler; activities
     * not derived from BaseActivity are not counted.
     */
    private static int createdActivityCount;
    private static int resumedActivityCount;
    private RouteConfig routeConfig;
    private DataProviderFactory providerFactory;
    private String processName;
    private CallbackDispatcher httpService;
    private DownloadDispatcher fileService;
    private boolean cookieManaged = true;

    // 1: an activity was destroyed; 2: an activity was paused, re-posted as 3 after a short delay
    private static Handler mainHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1) if (--createdActivityCount == 0) getInstance().onAllActivitiesDestroyed();
            // The 100 ms delay lets the next activity resume first during a switch. Example: count
            // 1, A pauses, B resumes giving 2, then message 3 brings it to 1, so
            // onAllActivitiesPaused does not fire.
            if (msg.what == 2) sendEmptyMessageDelayed(3, 100);
            if (msg.what == 3) if (--resumedActivityCount == 0) getInstance().onAllActivitiesPaused();
        }
    };

    public static RouterApplication getInstance()
    {
        return instance;
    }

    public static boolean isDebuggable()
    {
        return debuggable;
    }

    private void initInstance()
    {
        instance = RouterApplication.this;
        // Read by BaseActivity and RedirectActivity to choose debug behaviour.
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void resetConfiguration()
    {
        Resources resources = getResources();
        Configuration configuration = new Configuration();
        // Replaces the resources' configuration with defaults such as a font scale of 1,
        // discarding the current values.
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public Intent resolveIntent(Intent intent)
    {
        Uri uri = intent.getData();

        if (uri != null && uri.getScheme() != null && uri.getScheme().equals(getScheme()))
        {
            RouteConfig config = getRouteConfig();
            if (config != null)
            {
                ClassBinding binding = config.getRouteTable();
                if (binding != null)
                {
                    String host = uri.getHost();
                    if (!TextUtils.isEmpty(host))
                    {
                        FieldBinding field = binding.getField(host.toLowerCase());
                        if (field != null)
                        {
                            if (CommonUtils.parseInt(uri.getQueryParameter("login"), 0) == 1 || field.required)
                            {
                                intent.putExtra("_login", true);
                            } else
                            {
                                intent.putExtra("_login", false);
                            }
                            intent.putExtra("_popup", field.cacheable);
                            if (field.type != null)
                            {
                                intent.putExtra("_fragment", field.type.getName());
                            }
                            intent.setClass(this, (field.owner != null) ? field.owner : binding.targetClass);
                        }
                    }
                }
            }
        }

        return intent;
    }

    public Uri buildUri(String host)
    {
        return buildUriWithParams(host, null);
    }

    public Uri buildUriWithParams(String host, Map<String, Object> params)
    {
        String separator = "?";
        StringBuilder builder = new StringBuilder(getScheme() + "://");
        builder.append(host);

        if (params != null && params.size() > 0)
        {
            Set<String> keys = params.keySet();

            try
            {
                for (String key : keys)
                {
                    builder.append(separator).append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8").replaceAll("\\+", "%20"));
                    separator = "&";
                }
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        return Uri.parse(builder.toString());
    }

    public void onActivityCreated(Activity activity)
    {
        // Post-increment: the hook runs only when the count was 0 before this creation.
        if (createdActivityCount++ == 0) onFirstActivityCreated();
    }

    public boolean isMainProcess(boolean defaultValue)
    {
        // Compares the current process name to a fixed name ignoring case, returning defaultValue
        // when no name can be found.
        return !TextUtils.isEmpty(getCurrentProcessName()) ? getCurrentProcessName().equalsIgnoreCase("com.learn.touch") : defaultValue;
    }

    public Object getProvider(String type)
    {
        if (providerFactory == null) providerFactory = createProviderFactory();
        return providerFactory.getProvider(type);
    }

    public void onActivityResumed(Activity activity)
    {
        if (resumedActivityCount++ == 0) onFirstActivityResumed();
    }

    public void onActivityPaused(Activity activity)
    {
        mainHandler.sendEmptyMessage(2);
    }

    public boolean isCookieManaged()
    {
        return cookieManaged;
    }

    public void onFirstActivityCreated()
    {

    }

    public void onActivityDestroyed(Activity activity)
    {
        mainHandler.sendEmptyMessage(1);
    }

    public void onFirstActivityResumed()
    {

    }

    public void onAllActivitiesPaused()
    {
    }

    public void onAllActivitiesDestroyed()
    {
    }

    public String getScheme()
    {
        return getRouteConfig().getScheme();
    }

    public RouteConfig getRouteConfig()
    {
        if (routeConfig == null) routeConfig = createRouteConfig();
        return routeConfig;
    }

    protected RouteConfig createRouteConfig()
    {
        return new RouteConfig();
    }

    protected DataProviderFactory createProviderFactory()
    {
        return new DataProviderFactory(this);
    }

    public CallbackDispatcher getHttpService()
    {
        // Cached after the first non-null result; a null from the factory is asked for again next
        // time.
        if (httpService == null) httpService = (CallbackDispatcher) getProvider("http");
        return httpService;
    }

    public DownloadDispatcher getFileService()
    {
        if (fileService == null) fileService = (DownloadDispatcher) getProvider("file");
        return fileService;
    }

    protected String getCurrentProcessName()
    {
        // Cached once found; when no running process matches this pid, null is returned and the
        // lookup repeats on the next call.
        if (processName == null)
        {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses())
            {
                if (process.pid == android.os.Process.myPid())
                {
                    processName = process.processName;
                    break;
                }
            }
        }

        return processName;
    }

    public boolean isMainProcessDefault()
    {
        return isMainProcess(true);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first so getInstance works for anything that runs later in startup.
        initInstance();
        resetConfiguration();
        // With cookies unmanaged, a process-wide CookieHandler backed by PersistentCookieStore
        // accepts all cookies; when managed, DataProviderFactory calls CookieManager2 as the HTTP
        // service is created instead.
        if (!cookieManaged)
        {
            CookieStore cookieStore = new PersistentCookieStore(this);
            CookieHandler.setDefault(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
        }
    }
}
