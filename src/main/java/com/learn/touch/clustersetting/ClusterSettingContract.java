/*
 * Pairs the abstract view and the abstract presenter of the group settings page.
 * ClusterSettingFragment extends the view and builds a ClusterSettingPage as the presenter. The
 * view exposes four UI entry points. The presenter pushes a confirmed field change back into the
 * page once the server accepts an edit.
 */
package com.learn.touch.clustersetting;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class ClusterSettingContract {
    /**
     * UI actions that the presenter may trigger. ClusterSettingFragment implements these with
     * dialogs and with ACTION_VIEW intents to other pages.
     */
    abstract static class ClusterSettingView extends PresenterActivity<ClusterSettingPresenter, ClusterSettingModel> {

        /**
         * 显示一个"解散群/退出群"的弹窗
         */
        public abstract void showQuitDialog();

        /**
         * 显示二维码
         */
        public abstract void openQrCode();

        /**
         * 显示群成员信息
         */
        public abstract void openMembers();

        /**
         * 显示一个编辑框，编辑"班级"、"课程"、"组织"、"群主"、"我在群里的昵称"
         * @param field 需要编辑的字段
         */
        public abstract void showEditDialog(String field);
    }

    /**
     * The fragment calls updateField only after an edit request returns code 0, passing the key
     * and value stored on the model.
     */
    abstract static class ClusterSettingPresenter extends BaseView<ClusterSettingView> {
        /**
         * Hands the view to BaseView so the presenter can call back into the fragment's dialogs
         * and navigation.
         */
        public ClusterSettingPresenter(ClusterSettingView view) {
            super(view);
        }

        /**
         * 更新对应字段对应的值
         * @param key 需要修改的字段
         * @param value 该字段的最新的值
         */
        public abstract void updateField(String key, String value);
    }
}
