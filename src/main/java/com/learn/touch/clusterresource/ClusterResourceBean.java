/*
 * Response body of the detail request issued in load; data.resource carries the fileId, fileUrl,
 * fileName and groupId read by the loader and fragment.
 */
package com.learn.touch.clusterresource;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.clusterdetail.resource.ClusterResListBean;

import java.io.Serializable;

public class ClusterResourceBean extends BaseNetBean {

    public ClusterResourceData data;

    public static class ClusterResourceData implements KeepAttr, Serializable {
        public ClusterResListBean.ClusterResFile resource;
    }

}
