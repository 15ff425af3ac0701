/*
 * Runs the "mine" page. It pairs a MineView, built by createMineView, with a MineRequestHandler
 * that it reaches through getPresenter2() and casts before firing requests. Taps in the view call
 * back into the open*, logout and checkUpdate methods here. These either start screens with fixed
 * request codes or start a request while a loading dialog is shown. Outcomes come back two ways:
 * request events arrive through dispatchEvent, and screen results arrive through onActivityResult.
 * Both redraw from UserInfoManager's cached user and tell the optional nameListener whether to
 * show the set-name prompt. The fragment registers with UserInfoManager in onCreate and
 * unregisters in onDestroy.
 */
package com.learn.touch.mine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.app.LTApp;
import com.learn.touch.city.model.City;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.home.HomeActivity;
import com.learn.touch.mine.MineContract.MineFragmentBase;
import com.learn.touch.mine.MineContract.MineViewBase;
import com.learn.touch.mine.MineRequest.MineRequestHandler;
import com.learn.touch.mine.update.ApkUpdateManager;
import com.learn.touch.mine.validate.ValidateDetailBean;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

public class MineFragment extends MineFragmentBase implements DialogInterface.OnCancelListener,
        HomeActivity.IntentListener, UserInfoManager.UserInfoListener {

    /**
     * The single MineView for this fragment, created lazily by createMineView and dropped in
     * onDestroy.
     */
    private MineView presenter = null;
    private boolean loaded = false;
    /**
     * Optional, set through setNameListener, so every use checks for null. It is told true only
     * when the cached user has isSetName == 0.
     */
    private HomeActivity.VisibilityListener nameListener;

    /**
     * Builds the network handler around a fresh MineRequest made from the Uri.
     */
    @Override
    protected BasePresenter<MineRequest> createPresenter(Uri uri) {
        return new MineRequestHandler(uri);
    }

    /**
     * Builds the network handler around an existing MineRequest model.
     */
    @Override
    protected BasePresenter<MineRequest> createPresenter(MineRequest model) {
        return new MineRequestHandler(model);
    }

    @Override
    public String getPageName() {
        return "mine";
    }

    /**
     * A new intent delivered through the home activity only redraws from the cached user info and
     * makes no request.
     */
    @Override
    public void onIntent(Intent intent) {
        getPresenter().refreshView();
    }

    /**
     * Handles the navigation side of request events and leaves the loading dialog and status text
     * to MineView.
     */
    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof MineRequest.LogoutEvent) {
            MineRequest.LogoutEvent logoutEvent = (MineRequest.LogoutEvent) event;
            // The code is the response errno, and both success and failure produce a LogoutEvent.
            // Only 0 hides the name prompt.
            if (logoutEvent.code == 0 && nameListener != null) {
                nameListener.onVisibilityChanged(false);
            }
        } else if (event instanceof MineRequest.ValidateDetailEvent) {
            MineRequest.ValidateDetailEvent eventData = (MineRequest.ValidateDetailEvent) event;
            ValidateDetailBean.ValidateDetailData data = eventData.data;
            // A failed detail request arrives here with null data and is skipped.
            if (data != null) {
                // Example: status 2 is not 0, 3 or 4, so it falls to the last branch and shows the
                // revoke dialog with the status-2 title.
                if (data.status == 0
                        || data.status == 4) {
                    //直接跳转到验证页面
                    startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUri("validate")), 10264);
                } else if (data.status == 3) {
                    //认证失败
                    showValidateError(data);
                } else {
                    //支持撤销
                    showRevokeConfirm(data);
                }
            }
        }
        // Every event, handled or not, is passed on to the base class afterwards.
        super.dispatchEvent(event);
    }

    /**
     * The view presenter is the cached MineView, so repeated calls return the same instance.
     */
    @Override
    protected MineViewBase createPresenter() {
        return createMineView();
    }

    /**
     * Starts a user-info fetch and refreshes from the cached copy straight away. The fetched
     * result arrives later through onUserInfoUpdated. The loaded flag limits load to
     * one call per fragment instance.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        UserInfoManager.getInstance().fetchUserInfo();
        // The page layout supplies its own toolbar views (toolbar_city, toolbar_setting), so the
        // shared toolbar is hidden.
        getToolbar().setVisibility(View.GONE);
        getPresenter().refreshView();
        if (!loaded) {
            getPresenter2().load();
            loaded = true;
        }
    }

    /**
     * Each branch matches the request code of a start call in this class: 8032 login, 8261 city
     * select, 10264 validate page, 12081 settings. Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8032 && resultCode == Activity.RESULT_OK) {
            // After login, the view is redrawn only if user info is already cached. Otherwise the
            // redraw waits for onUserInfoUpdated.
            if (UserInfoManager.getInstance().getUserInfo() != null) {
                getPresenter().refreshView();
            }
            if (nameListener != null) {
                UserInfoBean.UserInfoData info = UserInfoManager.getInstance().getUserInfo();
                // With no cached user, or isSetName other than 0, the prompt is hidden.
                if (info != null && info.isSetName == 0) {
                    nameListener.onVisibilityChanged(true);
                } else {
                    nameListener.onVisibilityChanged(false);
                }
            }
        } else if (requestCode == 8261 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The city arrives as a Serializable extra. The toast and view update happen only
                // for a non-null city with a non-empty name.
                City city = (City) data.getSerializableExtra("city");
                if (city != null && !TextUtils.isEmpty(city.name)) {
                    AndroidUtils.showToast(LTApp.getInstance().getString(R.string.home_city_select, city.name));
                    getPresenter().onCityChanged(city);
                }
            }
        } else if (requestCode == 10264 && resultCode == Activity.RESULT_OK) {
            if (UserInfoManager.getInstance().getUserInfo() != null) {
                getPresenter().refreshView();
            }
        } else if (requestCode == 12081 && resultCode == Activity.RESULT_OK) {
            // After settings, the view always redraws, because refreshView copes with null user
            // info. The prompt is hidden only once isSetName is above 0 and is otherwise left as
            // it was.
            getPresenter().refreshView();
            UserInfoBean.UserInfoData info = UserInfoManager.getInstance().getUserInfo();
            if (info != null && info.isSetName > 0) {
                if (nameListener != null) {
                    nameListener.onVisibilityChanged(false);
                }
            }
        }
    }

    /**
     * Cancelling the loading dialog releases the presenter, which hands every held request to
     * cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        getPresenter2().release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy. addListener ignores duplicates, so a repeated
        // onCreate does not double the callbacks.
        UserInfoManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        // Clearing the field makes a later createMineView build a new view.
        if (presenter != null) {
            presenter.hideSoftKeyboard();
            presenter = null;
        }
        UserInfoManager.getInstance().removeListener(this);

        super.onDestroy();
    }

    //////////////////////////////功能方法////////////////////////////////////

    @Override
    public void openCitySelect() {
        // Request code 8261 is read back in onActivityResult to apply the chosen city.
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUri("cityselect")),
                8261);
    }

    @Override
    public void openLogin() {
        // Request code 8032 is read back in onActivityResult to redraw after login.
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUri("login")),
                8032);
    }

    @Override
    public void logout() {
        ((MineRequestHandler) getPresenter2()).requestLogout();
        LoadingHelper.show(getActivity(), this);
    }

    @Override
    public void openFeedback() {
        // Started without a request code, so nothing here reacts to the feedback screen closing.
        startActivity(new Intent(Intent.ACTION_VIEW, buildUri("feedback")));
    }

    @Override
    public void openValidate() {
        ((MineRequestHandler) getPresenter2()).
                requestValidateDetail();
        LoadingHelper.show(getActivity(), this);
    }

    @Override
    public void checkUpdate() {
        ApkUpdateManager.getInstance().checkForUpdate(getActivity(), false);
    }

    @Override
    public void openDebug() {
        startActivity(new Intent(Intent.ACTION_VIEW, buildUri("debug")));
    }

    @Override
    public void openTopicsType3() {
        // The topic list screen takes its type as a Uri parameter: 3 here and 4 in
        // openTopicsType4.
        Map<String, Object> params = new HashMap<>();
        params.put("type", 3);
        startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("topiclist", params)));
    }

    @Override
    public void openTopicsType4() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", 4);
        startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("topiclist", params)));
    }

    @Override
    public void openCommonHelp() {
        String help = ConfigManager.getInstance().getConfigData().commonHelp;
        // The help link opens only when it is non-empty and starts with the app's own scheme.
        // Any other configured value is ignored.
        if (!TextUtils.isEmpty(help) && help.startsWith(LTApp.initInstance().getScheme())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(help)));
        }
    }

    /**
     * 去设置
     */
    @Override
    public void openSettings() {
        // Request code 12081 is read back in onActivityResult to redraw and possibly hide the name
        // prompt.
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUri("setting")),
                12081);
    }

    /**
     * Creates the MineView once and returns the same instance afterwards. A subclass can override
     * this to supply another view.
     */
    protected MineViewBase createMineView() {
        if (presenter == null) {
            presenter = new MineView(this);
        }
        return presenter;
    }

    /**
     * Called by UserInfoManager after a fetch succeeds. It applies the same name-prompt rule as
     * the login result.
     */
    @Override
    public void onUserInfoUpdated() {
        // The view presenter is null-checked before the redraw.
        if (getPresenter() != null) {
            getPresenter().refreshView();
        }
        if (nameListener != null) {
            UserInfoBean.UserInfoData info = UserInfoManager.getInstance().getUserInfo();
            if (info != null && info.isSetName == 0) {
                nameListener.onVisibilityChanged(true);
            } else {
                nameListener.onVisibilityChanged(false);
            }
        }
    }

    @Override
    public void onUserInfoError(String message) {
        // Shows the error text that UserInfoManager passes from the failed response.
        AndroidUtils.showToast(message);
    }

    /**
     * Dialog for validation status 3. It shows the reason from the reply, and its retry button
     * reopens the validate page with code 10264 so the result triggers a redraw.
     */
    private void showValidateError(ValidateDetailBean.ValidateDetailData data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.mine_validate_error_title);
        builder.setMessage(LTApp.getInstance().getString(R.string.mine_validate_error_reason, data.reason));
        builder.setNegativeButton(R.string.mine_validate_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.mine_validate_error_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUri("validate")),
                        10264);
            }
        });
        AlertDialog dialog = builder.create();
        // Touching outside the dialog does not close it. Only its buttons, or back, can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Dialog for every validation status other than 0, 3 and 4. A title is set only for status 1
     * or 2. The message shows the real name and cert number on two lines.
     */
    private void showRevokeConfirm(ValidateDetailBean.ValidateDetailData data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (data.status == 1) {
            builder.setTitle(R.string.mine_validate_revoke_title_1);
        } else if (data.status == 2) {
            builder.setTitle(R.string.mine_validate_revoke_title_2);
        }
        String message = LTApp.getInstance().getString(R.string.mine_validate_revoke_name, data.realName)
                + "\n" + LTApp.getInstance().getString(R.string.mine_validate_revoke_cert, data.certNo);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.mine_validate_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.mine_validate_revoke, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                // The loading dialog opens before the revoke request. MineView dismisses it when
                // the RevokeEvent arrives.
                LoadingHelper.show(getActivity(), MineFragment.this);
                ((MineRequestHandler) getPresenter2()).
                        requestRevoke();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Called by the host to receive set-name prompt changes. Passing null stops all notifications.
     */
    public void setNameListener(HomeActivity.VisibilityListener listener) {
        nameListener = listener;
    }
}
