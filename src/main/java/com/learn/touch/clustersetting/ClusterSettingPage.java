/*
 * Builds and fills the settings screen of a class group. createView inflates the layout, hooks
 * each row to this object's onClick and keeps the value TextViews and arrow ImageViews in fields.
 * dispatchEvent takes a detail-result event and shows the group's organization, class, course,
 * owner and alias, switching between an editable look for managers and a read-only look for
 * everyone else. Clicks go to the presenter with a field key, and updateField later writes one
 * edited value back using the same keys. createView must run before the other methods, because
 * they use the views it stores.
 */
package com.learn.touch.clustersetting;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;

/**
 * 班群-设置-页面
 */

public class ClusterSettingPage extends ClusterSettingContract.ClusterSettingPresenter implements View.OnClickListener {
    /**
     * Hands the view contract to the base presenter class; no views exist until createView runs.
     */
    public ClusterSettingPage(ClusterSettingContract.ClusterSettingView activity) {
        super(activity);
    }

    // 组织
    private TextView organizationText;
    // 班级
    private TextView classText;
    // 课程/学科
    private TextView courseText;
    // 主讲老师
    private TextView ownerText;
    // 我的别名
    private TextView aliasText;

    // 组织箭头
    private ImageView organizationArrow;
    // 班级箭头
    private ImageView classArrow;
    // 课程/学科箭头
    private ImageView courseArrow;
    // 主讲老师箭头
    private ImageView ownerArrow;

    // 解散群、退出群
    private TextView deleteText;

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with a null parent, so the root is not attached to any container here and its
        // layout params are not resolved against one; the caller attaches the returned view.
        View view = inflater.inflate(R.layout.cluster_setting_fragment, null);

        // 群二维码
        view.findViewById(R.id.cluster_setting_qrcode).setOnClickListener(this);

        // 群成员
        view.findViewById(R.id.cluster_setting_member).setOnClickListener(this);

        // 解散群、退出群
        deleteText = (TextView) view.findViewById(R.id.cluster_setting_delete);
        // The delete row is kept as a field because dispatchEvent later sets its label to either
        // cluster_setting_delete or cluster_setting_exit, depending on the manager flag.
        deleteText.setOnClickListener(this);

        // 组织
        view.findViewById(R.id.cluster_setting_organization).setOnClickListener(this);
        // Each row uses three ids: the outer row takes the click, the inner _click TextView shows
        // the value, and the arrow marks the row as editable.
        organizationText = (TextView) view.findViewById(R.id.cluster_setting_organization_click);
        organizationArrow = (ImageView) view.findViewById(R.id.cluster_setting_organization_arrow);

        // 班级
        view.findViewById(R.id.cluster_setting_class).setOnClickListener(this);
        classText = (TextView) view.findViewById(R.id.cluster_setting_class_click);
        classArrow = (ImageView) view.findViewById(R.id.cluster_setting_class_arrow);

        // 课程/学科
        view.findViewById(R.id.cluster_setting_course).setOnClickListener(this);
        courseText = (TextView) view.findViewById(R.id.cluster_setting_course_click);
        courseArrow = (ImageView) view.findViewById(R.id.cluster_setting_course_arrow);

        // 主讲老师
        view.findViewById(R.id.cluster_setting_owner).setOnClickListener(this);
        ownerText = (TextView) view.findViewById(R.id.cluster_setting_owner_click);
        ownerArrow = (ImageView) view.findViewById(R.id.cluster_setting_owner_arrow);

        // 我的别名
        view.findViewById(R.id.cluster_setting_alias).setOnClickListener(this);
        aliasText = (TextView) view.findViewById(R.id.cluster_setting_alias_click);

        return view;
    }


    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // Any other event type is ignored.
        if (event instanceof ClusterSettingModel.DetailResult) {
            ClusterSettingBean.ClusterSettingData data = ((ClusterSettingModel.DetailResult)event).data;
            // A null payload, like a groupId of 0 below, leaves the screen as it was, so values
            // from an earlier render stay visible.
            if (data == null) {
                return;
            }

            if (data.groupId == 0) {
                return;
            }

            // 管理员可编辑，显示箭头
            if (data.manager == 1) {
                // Only a manager value of exactly 1 gets the editable look; 0 or any other code
                // falls to the read-only branch. Both branches set every arrow and text, so a
                // later render fully replaces the earlier state.
                deleteText.setText(getStringById(R.string.cluster_setting_delete));
                organizationArrow.setVisibility(View.VISIBLE);
                // Null or empty strings show the cluster_setting_click prompt instead of a blank.
                // For example, organization "" shows the prompt, while "X" shows X.
                if (TextUtils.isEmpty(data.organization)) {
                    organizationText.setText(R.string.cluster_setting_click);
                } else {
                    organizationText.setText(data.organization);
                }

                classArrow.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(data.classname)) {
                    classText.setText(R.string.cluster_setting_click);
                } else {
                    classText.setText(data.classname);
                }

                courseArrow.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(data.subject)) {
                    courseText.setText(R.string.cluster_setting_click);
                } else {
                    courseText.setText(data.subject);
                }

                ownerArrow.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(data.owner)) {
                    ownerText.setText(R.string.cluster_setting_click);
                } else {
                    ownerText.setText(data.owner);
                }
            } else {
                // In the read-only branch the arrows are GONE, so they take no space, and empty
                // values show cluster_setting_unset instead of a prompt.
                deleteText.setText(getStringById(R.string.cluster_setting_exit));
                organizationArrow.setVisibility(View.GONE);
                if (TextUtils.isEmpty(data.organization)) {
                    organizationText.setText(R.string.cluster_setting_unset);
                } else {
                    organizationText.setText(data.organization);
                }

                classArrow.setVisibility(View.GONE);
                if (TextUtils.isEmpty(data.classname)) {
                    classText.setText(R.string.cluster_setting_unset);
                } else {
                    classText.setText(data.classname);
                }

                courseArrow.setVisibility(View.GONE);
                if (TextUtils.isEmpty(data.subject)) {
                    courseText.setText(R.string.cluster_setting_unset);
                } else {
                    courseText.setText(data.subject);
                }

                ownerArrow.setVisibility(View.GONE);
                if (TextUtils.isEmpty(data.owner)) {
                    ownerText.setText(R.string.cluster_setting_unset);
                } else {
                    ownerText.setText(data.owner);
                }
            }

            // The alias sits outside the manager check, so every member sees the click prompt when
            // it is empty; this row has no arrow field.
            if (TextUtils.isEmpty(data.nickName)) {
                aliasText.setText(R.string.cluster_setting_click);
            } else {
                aliasText.setText(data.nickName);
            }
        }
    }

    @Override
    public void updateField(String field, String value) {
        // An empty value is dropped, so clearing a field this way leaves the old text on screen
        // rather than showing the placeholder.
        if (TextUtils.isEmpty(field) || TextUtils.isEmpty(value)) {
            return;
        }

        // Keys match the strings onClick passes to showEditDialog; an unknown key changes nothing.
        if (field.equals("organization")) {
            organizationText.setText(value);
        } else if (field.equals("class")) {
            classText.setText(value);
        } else if (field.equals("course")) {
            courseText.setText(value);
        } else if (field.equals("owner")) {
            ownerText.setText(value);
        } else if (field.equals("alias")) {
            aliasText.setText(value);
        }
    }

    @Override
    public void onClick(View view) {
        // Maps row ids to presenter actions. The qrcode and member rows call their open methods,
        // the delete row calls showQuitDialog, and the five edit rows pass their field key.
        if (view.getId() == R.id.cluster_setting_qrcode) {
            getPresenter().openQrCode();
        } else if (view.getId() == R.id.cluster_setting_member) {
            getPresenter().openMembers();
        } else if (view.getId() == R.id.cluster_setting_delete) {
            getPresenter().showQuitDialog();
        } else if (view.getId() == R.id.cluster_setting_organization) {
            // This class does not block the click for non-managers; it only hides the arrow, so
            // whatever showEditDialog does decides whether editing is allowed.
            getPresenter().showEditDialog("organization");
        } else if (view.getId() == R.id.cluster_setting_class) {
            getPresenter().showEditDialog("class");
        } else if (view.getId() == R.id.cluster_setting_course) {
            getPresenter().showEditDialog("course");
        } else if (view.getId() == R.id.cluster_setting_owner) {
            getPresenter().showEditDialog("owner");
        } else if (view.getId() == R.id.cluster_setting_alias) {
            getPresenter().showEditDialog("alias");
        }
    }
}
