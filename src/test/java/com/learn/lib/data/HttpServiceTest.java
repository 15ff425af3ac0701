package com.learn.lib.data;

import com.learn.lib.app.RouterApplication;
import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.server.StandInServer;
import com.learn.touch.AppTestRunner;
import com.learn.touch.TestApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AppTestRunner.class)
public class HttpServiceTest {
    /**
     * Set by the callbacks and read after the looper wait; both start null, so null means that
     * callback never ran.
     */
    private Response success, failure;

    @Test
    public void signedGetComesBackParsed() {
        // the app's start fetches the common config (ConfigManager)
        TestApp.settle();
        // The expected value carries the server's per-test URL, which differs from run to run
        // because begin starts the server on port 0.
        assertEquals(TestApp.server().url() + "/files/protocol.html", ConfigManager.getInstance().getConfigData().protocolUrl);
    }

    @Test
    public void errnoReachesListener() {
        Request request = HttpRequest.newGet(ApiConfig.getInstance().getBaseUrl() + "/passport/info/index", null, BaseNetBean.class);
        RouterApplication.getInstance().getHttpService().execute(request, new RequestExecutor() {
            @Override
            public void onSuccess(Request request, Response result) {
                success = result;
            }

            @Override
            public void onFailure(Request request, Response result) {
                failure = result;
            }
        });
        // Waits on failure alone; the assertion on success below then shows the reply reached only
        // the failure callback.
        TestApp.await(() -> failure != null);
        assertNull(success);
        assertEquals(StandInServer.NEED_LOGIN, failure.getErrno());
        assertEquals("请先登录", failure.getErrmsg());
    }
}
