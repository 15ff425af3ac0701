/*
 * Pairs the partner list types: PartnerListView is the activity-side class that opens a partner
 * and loads pages, and PartnerListPresenter is the view class bound to it.
 */
package com.learn.touch.login.partner.list;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class PartnerListContract {

    abstract static class PartnerListView extends PresenterActivity<PartnerListPresenter, PartnerListParams> {
        public abstract void selectPartner(LoginPartnerListBean.LoginPartner partner);

        public abstract void loadPage(int page);
    }

    abstract static class PartnerListPresenter extends BaseView<PartnerListView> {

        public PartnerListPresenter(PartnerListView view) {
            super(view);
        }
    }
}
