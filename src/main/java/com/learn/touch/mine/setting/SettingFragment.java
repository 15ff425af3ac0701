/*
 * Runs the account settings screen, turning user actions into camera, gallery, crop, third-party
 * login and password screens, and into calls on a ProfileTask.ProfilePresenter. The layout, rows
 * and dialogs belong to the SettingPresenter that the no-argument createPresenter() builds. That
 * object calls back into this fragment for anything that needs an Activity. Server work goes
 * through getPresenter2(), and each such call is paired with LoadingHelper.show(getActivity(),
 * this), so cancelling the spinner reaches onCancel. The fragment listens to UserInfoManager from
 * onCreate to onDestroy, so fetches started by onEmailVerifyRequested come back through
 * onUserInfoUpdated or onUserInfoError.
 */
package com.learn.touch.mine.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.learn.lib.third.ThirdAuthManager;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.tools.CropPhotoActivity;
import com.learn.touch.tools.LoadingHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SettingFragment extends SettingContract.BaseFragment implements DialogInterface.OnCancelListener, ThirdAuthManager.LoginCallback, UserInfoManager.UserInfoListener {

    /**
     * Both overloads build the same ProfilePresenter type, seeded either from a Uri or from an
     * existing ProfileTask.
     */
    @Override
    protected BasePresenter<ProfileTask> createPresenter(Uri data) {
        return new ProfileTask.ProfilePresenter(data);
    }

    @Override
    protected BasePresenter<ProfileTask> createPresenter(ProfileTask data) {
        return new ProfileTask.ProfilePresenter(data);
    }

    /**
     * Hands back the SettingPresenter from the no-argument createPresenter(), which owns the
     * settings layout and its dialogs.
     */
    protected BaseView createPresenterHolder() {
        return createPresenter();
    }

    @Override
    public String getPageName() {
        return "setting";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTitleView().setText(R.string.setting_title);
        // Starts the profile load only after the title is set, once the Activity exists.
        getPresenter2().load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Only crops when the capture file from openCamera() is really on disk; otherwise the
            // result is dropped without a message.
            if (getModel().getPhotoFile().exists()) {
                File destination = new File(getModel().createPhotoPath());
                startCrop(Uri.fromFile(getModel().getPhotoFile()), Uri.fromFile(destination));
            }
        } else if (requestCode == RESULT_IMAGE_GALLERY && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                File destination = new File(getModel().createPhotoPath());
                startCrop(data.getData(), Uri.fromFile(destination));
            }
        } else if (requestCode == RESULT_IMAGE_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                ((ProfileTask.ProfilePresenter) getPresenter2()).uploadAvatar(getModel().getPhotoPath());
                LoadingHelper.show(getActivity(), this);
            } else if (resultCode == Crop.RESULT_ERROR) {
                AndroidUtils.showToast(Crop.getError(data).getMessage());
            }
        } else if (requestCode == SET_PASSWORD_CODE && resultCode == Activity.RESULT_OK) {
            getPresenter().refreshPasswordStatus();
        }
    }


    /**
     * Called when the user cancels the loading dialog, because this fragment is the cancel
     * listener passed to every LoadingHelper.show; the pending profile request is released.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        getPresenter2().release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserInfoManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        UserInfoManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onUserInfoUpdated() {
        LoadingHelper.dismiss();
        getPresenter().onEmailVerifyReturned();
    }

    @Override
    public void onUserInfoError(String message) {
        LoadingHelper.dismiss();
        AndroidUtils.showToast(message);
    }

    @Override
    public boolean onBackPressed2() {
        if (getModel().profileChanged && AndroidUtils.isActivityAlive(getActivity())) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return true;
        }
        return false;
    }

    @Override
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size image into the file from createPhotoFile(), and
        // onActivityResult later checks that file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getModel().createPhotoFile()));
        startActivityForResult(intent, RESULT_IMAGE_CAPTURE);
    }

    @Override
    public void openGallery() {
        // Tries the generic content picker first and falls back to the media-store pick action
        // when no app handles ACTION_GET_CONTENT.
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, RESULT_IMAGE_GALLERY);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, RESULT_IMAGE_GALLERY);
        }
    }

    @Override
    public void onUsernameChanged(String username) {
        ((ProfileTask.ProfilePresenter) getPresenter2()).updateUsername(username);
        LoadingHelper.show(getActivity(), this);
    }

    @Override
    public void onEmailChanged(String email) {
        ((ProfileTask.ProfilePresenter) getPresenter2()).validateEmail(email);
        LoadingHelper.show(getActivity(), this);
    }

    @Override
    public void bindWeChat() {
        ThirdAuthManager.getInstance().loginWithWeChat(getActivity(), this);
    }

    @Override
    public void bindQq() {
        ThirdAuthManager.getInstance().loginWithQQ(getActivity(), this);
    }

    @Override
    public void onEmailVerifyRequested() {
        LoadingHelper.show(getActivity(), this);
        UserInfoManager.getInstance().fetchUserInfo();
    }

    @Override
    public void onWxCode(String wxCode) {
        // Empty codes from the login SDK are ignored, so no request is sent and no spinner
        // appears.
        if (!TextUtils.isEmpty(wxCode)) {
            ((ProfileTask.ProfilePresenter) getPresenter2()).bindWx(wxCode);
            LoadingHelper.show(getActivity(), this);
        }
    }

    @Override
    public void onQqLogin(String openId, String accessToken) {
        if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)) {
            ((ProfileTask.ProfilePresenter) getPresenter2()).bindQq(openId, accessToken);
            LoadingHelper.show(getActivity(), this);
        }
    }

    @Override
    public void onSelectionChanged(int pendingType) {
        ((ProfileTask.ProfilePresenter) getPresenter2()).unbind(pendingType);
        LoadingHelper.show(getActivity(), this);
    }

    @Override
    public void openPasswordSetDialog() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", 0);
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("passwordFirst", params)), SET_PASSWORD_CODE);
    }

    @Override
    public void setPasswordByOption1() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", 1);
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("passwordFirst", params)), SET_PASSWORD_CODE);
    }

    @Override
    public void setPasswordByOption2() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", 2);
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("passwordFirst", params)), SET_PASSWORD_CODE);
    }

    protected SettingContract.BaseSettingView createPresenter() {
        return new SettingPresenter(this);
    }

    /**
     * The source image travels as the intent data and the destination as EXTRA_OUTPUT, where
     * CropPhotoActivity writes the cropped result.
     */
    private void startCrop(Uri source, Uri destination) {
        Intent intent = new Intent(getActivity(), CropPhotoActivity.class);
        intent.setData(source);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
        startActivityForResult(intent, RESULT_IMAGE_CROP);
    }

    /**
     * Request codes must stay distinct, because onActivityResult tells the flows apart only by
     * these values.
     */
    private static final int RESULT_IMAGE_CAPTURE = 12082;
    private static final int RESULT_IMAGE_GALLERY = 12083;
    private static final int RESULT_IMAGE_CROP = 12084;
    private static final int SET_PASSWORD_CODE = 3041;
}
