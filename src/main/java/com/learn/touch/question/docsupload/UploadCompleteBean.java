/*
 * Response body of the completion request; only results whose data includes a media object count
 * as success.
 */
package com.learn.touch.question.docsupload;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.TopicMedia;

import java.io.Serializable;

public class UploadCompleteBean extends BaseNetBean {

    public UploadCompleteData data;

    public static class UploadCompleteData implements KeepAttr, Serializable {

        public TopicMedia media;

    }

}
