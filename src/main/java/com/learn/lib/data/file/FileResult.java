package com.learn.lib.data.file;

import com.learn.lib.data.Result2;

/**
 * 网络结果响应。获取结果后均实现此接口。
 */
public interface FileResult extends Result2 {

    /**
     * 可从此接口获取方法返回的错误码信息。若errorCode=0，则表示成功。
     */
    long getErrorCode();

    /**
     * 可从此接口获取方法返回的错误信息。
     */
    String getErrorMessage();

}
