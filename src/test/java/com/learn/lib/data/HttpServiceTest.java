package com.learn.lib.data;

import com.learn.lib.LibTestApp;
import com.learn.lib.app.RouterApplication;
import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.NameValuePair;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.SignUtil;
import com.learn.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibTestApp.class)
public class HttpServiceTest {
    public static class ConfigBean extends BaseNetBean {
        public Data data;

        public static class Data {
            public String notice, protocolUrl, canvasHelp, commonHelp;
        }
    }

    private StandInServer server;
    private final List<Long> callbackCodes = new ArrayList<>();
    private Response success, failure;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        server.handle("/test/private/index", true, call -> call.userId());
        RouterApplication.getInstance().getHttpService().setCallback((request, code) -> callbackCodes.add(code));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void get(String path, Class<?> type) throws Exception {
        Request request = HttpRequest.newGet(server.url() + path, null, type);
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
        LibTestApp.await(() -> !callbackCodes.isEmpty());
    }

    @Test
    public void signedGetComesBackParsed() throws Exception {
        get("/common/config/index", ConfigBean.class);
        assertNull(failure);
        ConfigBean bean = (ConfigBean) success.getData();
        assertEquals(0, bean.errno);
        assertEquals(server.url() + "/files/protocol.html", bean.data.protocolUrl);
        assertEquals(Long.valueOf(0), callbackCodes.get(0));
    }

    @Test
    public void errnoReachesListenerAndResponseCallback() throws Exception {
        get("/test/private/index", BaseNetBean.class);
        assertNull(success);
        assertEquals(StandInServer.NEED_LOGIN, failure.getErrno());
        assertEquals("请先登录", failure.getErrmsg());
        assertEquals(Long.valueOf(StandInServer.NEED_LOGIN), callbackCodes.get(0));
    }

    @Test
    public void standInRefusesWrongSign() throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("app", "Tutorly"));
        params.add(new NameValuePair("keyword", "几何 x"));
        SignUtil.sign(params);
        assertTrue(rawGet(params).contains("\"errno\":0"));
        params.get(1).value = "代数";
        assertTrue(rawGet(params).contains("\"errno\":" + StandInServer.BAD_SIGN));
    }

    private String rawGet(List<NameValuePair> params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (NameValuePair pair : params) {
            query.append(query.length() == 0 ? "?" : "&").append(pair.name).append('=').append(URLEncoder.encode(pair.value, "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/common/config/index" + query).openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
