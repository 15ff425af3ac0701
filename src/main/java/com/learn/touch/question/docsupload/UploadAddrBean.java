/*
 * Response body of the address request: a token that the completion request sends back as hashId,
 * and a URL that the page displays.
 */
package com.learn.touch.question.docsupload;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class UploadAddrBean extends BaseNetBean {

    public UploadAddrData data;

    public static class UploadAddrData implements KeepAttr, Serializable {

        public String uploadtoken;
        public String uploadurl;

    }

}
