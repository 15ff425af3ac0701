/*
 * Response body of a submit: onSuccess reads its errno and the Topic inside the optional data
 * wrapper.
 */
package com.learn.touch.question;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.Topic;

import java.io.Serializable;

public class QuestionSubmitBean extends BaseNetBean {

    public QuestionSubmitData data;

    public static class QuestionSubmitData implements KeepAttr, Serializable {

        public Topic topic;

    }

}
