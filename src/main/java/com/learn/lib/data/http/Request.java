/*
 * Describes an HTTP request as RequestTask consumes it: the method, headers, an optional raw body,
 * parameters and the Class its reply is parsed into. The parameter source and base URL are set
 * before the URL and parameter string are built.
 */
package com.learn.lib.data.http;

import com.learn.lib.data.ParamsProvider;
import com.learn.lib.data.bean.NameValuePair;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface Request extends com.learn.lib.data.Request {
    public void setParamSource(ParamsProvider paramSource);

    public void setBaseUrl(String baseUrl);

    public String getMethod();

    public Class getResponseType();

    public InputStream getBody();

    public List<NameValuePair> getHeaders();

    public Map<String, Object> getParams();

    public boolean isCacheable();

    public String getParamsString();

    public String getFullUrl();
}
