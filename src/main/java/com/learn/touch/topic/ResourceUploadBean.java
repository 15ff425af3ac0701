/*
 * Server reply to a resource upload; its data wraps the TopicResource that ResourceUploader passes
 * to its callback.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

/**
 * 资源上传返回实体类
 */
public class ResourceUploadBean extends BaseNetBean {
    public UploadResourceData data;

    /**
     * 资源上传数据实体类
     */
    public static class UploadResourceData implements KeepAttr, Serializable{
        /**
         * 上传的资源
         */
        public TopicResource resource;
    }
}
