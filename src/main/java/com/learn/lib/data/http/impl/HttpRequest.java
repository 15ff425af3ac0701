/*
 * Builds HTTP GET or POST requests through two factories and turns them into a URL and an encoded
 * parameter string. A relative URL is prefixed with the base URL set by the dispatcher. Parameters
 * combine the request's own map with the entries of the shared ParamsProvider, go through
 * SignUtil.sign, and are then URL-encoded. For GET they are appended to the URL; for POST the URL
 * is left as is and RequestTask sends either the body stream or the same parameter string.
 * setParamSource and setBaseUrl must be called before getUrl, getFullUrl or getParamsString for
 * them to take effect.
 */
package com.learn.lib.data.http.impl;

import android.text.TextUtils;

import com.learn.lib.data.ParamsProvider;
import com.learn.lib.data.value.AbstractRequest;
import com.learn.lib.data.bean.NameValuePair;
import com.learn.lib.data.http.Request;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.SignUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest extends AbstractRequest implements Request {
    private String baseUrl;
    private String method;
    private Class responseType;
    private InputStream body;
    private List<NameValuePair> headers;
    /**
     * Never null; newPost leaves it empty, so a POST without a body sends only the provider's
     * parameters.
     */
    private Map<String, Object> params = new HashMap<String, Object>();
    private boolean cacheable = false;
    private ParamsProvider paramSource;

    /**
     * Private, so every instance comes from newPost or newGet, which always set method; getFullUrl
     * relies on method being non-null.
     */
    private HttpRequest(String url) {
        super(url);
    }

    /**
     * Headers and body are kept as given and may be null; RequestTask reads the body stream to its
     * end and closes it after the call.
     */
    public static Request newPost(String url, List<NameValuePair> headers, InputStream body, Class responseType) {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.method = "POST";
        httpRequest.headers = headers;
        httpRequest.body = body;
        httpRequest.responseType = responseType;
        return httpRequest;
    }

    /**
     * The caller's map is copied into the request's own map, and a null map counts as no
     * parameters; headers stay null for GET.
     */
    public static Request newGet(String url, Map<String, Object> params, Class responseType) {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.method = "GET";
        httpRequest.responseType = responseType;
        if (params != null) {
            httpRequest.params.putAll(params);
        }
        return httpRequest;
    }

    @Override
    public String getUrl() {
        // The base URL is applied here, so everything that builds or checks the URL, including
        // RequestTask's http test and cookie lookup, sees the prefixed form.
        String url = super.getUrl();
        if (!TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = baseUrl + url;
        }
        return url;
    }

    @Override
    public void setParamSource(ParamsProvider paramSource) {
        this.paramSource = paramSource;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public Class getResponseType() {
        return responseType;
    }

    @Override
    public InputStream getBody() {
        return body;
    }

    @Override
    public List<NameValuePair> getHeaders() {
        return headers;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public boolean isCacheable() {
        return cacheable;
    }

    @Override
    public String getParamsString() {
        // This local list shadows the params field; the field itself is never modified here.
        List<NameValuePair> params = new ArrayList<>();
        if (this.params != null && this.params.size() > 0) {
            for (Map.Entry<String, Object> entry : this.params.entrySet()) {
                // String.valueOf turns a null map value into the text "null".
                params.add(new NameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
        }
        if (paramSource != null) {
            // Provider pairs come after the request's own pairs, and a name present in both is
            // sent twice.
            params.addAll(paramSource.getParams());
        }
        StringBuilder builder = new StringBuilder();
        if (params.size() > 0) {
            // Signing sees the combined list before encoding, so any pair it adds is encoded like
            // the others.
            SignUtil.sign(params);
            for (NameValuePair pair : params) {
                builder.append(pair.name).append("=");
                try {
                    // Only values are URL-encoded; names are appended as they are.
                    builder.append(URLEncoder.encode(pair.value, "UTF-8"));
                } catch (Exception e) {
                    // On any exception, such as a null value coming from the provider, the raw
                    // value is appended instead.
                    builder.append(pair.value);
                }
                builder.append("&");
            }
            // Drops the trailing separator: "a=1&b=2&" becomes "a=1&b=2".
            builder.deleteCharAt(builder.length() - 1);
        } else {
            // With no parameters the result is a single space, not an empty string; for GET url
            // "u" this yields "u? ".
            builder.append(" ");
        }
        String paramsString = builder.toString();
        return paramsString;
    }

    @Override
    public String getFullUrl() {
        String url = null;
        // POST keeps the parameters out of the URL; RequestTask writes them to the body instead.
        if (method.equals("POST")) {
            AndroidUtils.debugPrint("HttpPost: " + getUrl());
            url = getUrl();
        } else {
            StringBuilder paramsString = new StringBuilder();
            paramsString.append(getUrl());
            // Picks the joiner: a URL ending in "?" or "&" is used directly, one that already has
            // "?" gets "&", and any other gets "?". For example, "a?x=1" plus "y=2" gives
            // "a?x=1&y=2".
            if (getUrl().endsWith("?") || getUrl().endsWith("&")) {
                paramsString.append(getParamsString());
            } else if (getUrl().contains("?")) {
                paramsString.append("&");
                paramsString.append(getParamsString());
            } else {
                paramsString.append("?");
                paramsString.append(getParamsString());
            }
            url = paramsString.toString();
            AndroidUtils.debugPrint("HttpGet: " + url);
        }
        return url;
    }
}
