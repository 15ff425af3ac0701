/*
 * Performs one HTTP exchange on an AsyncTask background thread and hands the result to the
 * RequestExecutor on the main thread. doRequest opens the connection and adds the headers, plus
 * the stored cookie when cookie management is on. It then writes the POST body or parameter
 * string, reads the whole reply as text, parses it with Gson into the response type and extracts
 * errno and a message. Each caught failure becomes an HttpResponse with a negative errno instead
 * of an exception. deliverResult then calls onSuccess only for non-null data with errno 0, and
 * onFailure otherwise.
 */
package com.learn.lib.data.http.impl;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.learn.lib.R;
import com.learn.lib.app.RouterApplication;
import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.NameValuePair;
import com.learn.lib.data.cookie.CookieManager2;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.number.FloatAdapter;
import com.learn.lib.data.number.IntegerAdapter;
import com.learn.lib.data.number.LongAdapter;
import com.learn.lib.util.AndroidUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class RequestTask extends AsyncTask {
    private Request request;
    private RequestExecutor executor;

    public RequestTask(Request request, RequestExecutor executor) {
        this.request = request;
        this.executor = executor;
    }

    // response数据解析
    private Object parseBody(String response, Class responseType) throws Exception {
        // Without a response type the raw text is returned as the data. Otherwise Gson uses the
        // custom adapters, registered only for the boxed Integer, Long and Float classes, so such
        // fields accept quoted numbers and treat "" as 0.
        Object data = response;
        //分装自己的json解析
        if (responseType != null) {
            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(Integer.class, new IntegerAdapter());
            gson.registerTypeAdapter(Long.class, new LongAdapter());
            gson.registerTypeAdapter(Float.class, new FloatAdapter());
            // trim removes the trailing newline that the read loop adds to every line.
            data = gson.create().fromJson(response.trim(), responseType);
        }
        return data;
    }

    public Request getRequest() {
        return request;
    }

    protected Response doRequest(Void... params) {
        Response response = null;
        // The check uses getUrl, so the base URL is already applied; an empty or non-http URL
        // skips the network and yields HttpResponse.error() with errno -1.
        if (!TextUtils.isEmpty(request.getUrl()) && request.getUrl().startsWith("http")) {
            HttpURLConnection con = null;
            OutputStreamWriter writer = null;
            DataOutputStream dos = null;
            InputStreamReader reader = null;
            long errno; //返回值
            String errmsg;
            // Starts empty so that a call failing before any read still passes "" as the raw
            // response.
            String s = "";
            Object data = null;
            // Timing starts before connecting, so the elapsed time covers connect, write, read and
            // parse.
            long beforeRequest = System.currentTimeMillis();

            try {
                // For GET this URL carries the encoded parameters; for POST it is the bare URL.
                con = (HttpURLConnection) AndroidUtils.openConnection2(request.getFullUrl());
                con.setRequestMethod(request.getMethod());
                //判断是否为post请求
                if (request.getMethod().equals("POST")) {
                    // Output must be enabled before connect() for getOutputStream to be usable
                    // later.
                    con.setDoOutput(true);
                }

                List<NameValuePair> headers = request.getHeaders();
                if (headers != null && headers.size() > 0) {
                    for (NameValuePair header : headers) {
                        // setRequestProperty replaces an earlier value with the same name, so for
                        // repeated header names the last one wins.
                        con.setRequestProperty(header.name, header.value);
                    }
                }

                if (RouterApplication.getInstance().isCookieManaged()) {
                    // Looked up by getUrl, which excludes the GET query string that getFullUrl
                    // adds.
                    String cookie = CookieManager2.getInstance().getCookie(request.getUrl());
                    if (!TextUtils.isEmpty(cookie)) {
                        con.setRequestProperty("Cookie", cookie);
                    }
                }

                //发送请求
                con.setDoInput(true);
                // Connect and read each time out after 15 seconds; a timeout is an I/O exception
                // and ends as errno -3.
                con.setConnectTimeout(15000);
                con.setReadTimeout(15000);
                con.connect();
                //POST请求输出请求体
                if (request.getMethod().equals("POST")) {
                    dos = new DataOutputStream(con.getOutputStream());
                    // A raw body takes precedence; when one is present, the parameter string is
                    // not sent for POST.
                    if (request.getBody() != null) {
                        byte[] buff = new byte[1024];
                        int br = -1;
                        while ((br = request.getBody().read(buff)) != -1) {
                            dos.write(buff, 0, br);
                        }
                        dos.flush();
                        // Closing here and setting the field to null keeps the finally block from
                        // closing it again.
                        dos.close();
                        dos = null;
                    } else {
                        writer = new OutputStreamWriter(con.getOutputStream());
                        // With no parameters this writes a single space, as getParamsString
                        // returns " ".
                        String requestParams = request.getParamsString();
                        AndroidUtils.debugPrint("HttpPost: " + requestParams);
                        writer.write(requestParams);
                        writer.flush();
                        writer.close();
                        writer = null;
                    }
                }

                int rCode = con.getResponseCode();
                if (rCode >= 400) {
                    // Replies with status 400 or higher are read from the error stream and parsed
                    // the same way, and their cookies are not stored; a null error stream makes
                    // the reader constructor throw, giving errno -3.
                    reader = new InputStreamReader(con.getErrorStream());
                } else {
                    reader = new InputStreamReader(con.getInputStream());
                    if (RouterApplication.getInstance().isCookieManaged()) {
                        // Header names are matched without case, as servers and HTTP stacks vary it.
                        List<String> cookies = new ArrayList<>();
                        for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
                            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                                cookies.addAll(header.getValue());
                            }
                        }
                        // Multiple Set-Cookie values are joined into one string stored under the
                        // request URL, for example "a=1; Path=/" and "b=2" become "a=1; Path=/;
                        // b=2".
                        String cookie = TextUtils.join("; ", cookies);
                        if (!TextUtils.isEmpty(cookie)) {
                            CookieManager2.getInstance().putCookie(request.getUrl(), cookie);
                        }
                    }
                }

                //将响应流转换成字符串
                BufferedReader in = new BufferedReader(reader);
                String line = null;
                while ((line = in.readLine()) != null) {
                    // Each line gets "\n" back, so the text always ends with a newline when
                    // anything was read.
                    s += (line + "\n");
                }

                data = parseBody(s, request.getResponseType());
                // 解析json数据，从类对象中获取errno等
                if (data == null) {
                    // Gson returns null for empty input, so an empty reply with a response type
                    // ends here as errno -4.
                    errno = -4;
                    errmsg = RouterApplication.getInstance().getString(R.string.http_error_4);
                } else {
                    // A non-empty msg takes precedence over errmsg.
                    if (data instanceof BaseNetBean) {
                        BaseNetBean baseNetBean = (BaseNetBean) data;
                        errno = baseNetBean.errno;
                        errmsg = TextUtils.isEmpty(baseNetBean.msg) ? baseNetBean.errmsg : baseNetBean.msg;
                    } else {
                        // Covers replies that were not parsed into a BaseNetBean; getAsJsonObject
                        // throws when the JSON is not an object, which ends as errno -3.
                        JsonObject json = null;
                        if (data instanceof JsonObject) {
                            json = (JsonObject) data;
                        } else if (data instanceof JsonElement) {
                            json = ((JsonElement) data).getAsJsonObject();
                        } else {
                            // Raw String data, or a bean of another type, is parsed again from the
                            // text to read the envelope fields.
                            json = new JsonParser().parse(s).getAsJsonObject();
                        }
                        // A missing errno counts as 0, so a JSON object without it is a success
                        // whenever data is non-null.
                        errno = json.has("errno") ? json.get("errno").getAsLong() : 0;
                        // msg comes first, and errmsg is used only when msg is absent or empty.
                        errmsg = json.has("msg") ? json.get("msg").getAsString() : null;
                        if (TextUtils.isEmpty(errmsg) && json.has("errmsg")) {
                            errmsg = json.get("errmsg").getAsString();
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                // -2: a JsonSyntaxException thrown while parsing, for example from the number adapters.
                errno = -2;
                errmsg = RouterApplication.getInstance().getString(R.string.http_error_2);
            } catch (Exception e) {
                e.printStackTrace();
                // Any other exception, such as connection, I/O, timeout or non-object JSON, ends
                // here.
                errno = -3;
                errmsg = RouterApplication.getInstance().getString(R.string.http_error_3);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The body stream is closed after every attempt, including failed ones.
                if (request.getBody() != null) {
                    try {
                        request.getBody().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
            long elapsedMillis = System.currentTimeMillis() - beforeRequest;
            // Data parsed before a later exception is kept, but the non-zero errno still routes
            // the result to onFailure.
            response = new HttpResponse(s, data, errno, errmsg, elapsedMillis);
            AndroidUtils.debugPrint(response.toString());
        } else {
            response = HttpResponse.error();
        }
        return response;
    }

    protected void deliverResult(Response result) {
        // Success needs both non-null data and errno 0; either check failing sends the result to
        // onFailure.
        if (result.getData() != null && result.getErrno() == 0) {
            executor.onSuccess(request, result);
        } else {
            executor.onFailure(request, result);
        }
    }

    @Override
    protected void onPreExecute() {
        //数据请求前监听
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // RequestDispatcher starts tasks with a Void[] argument, so this cast holds for them.
        return doRequest((Void[]) params);
    }

    /**
     * AsyncTask calls this on the main thread and skips it for a cancelled task, so a cancelled
     * request never reaches deliverResult.
     */
    @Override
    protected void onPostExecute(Object result) {
        //数据请求后回调
        deliverResult((Response) result);
    }

    /**
     * RequestDispatcher.cancel compares this by identity to decide whether a cancel applies.
     */
    public RequestExecutor getExecutor() {
        return executor;
    }
}
