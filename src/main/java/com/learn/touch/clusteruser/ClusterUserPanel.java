/*
 * Builds the member page view, loads the member's avatar and chooses which action areas are
 * visible from the page's manager level and the member's own level. Clicks on the manager or
 * remove button ask getPresenter() to open the matching dialog. It also handles GrantResult and
 * RevokeResult events: it dismisses the loading dialog and, on code 0, shows a toast and swaps the
 * manager button label.
 */
package com.learn.touch.clusteruser;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.learn.lib.glide.GlideImageView;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.cluster.model.ClusterMember;
import com.learn.touch.tools.LoadingHelper;

public class ClusterUserPanel extends ClusterUserContract.ClusterUserPresenter implements View.OnClickListener {

    private GlideImageView avatar;
    private View managerArea;
    private View removeArea;
    private TextView managerButton;

    public ClusterUserPanel(ClusterUserContract.ClusterUserView pageName) {
        super(pageName);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // Only grant and revoke results are handled here; RemoveResult is handled by
        // ClusterUserFragment, and any other event is ignored.
        if (event instanceof ClusterUserModel.GrantResult) {
            LoadingHelper.dismiss();
            if (((ClusterUserModel.GrantResult) event).code == 0) {
                AndroidUtils.showToastById(R.string.cluster_user_manager_grant_success);
                // The label now reads revoke, matching member.manager, which the controller sets
                // to 2 right after this dispatch.
                managerButton.setText(getStringById(R.string.cluster_user_manager_revoke));
            }
        } else if (event instanceof ClusterUserModel.RevokeResult) {
            LoadingHelper.dismiss();
            if (((ClusterUserModel.RevokeResult) event).code == 0) {
                AndroidUtils.showToastById(R.string.cluster_user_manager_revoke_success);
                managerButton.setText(getStringById(R.string.cluster_user_manager_grant));
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.cluster_user_fragment, null);
        avatar = (GlideImageView) view.findViewById(R.id.cluster_user_portrait);
        managerArea = view.findViewById(R.id.cluster_user_manager_area);
        managerButton = (TextView) view.findViewById(R.id.cluster_user_manager);
        managerButton.setOnClickListener(this);
        removeArea = view.findViewById(R.id.cluster_user_remove_area);
        view.findViewById(R.id.cluster_user_remove).setOnClickListener(this);
        return view;
    }

    @Override
    public void bindMember(ClusterMember member, int manager) {
        avatar.loadUrl(member.headImage);
        // With page level 0, or when the member is the user themself, both areas are hidden. At
        // page level 1, a member at 2 or 0 shows both areas with a revoke or grant label, and a
        // member at 1 hides both. Other member levels leave the layout's default visibility.
        if (manager == 0 || member.isSelf == 1) {
            managerArea.setVisibility(View.GONE);
            removeArea.setVisibility(View.GONE);
        } else if (manager == 1) {
            if (member.manager == 2) {
                managerButton.setText(getStringById(R.string.cluster_user_manager_revoke));
                managerArea.setVisibility(View.VISIBLE);
                removeArea.setVisibility(View.VISIBLE);
            } else if (member.manager == 0) {
                managerButton.setText(getStringById(R.string.cluster_user_manager_grant));
                managerArea.setVisibility(View.VISIBLE);
                removeArea.setVisibility(View.VISIBLE);
            } else if (member.manager == 1) {
                managerArea.setVisibility(View.GONE);
                removeArea.setVisibility(View.GONE);
            }
        } else if (manager == 2) {
            managerArea.setVisibility(View.GONE);
            if (member.manager == 0) {
                removeArea.setVisibility(View.VISIBLE);
            } else {
                removeArea.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void hideSoftKeyboard() {
        // empty
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the click is routed by view id.
        if (v.getId() == R.id.cluster_user_manager) {
            getPresenter().showManagerDialog();
        } else if (v.getId() == R.id.cluster_user_remove) {
            getPresenter().showRemoveDialog();
        }
    }
}
