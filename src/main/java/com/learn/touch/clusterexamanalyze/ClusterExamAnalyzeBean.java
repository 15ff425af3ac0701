/*
 * Response shape for the exam analysis request: a network bean whose data carries the address of
 * the analysis page and its title.
 */
package com.learn.touch.clusterexamanalyze;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class ClusterExamAnalyzeBean extends BaseNetBean {

    public ClusterExamAnalyzeData data;
    public static class ClusterExamAnalyzeData  implements KeepAttr, Serializable{
        public String analyseUrl;
        public String title;
    }
}
