/*
 * Response body of the request made by loadBook; data.toast is the message the fragment shows when
 * the errno is 0.
 */
package com.learn.touch.clusterresource;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class ClusterResourceBookBean extends BaseNetBean {

    public ClusterResourceBookData data;

    public static class ClusterResourceBookData implements KeepAttr, Serializable {
        public String toast;
    }

}
