/*
 * Runs an identity verification page: it builds the page view and a submit presenter, then gathers
 * a real name, a cert number and three cert photos. Tapping a photo leads to onValidateSuccess
 * (camera, 10261) or onUploadSuccess (gallery, 10262). Either result is sent on to
 * CropPhotoActivity (10263), and the cropped path goes back through setPhotoPath. The submit menu
 * item checks every field, then uploads the images. An UploadFailed event with code 0 leads to
 * submitValidate, and a ValidateFailed event with code 0 ends the page with RESULT_OK. Cancelling
 * the loading dialog releases the submit presenter.
 */
package com.learn.touch.mine.validate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.tools.CropPhotoActivity;
import com.learn.touch.tools.LoadingHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class ValidateFragment extends ValidateContract.ValidatePresenter
    implements DialogInterface.OnCancelListener, Toolbar.OnMenuItemClickListener {

  /**
   * 根据 Uri 创建 Presenter
   */
  @Override
  protected BasePresenter<ValidateModel> createPresenter(Uri uri) {
    // Both overloads build the same submit presenter type, which the casts of getPresenter2() in
    // dispatchEvent and onMenuItemClick expect.
    return new ValidateModel.ValidateSubmitPresenter(uri);
  }

  /**
   * 根据 Model 创建
   */
  @Override
  protected BasePresenter<ValidateModel> createPresenter(ValidateModel model) {
    return new ValidateModel.ValidateSubmitPresenter(model);
  }

  /** 创建当前页面的 View */
  @Override
  protected ValidateContract.ValidateView createPresenter() {
    // The no-argument overload returns the page view, so subclasses can change the view by
    // overriding createView.
    return createView();
  }

  @Override
  public String getPageName() {
    return "validate";
  }

  protected ValidateContract.ValidateView createView() {
    return new ValidateView(this);
  }

  /**
   * 初始化标题栏
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The inflated menu holds action_validate_submit, which onMenuItemClick handles.
    getToolbar().inflateMenu(R.menu.menu_validate);
    getToolbar().setOnMenuItemClickListener(this);
    getTitleView().setText(R.string.validate_title);
  }

  /**
   * 处理图片上传与认证提交的结果事件
   */
  @Override
  public void dispatchEvent(BaseModel.TimedEvent event) {
    if (event instanceof ValidateModel.UploadFailed) {
      // Code 0 counts as a finished upload, so submission goes on with the stored name and cert
      // number and the loading dialog stays up. Any other code only dismisses the loading dialog.
      if (((ValidateModel.UploadFailed) event).errorCode == 0) {
        ((ValidateModel.ValidateSubmitPresenter) getPresenter2()).submitValidate(
            getPresenter().getRealName(), getPresenter().getCertNo());
      } else {
        LoadingHelper.dismiss();
      }
    } else if (event instanceof ValidateModel.ValidateFailed) {
      LoadingHelper.dismiss();
      // Only code 0 counts as success. Other codes just close the loading dialog with no message
      // here.
      if (((ValidateModel.ValidateFailed) event).errorCode == 0) {
        AndroidUtils.showToastById(R.string.validate_submit_success);
        UserInfoManager.getInstance().setValidateStatus(1);
        // The event can arrive after the activity is gone, so the result is set only while it is
        // alive.
        if (AndroidUtils.isActivityAlive(getActivity())) {
          getActivity().setResult(Activity.RESULT_OK);
          getActivity().finish();
        }
      }
    }
    // super receives every event, including the ones handled above.
    super.dispatchEvent(event);
  }

  /**
   * Menu 按钮点击事件
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.action_validate_submit) {
      // Fields are checked in order: name, cert number, front, back, in-hand photo. The first
      // empty one shows its toast and stops, so each tap gives at most one message.
      if (TextUtils.isEmpty(getPresenter().getRealName())) {
        AndroidUtils.showToastById(R.string.validate_input_name_please);
      } else if (TextUtils.isEmpty(getPresenter().getCertNo())) {
        AndroidUtils.showToastById(R.string.validate_input_cert_please);
      } else {
        String front = getPresenter().getFrontPath();
        if (TextUtils.isEmpty(front)) {
          AndroidUtils.showToastById(R.string.validate_cert_face_please);
        } else {
          String back = getPresenter().getBackPath();
          if (TextUtils.isEmpty(back)) {
            AndroidUtils.showToastById(R.string.validate_cert_back_please);
          } else {
            String inhand = getPresenter().getInhandPath();
            if (TextUtils.isEmpty(inhand)) {
              AndroidUtils.showToastById(R.string.validate_cert_hand_please);
            } else {
              ((ValidateModel.ValidateSubmitPresenter) getPresenter2())
                  .uploadCertImages(front, back, inhand);
              // This fragment is passed as the cancel listener, so cancelling the loading dialog
              // reaches onCancel and releases the upload.
              LoadingHelper.show(getActivity(), this);
            }
          }
        }
      }
    }
    // Every item click is reported as consumed, including ids other than the submit action.
    return true;
  }

  private void startCrop(Uri input, Uri output) {
    Intent intent = new Intent(getActivity(), CropPhotoActivity.class);
    intent.setData(input);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
    // Request code 10263 brings the crop result back to onActivityResult.
    startActivityForResult(intent, 10263);
  }

  /**
   * 10261：拍照，10262：相册，10263：裁剪
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 10261 && resultCode == Activity.RESULT_OK) {
      // The camera writes to the file made in onValidateSuccess, and cropping starts only if that
      // file exists. The crop output goes to a new path from createFilePath.
      if (getModel().getPhotoFile().exists()) {
        File toFile = new File(getModel().createFilePath());
        startCrop(Uri.fromFile(getModel().getPhotoFile()), Uri.fromFile(toFile));
      }
    } else if (requestCode == 10262 && resultCode == Activity.RESULT_OK) {
      if (data != null && data.getData() != null) {
        startCrop(data.getData(), Uri.fromFile(new File(getModel().createFilePath())));
      }
    } else if (requestCode == 10263) {
      if (resultCode == Activity.RESULT_OK) {
        // A cancelled crop changes nothing. A successful one passes the model's file path to
        // setPhotoPath.
        getPresenter().setPhotoPath(getModel().getFilePath());
      } else if (resultCode == Crop.RESULT_ERROR) {
        // Crop.getError reads the error carried in the result intent.
        AndroidUtils.showToast(Crop.getError(data).getMessage());
      }
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling the loading dialog releases the submit presenter, dropping the pending upload or
    // submission.
    getPresenter2().release();
  }

  @Override
  public void onValidateSuccess() {
    // The camera writes its photo to the file from createPhotoFile. The 10261 branch checks that
    // same file through getPhotoFile.
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getModel().createPhotoFile()));
    startActivityForResult(intent, 10261);
  }

  @Override
  public void onUploadSuccess() {
    // ACTION_GET_CONTENT is tried first. If no activity handles it, the media store picker is used
    // instead, and both report under 10262.
    try {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      startActivityForResult(intent, 10262);
    } catch (ActivityNotFoundException e) {
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
      startActivityForResult(intent, 10262);
    }
  }
}
