/*
 * Pairs the member screen's abstract types. The presenter class is the list UI built on BaseView,
 * and the view class extends PresenterActivity and declares page loading and member selection.
 */
package com.learn.touch.clusterexammark.member;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class MarkMemberContract {

    abstract static class MarkMemberPresenter extends BaseView<MarkMemberView> {

        public MarkMemberPresenter(MarkMemberView view) {
            super(view);
        }
    }

    static abstract class MarkMemberView extends PresenterActivity<MarkMemberPresenter, MarkMemberModel> {

        public abstract void onLoadPage(int page);

        public abstract void onMemberSelected(MarkMemberBean.MarkMember member);

    }
}
