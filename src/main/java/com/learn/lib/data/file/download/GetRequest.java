/*
 * Builds a GET file request whose remote URL is the base URL plus a query made from the request's
 * own parameters and, when enabled, a provider's common parameters. The factory copies the given
 * map, so later changes by the caller do not reach the request. Each getRemoteUrl call rebuilds
 * the query, passes the pairs to SignUtil.sign, and appends the result with the matching
 * separator.
 */
package com.learn.lib.data.file.download;

import android.text.TextUtils;

import com.learn.lib.data.ParamsProvider;
import com.learn.lib.data.value.AbstractRequest;
import com.learn.lib.data.bean.NameValuePair;
import com.learn.lib.data.file.FileRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.SignUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetRequest extends AbstractRequest implements FileRequest {

    private Map<String, Object> params = new HashMap<>();
    private String localPath;
    private ParamsProvider paramsProvider;
    private boolean useProvider = false;

    private GetRequest(String url) {
        super(url);
    }

    public static FileRequest create(String url, String localPath) {
        return create(url, null, localPath);
    }

    public static FileRequest create(String url, Map<String, Object> params, String localPath) {
        GetRequest request = new GetRequest(url);
        request.localPath = localPath;
        if (params != null) {
            request.params.putAll(params);
        }
        return request;
    }

    /**
     * 将请求参数组装成query字符串，无参数时返回null。
     */
    private String buildQuery() {
        String queries = null;
        List<NameValuePair> gParams = new ArrayList<>();
        // 请求传递参数
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, Object> pair : params.entrySet()) {
                // Values go through String.valueOf, so a null value is sent as the text null;
                // HashMap iteration leaves the pair order unspecified.
                gParams.add(new NameValuePair(pair.getKey(), String.valueOf(pair.getValue())));
            }
        }
        // 公共请求参数
        if (paramsProvider != null && useProvider) {
            gParams.addAll(paramsProvider.getParams());
        }
        if (gParams.size() > 0) {
            SignUtil.sign(gParams);
            // 拼接请求字符串
            StringBuilder qs = new StringBuilder();
            for (NameValuePair pair : gParams) {
                qs.append(pair.name).append("=");
                try {
                    // Only values are encoded, so a value x y becomes x+y, while names are
                    // appended as they are.
                    qs.append(URLEncoder.encode(pair.value, "UTF-8"));
                } catch (Exception e) {
                    qs.append(pair.value);
                }
                qs.append("&");
            }
            // This drops the trailing & left by the last pair; the list is non-empty here, so the
            // builder is too.
            qs.deleteCharAt(qs.length() - 1);
            queries = qs.toString();
        }
        return queries;
    }

    @Override
    public void setParams(ParamsProvider provider) {
        paramsProvider = provider;
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    @Override
    public String getRemoteUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(getUrl());
        // 拼接参数；返回空则不添加任何参数
        String splicing = buildQuery();
        if (!TextUtils.isEmpty(splicing)) {
            // For example, with query a=1: /f?v=2& gives /f?v=2&a=1, /f?v=2 also gives /f?v=2&a=1,
            // and /f gives /f?a=1.
            if (getUrl().endsWith("?") || getUrl().endsWith("&")) {
                builder.append(splicing);
            } else if (getUrl().contains("?")) {
                builder.append("&");
                builder.append(splicing);
            } else {
                builder.append("?");
                builder.append(splicing);
            }
        }
        String url = builder.toString();
        AndroidUtils.debugPrint("FileGet: " + url);
        return url;
    }

}
