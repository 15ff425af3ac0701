/*
 * Creates and caches one HTTP dispatcher and one download dispatcher on demand, keyed by the
 * strings "http" and "file"; any other type yields null. Subclasses supply the shared data source
 * and base URL by overriding getDataSource and getBaseUrl, both null by default.
 */
package com.learn.lib.app;

import android.content.Context;

import com.learn.lib.data.ParamsProvider;
import com.learn.lib.data.file.DownloadDispatcher;
import com.learn.lib.data.file.download.DownloadManager;
import com.learn.lib.data.http.CallbackDispatcher;
import com.learn.lib.data.http.impl.RequestDispatcher;
import com.learn.lib.data.cookie.CookieManager2;

public class DataProviderFactory
{
    private Context context;
    private CallbackDispatcher httpService;
    private DownloadDispatcher fileService;

    public DataProviderFactory(Context context)
    {
        this.context = context;
    }

    protected ParamsProvider getDataSource()
    {
        return null;
    }

    /**
     * Synchronized so concurrent first calls build only one instance of each service.
     */
    public synchronized Object getProvider(String type)
    {
        Object provider = null;

        if ("http".equals(type))
        {
            if (httpService == null)
            {
                httpService = createHttpService();
                if (RouterApplication.getInstance().isCookieManaged())
                {
                    // Called once, right after the HTTP service is first built, and only when the
                    // application reports cookies as managed; the returned instance is not kept.
                    CookieManager2.getInstance();
                }
            }

            provider = httpService;
        } else if ("file".equals(type))
        {
            if (fileService == null)
            {
                fileService = createFileService();
            }

            provider = fileService;
        }

        return provider;
    }

    protected String getBaseUrl()
    {
        return null;
    }

    protected CallbackDispatcher createHttpService()
    {
        return new RequestDispatcher(getDataSource())
        {
            @Override
            protected String getBaseUrl()
            {
                // Read on each call, so a factory subclass's getBaseUrl override applies to
                // requests.
                return DataProviderFactory.this.getBaseUrl();
            }
        };
    }

    protected DownloadDispatcher createFileService()
    {
        return new DownloadManager(getDataSource());
    }
}
