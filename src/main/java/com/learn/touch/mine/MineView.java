/*
 * Builds and updates the widgets of the "mine" page and routes taps back to the fragment.
 * createView inflates the layout once and caches every widget. refreshView switches between the
 * logged-out and logged-in layouts based on UserInfoManager's cached user. dispatchEvent reacts to
 * request events by dismissing the loading dialog and updating the validation status text. onClick
 * maps each widget id to a fragment method.
 */
package com.learn.touch.mine;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.lib.glide.GlideImageView;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.city.CitySelectionStore;
import com.learn.touch.city.model.City;
import com.learn.touch.mine.MineContract.MineFragmentBase;
import com.learn.touch.mine.MineContract.MineViewBase;
import com.learn.touch.mine.validate.ValidateDetailBean;
import com.learn.touch.tools.LoadingHelper;

public class MineView extends MineViewBase implements View.OnClickListener {

    /**
     * Cached root view, so createView inflates and attaches listeners only once.
     */
    private View rootView;
    private TextView cityText;
    private GlideImageView portrait;
    private TextView loginButton;
    private TextView usernameText;
    private ImageView settingIcon;
    private View logoutArea;
    private TextView validateStatusText;
    private View validateArea;
    private View suggestionArea;
    private View questionArea;
    private View collectionArea;
    private View settingArea;
    /**
     * The dot on the toolbar setting icon, shown only while isSetName is 0.
     */
    private ImageView settingRedDot;
    /**
     * The dot on the setting row, hidden in both states of refreshView.
     */
    private ImageView settingRed;

    public MineView(MineFragmentBase fragment) {
        super(fragment);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        if (rootView != null) {
            return rootView;
        }
        // Inflated without a parent, so the fragment's container decides where it is attached.
        rootView = inflater.inflate(R.layout.mine_fragment, null);
        cityText = (TextView) rootView.findViewById(R.id.toolbar_city);
        // The starting city comes from CitySelectionStore. Later picks arrive through
        // onCityChanged.
        cityText.setText(CitySelectionStore.getInstance().getCityName());
        cityText.setOnClickListener(this);
        settingIcon = (ImageView) rootView.findViewById(R.id.toolbar_setting);
        settingIcon.setOnClickListener(this);
        settingRedDot = (ImageView) rootView.findViewById(R.id.toolbar_setting_red);
        portrait = (GlideImageView) rootView.findViewById(R.id.mine_portrait);
        loginButton = (TextView) rootView.findViewById(R.id.mine_login);
        loginButton.setOnClickListener(this);
        usernameText = (TextView) rootView.findViewById(R.id.mine_username);
        logoutArea = rootView.findViewById(R.id.mine_logout_area);
        logoutArea.setOnClickListener(this);
        suggestionArea = rootView.findViewById(R.id.mine_suggestion_area);
        validateArea = rootView.findViewById(R.id.mine_validate_area);
        validateStatusText = (TextView) rootView.findViewById(R.id.mine_validate_status);
        questionArea = rootView.findViewById(R.id.mine_question_area);
        collectionArea = rootView.findViewById(R.id.mine_collection_area);
        settingArea = rootView.findViewById(R.id.mine_setting_area);
        settingRed = (ImageView) rootView.findViewById(R.id.mine_setting_red);

        // Taps go to these row views, while refreshView shows or hides the separate *_area
        // containers.
        rootView.findViewById(R.id.mine_question).setOnClickListener(this);
        rootView.findViewById(R.id.mine_collection).setOnClickListener(this);
        rootView.findViewById(R.id.mine_setting).setOnClickListener(this);
        rootView.findViewById(R.id.mine_validate).setOnClickListener(this);
        rootView.findViewById(R.id.mine_suggestion).setOnClickListener(this);
        rootView.findViewById(R.id.mine_update).setOnClickListener(this);
        rootView.findViewById(R.id.mine_help).setOnClickListener(this);
        rootView.findViewById(R.id.mine_debug).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof MineRequest.LogoutEvent) {
            LoadingHelper.dismiss();
            MineRequest.LogoutEvent logoutEvent = (MineRequest.LogoutEvent) event;
            // A non-zero code changes nothing here. The handler has already shown the server
            // message.
            if (logoutEvent.code == 0) {
                AndroidUtils.showToastById(R.string.mine_logout_success);
                refreshView();
            }
        } else if (event instanceof MineRequest.ValidateDetailEvent) {
            LoadingHelper.dismiss();
            MineRequest.ValidateDetailEvent eventData = (MineRequest.ValidateDetailEvent) event;
            ValidateDetailBean.ValidateDetailData data = eventData.data;
                if (data != null) {
                    UserInfoBean.UserInfoData userInfo = UserInfoManager.getInstance().getUserInfo();
                    // Example: cached isValidate 1 and reply status 2 store 2, show the toast and
                    // set the status-2 text. An equal status, or no cached user, changes nothing.
                    if (userInfo != null && userInfo.isValidate != data.status) {
                        UserInfoManager.getInstance().setValidateStatus(data.status);
                        AndroidUtils.showToastById(R.string.mine_validate_status_update);
                        showValidateStatus(data.status);
                    }
                }
        } else if (event instanceof MineRequest.RevokeEvent) {
            LoadingHelper.dismiss();
            MineRequest.RevokeEvent revokeEvent = (MineRequest.RevokeEvent) event;
            // After a successful revoke, status 4 is stored locally with no refetch. A later tap
            // on validation with status 4 opens the validate page directly.
            if (revokeEvent.code == 0) {
                //更新状态
                UserInfoManager.getInstance().setValidateStatus(4);
                AndroidUtils.showToastById(R.string.mine_validate_revoke_success);
                showValidateStatus(4);
            }
        }
    }

    @Override
    public void onCityChanged(City city) {
        // Both are checked, because a city can arrive before createView has run or be null.
        if (cityText != null && city != null) {
            cityText.setText(city.name);
        }
    }

    @Override
    public void hideSoftKeyboard() {
        //do nothing.
    }

    /**
     * Dereferences widgets without null checks, so createView must have run first. Callers include
     * the fragment's lifecycle, its activity results and the logout event.
     */
    @Override
    public void refreshView() {
        UserInfoBean.UserInfoData data = UserInfoManager.getInstance().getUserInfo();
        // Null user info is the logged-out state. The username text is cleared.
        if (data == null) {
            portrait.loadResource(R.drawable.ic_mine_logo);
            usernameText.setText(null);
            loginButton.setVisibility(View.VISIBLE);
            logoutArea.setVisibility(View.GONE);
            settingIcon.setVisibility(View.GONE);
            settingRedDot.setVisibility(View.GONE);
            suggestionArea.setVisibility(View.GONE);
            validateArea.setVisibility(View.GONE);
            questionArea.setVisibility(View.GONE);
            collectionArea.setVisibility(View.GONE);
            settingArea.setVisibility(View.GONE);
            settingRed.setVisibility(View.GONE);
        } else {
            // The logged-in layout shows every row and the user's avatar, name and validation
            // status.
            portrait.loadUrl(data.headImage);
            loginButton.setVisibility(View.GONE);
            logoutArea.setVisibility(View.VISIBLE);
            usernameText.setText(data.username);
            settingIcon.setVisibility(View.VISIBLE);
            // Because setUsername sets isSetName to 1, the dot disappears on the next redraw after
            // a name is chosen.
            settingRedDot.setVisibility(data.isSetName == 0 ? View.VISIBLE : View.GONE);
            suggestionArea.setVisibility(View.VISIBLE);
            validateArea.setVisibility(View.VISIBLE);
            questionArea.setVisibility(View.VISIBLE);
            collectionArea.setVisibility(View.VISIBLE);
            settingArea.setVisibility(View.VISIBLE);
            settingRed.setVisibility(View.GONE);
            showValidateStatus(data.isValidate);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_city) {
            getPresenter().openCitySelect();
        } else if (v.getId() == R.id.mine_login) {
            getPresenter().openLogin();
        } else if (v.getId() == R.id.mine_logout_area) {
            showLogoutDialog();
        } else if (v.getId() == R.id.toolbar_setting || v.getId() == R.id.mine_setting) {
            getPresenter().openSettings();
        } else if (v.getId() == R.id.mine_suggestion) {
            getPresenter().openFeedback();
        } else if (v.getId() == R.id.mine_validate) {
            getPresenter().openValidate();
        } else if (v.getId() == R.id.mine_update) {
            getPresenter().checkUpdate();
        } else if (v.getId() == R.id.mine_debug) {
            getPresenter().openDebug();
        } else if (v.getId() == R.id.mine_question) {
            getPresenter().openTopicsType3();
        } else if (v.getId() == R.id.mine_collection) {
            getPresenter().openTopicsType4();
        } else if (v.getId() == R.id.mine_help) {
            getPresenter().openCommonHelp();
        }
    }

    /**
     * Values outside 0 to 4 leave the previous text in place.
     */
    private void showValidateStatus(int status) {
        if (status == 0) {
            validateStatusText.setText(R.string.mine_validate_status_0);
        } else if (status == 1) {
            validateStatusText.setText(R.string.mine_validate_status_1);
        } else if (status == 2) {
            validateStatusText.setText(R.string.mine_validate_status_2);
        } else if (status == 3) {
            validateStatusText.setText(R.string.mine_validate_status_3);
        } else if (status == 4) {
            validateStatusText.setText(R.string.mine_validate_status_4);
        }
    }

    /**
     * The confirm button calls logout on the fragment. Touching outside does not close the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getPresenter().getActivity());
        builder.setMessage(R.string.mine_logout_message);
        builder.setNegativeButton(R.string.mine_logout_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.mine_logout_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                ((MineFragmentBase) getPresenter()).logout();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
