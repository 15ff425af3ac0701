/*
 * Response body of the partner company list: one page of LoginPartner entries plus paging data,
 * from which PartnerListPresenterImpl reads curPage and totalPage.
 */
package com.learn.touch.login.partner.list;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class LoginPartnerListBean extends BaseNetBean {

    public LoginPartnerListData data;

    public static class LoginPartnerListData implements KeepAttr, Serializable {

        public LoginPartner[] list;

        public TopicPage page;
    }

    public static class LoginPartner implements KeepAttr, Serializable {
        public String hashId;

        public String name;

        public String hint;

        public String emailSuffix;

        public String logo;

        /**
         * PartnerListFragment ignores a tap on a partner whose type is 0.
         */
        public int type;
    }
}
