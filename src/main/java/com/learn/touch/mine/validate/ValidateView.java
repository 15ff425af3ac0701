/*
 * Provides the verification page UI: a name field, a cert number field and three cert image slots
 * (face, back, in-hand), each opening its own dialog when tapped. The name and cert dialogs store
 * trimmed, non-empty input in fields that the getters return. The photo dialog records which slot
 * was tapped and calls the presenter's onValidateSuccess (camera) or onUploadSuccess (gallery).
 * When setPhotoPath is later called with the cropped image, the recorded slot decides which image
 * view and path field it fills.
 */
package com.learn.touch.mine.validate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.learn.lib.glide.GlideImageView;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;

public class ValidateView extends ValidateContract.ValidateView implements View.OnClickListener {

  // 图片选择类型
  private int pendingSlot = 0;

  /**
   * These stay null until a dialog is confirmed with non-empty text. getRealName and getCertNo
   * return them, and the submit check treats null as missing.
   */
  private String name = null;
  private String cert = null;

  /**
   * Local image paths, null until setPhotoPath fills the matching slot. The path getters return
   * them as they are.
   */
  private String faceUrl = null;
  private String backUrl = null;
  private String handUrl = null;

  private TextView nameView;
  private TextView certView;

  private GlideImageView faceImage;
  private GlideImageView backImage;
  private GlideImageView handImage;

  public ValidateView(ValidateContract.ValidatePresenter presenter) {
    super(presenter);
  }

  @Override
  public View createView(LayoutInflater Inflater) {
    // The view is inflated without a parent; the caller of createView attaches it.
    View view = Inflater.inflate(R.layout.validate_fragment, null);

    nameView = (TextView) view.findViewById(R.id.validate_name);
    // Name and cert use separate click rows and TextViews that only show the value. The image
    // views are the click targets themselves.
    view.findViewById(R.id.validate_name_click).setOnClickListener(this);

    certView = (TextView) view.findViewById(R.id.validate_cert);
    view.findViewById(R.id.validate_cert_click). setOnClickListener(this);

    faceImage = (GlideImageView) view.findViewById(R.id.validate_cert_face);
    faceImage.setOnClickListener(this);

    backImage = (GlideImageView) view.findViewById(R.id.validate_cert_back);
    backImage.setOnClickListener(this);

    handImage = (GlideImageView) view.findViewById(R.id.validate_cert_hand);
    handImage.setOnClickListener(this);

    return view;
  }

  /**
   * Events need no handling in this view.
   */
  @Override
  public void dispatchEvent(BaseModel.TimedEvent timedEvent) {

  }

  /**
   * Left empty here; the dialogs call the presenter's hideSoftKeyboard instead.
   */
  @Override
  public void hideSoftKeyboard() {

  }

  @Override
  public void setPhotoPath(String path) {
    // The path is both shown and kept for submission. A pendingSlot outside 0 to 2 would drop it.
    if (pendingSlot == 0) {
      faceImage.loadUrl(path);
      faceUrl = path;
    } else if (pendingSlot == 1) {
      backImage.loadUrl(path);
      backUrl = path;
    } else if (pendingSlot == 2) {
      handImage.loadUrl(path);
      handUrl = path;
    }
  }

  @Override
  public String getRealName() {
    return name;
  }

  @Override
  public String getCertNo() {
    return cert;
  }

  @Override
  public String getFrontPath() {
    return faceUrl;
  }

  @Override
  public String getBackPath() {
    return backUrl;
  }

  @Override
  public String getInhandPath() {
    return handUrl;
  }

  @Override
  public void onClick(View v) {
    // Slot numbers passed here match the ones setPhotoPath reads: 0 face, 1 back, 2 in-hand.
    if (v.getId() == R.id.validate_name_click) {
      showNameDialog();
    } else if (v.getId() == R.id.validate_cert_click) {
      showCertDialog();
    } else if (v.getId() == R.id.validate_cert_face) {
      showPhotoDialog(0);
    } else if (v.getId() == R.id.validate_cert_back) {
      showPhotoDialog(1);
    } else if (v.getId() == R.id.validate_cert_hand) {
      showPhotoDialog(2);
    }
  }

  private void showPhotoDialog(final int slot) {

    final Dialog dialog = new Dialog(getPresenter().getActivity(), R.style.CustomPhotoDialog);
    LinearLayout dialogView = (LinearLayout) getPresenter().getActivity().getLayoutInflater()
        .inflate(R.layout.validate_cert_select_dialog, null);
    // A very large minimum width makes the layout stretch to the full width the window allows.
    dialogView.setMinimumWidth(10000);

    TextView title = (TextView) dialogView.findViewById(R.id.select_title);
    TextView spec = (TextView) dialogView.findViewById(R.id.select_spec);

    // Title and requirement text are chosen per slot.
    if (slot == 0) {
      title.setText(R.string.validate_cert_face);
      spec.setText(R.string.validate_cert_face_spec);
    } else if (slot == 1) {
      title.setText(R.string.validate_cert_back);
      spec.setText(R.string.validate_cert_back_spec);
    } else if (slot == 2) {
      title.setText(R.string.validate_cert_hand);
      spec.setText(R.string.validate_cert_hand_spec);
    }

    TextView capture = (TextView) dialogView.findViewById(R.id.select_capture);
    capture.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((ValidateContract.ValidatePresenter) getPresenter()).onValidateSuccess();
        pendingSlot = slot;
        dialog.dismiss();
      }
    });

    TextView gallery = (TextView) dialogView.findViewById(R.id.select_gallery);
    gallery.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((ValidateContract.ValidatePresenter) getPresenter()).onUploadSuccess();
        pendingSlot = slot;
        dialog.dismiss();
      }
    });

    TextView cancel = (TextView) dialogView.findViewById(R.id.select_cancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    Window dialogWindow = dialog.getWindow();
    // The dialog is set up and shown only when it has a window. It sits at the bottom of the
    // screen.
    if (dialogWindow != null) {
      WindowManager.LayoutParams params = dialogWindow.getAttributes();
      params.x = 0;
      params.y = -1000;
      params.gravity = Gravity.BOTTOM;
      dialog.onWindowAttributesChanged(params);
      // Tapping outside closes the dialog without changing pendingSlot.
      dialog.setCanceledOnTouchOutside(true);
      dialog.setContentView(dialogView);
      dialog.show();
    }
  }

  private void showNameDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getPresenter().getActivity());
    View dialogView = LayoutInflater.from(
        getPresenter().getContext()).inflate(R.layout.validate_name_dialog, null);
    final EditText editText = (EditText) dialogView.findViewById(R.id.validate_name_edit);
    // The keyboard is requested 100 ms later so the dialog is on screen first.
    editText.postDelayed(new Runnable() {
      @Override
      public void run() {
        ((ValidateContract.ValidatePresenter) getPresenter()).showSoftKeyboard(editText);
      }
    }, 100);
    builder.setView(dialogView);
    builder.setNegativeButton(R.string.validate_input_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ((ValidateContract.ValidatePresenter) getPresenter()).hideSoftKeyboard();
      }
    });
    builder.setPositiveButton(R.string.validate_input_confirm, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ((ValidateContract.ValidatePresenter) getPresenter()).hideSoftKeyboard();
        // Input is trimmed, and blank input keeps the previous value. For example, "  " leaves
        // name and the shown text unchanged. ValidateView.this is needed because the local
        // variable hides the field.
        if (editText.getText() != null) {
          String name = editText.getText().toString().trim();
          if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
            ValidateView.this.name = name;
          }
        }
      }
    });
    AlertDialog dialog = builder.create();
    // Outside taps are off, so the dialog closes only through its buttons, and both of them hide
    // the keyboard.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  private void showCertDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getPresenter().getActivity());
    View dialogView = LayoutInflater.from(
        getPresenter().getContext()).inflate(R.layout.validate_cert_dialog, null);
    final EditText editText = (EditText) dialogView.findViewById(R.id.validate_cert_edit);
    editText.postDelayed(new Runnable() {
      @Override
      public void run() {
        ((ValidateContract.ValidatePresenter) getPresenter()).showSoftKeyboard(editText);
      }
    }, 100);
    builder.setView(dialogView);
    builder.setNegativeButton(R.string.validate_input_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ((ValidateContract.ValidatePresenter) getPresenter()).hideSoftKeyboard();
      }
    });
    builder.setPositiveButton(R.string.validate_input_confirm, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ((ValidateContract.ValidatePresenter) getPresenter()).hideSoftKeyboard();
        if (editText.getText() != null) {
          String cert = editText.getText().toString().trim();
          // Same rule as the name dialog: trimmed, and ignored when empty.
          if (!TextUtils.isEmpty(cert)) {
            certView.setText(cert);
            ValidateView.this.cert = cert;
          }
        }
      }
    });
    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }
}
