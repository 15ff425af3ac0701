package com.learn.lib.data;

/**
 * 网络任务监听接口
 */
public interface TaskListener<T extends Request, R extends Result2> {

    /**
     * 当请求成功时回调
     */
    void onSuccess(T request, R result);

    /**
     * 当请求失败时回调
     */
    void onFailure(T request, R result);

}
