/*
 * Describes a download: its remote address, the local file path to write, and common parameters
 * that change the final remote URL.
 */
package com.learn.lib.data.file;

import com.learn.lib.data.ParamsProvider;
import com.learn.lib.data.Request;

public interface FileRequest extends Request {

    /**
     * 为此请求添加通用参数
     */
    void setParams(ParamsProvider provider);

    /**
     * 获取下载到本地文件路径
     */
    String getLocalPath();

    /**
     * 获取添加通用参数后远程请求地址
     */
    String getRemoteUrl();

}
