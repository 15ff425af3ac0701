/*
 * Response shape of the certificate photo upload. data.upload holds the front, back and inhand
 * strings, which ValidateModel keeps and sends back as JSON with the verification request.
 */
package com.learn.touch.mine.validate;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class ValidateUploadBean extends BaseNetBean {

    public ValidateUploadData data;

    public static class ValidateUploadData implements KeepAttr, Serializable {
        public ValidateUpload upload;
    }

    public static class ValidateUpload implements KeepAttr, Serializable {
        public String front;

        public String back;

        public String inhand;
    }
}
