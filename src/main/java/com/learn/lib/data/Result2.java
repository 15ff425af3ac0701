package com.learn.lib.data;

/**
 * 网络结果响应。获取结果后均实现此接口。
 */
public interface Result2 {

}
