package com.learn.lib.data;

/**
 * 数据请求接口。
 */
public interface Request {

    /**
     * 获取请求的Url地址
     */
    String getUrl();

}
