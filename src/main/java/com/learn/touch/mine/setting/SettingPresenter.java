/*
 * Builds and updates the account settings layout: avatar, username, password, WeChat, QQ and email
 * rows, filled from the user info cached in UserInfoManager. Clicks either open a local dialog or
 * call the fragment returned by getPresenter(), which starts the real work. ProfileTask results
 * come back through dispatchEvent, which hides the spinner and rewrites the affected row. The
 * flags isSetName, isPasswordSet, isBindWeChat and isBindQQ count as set when non-zero. isEmail is
 * three-way: 1 shows the address as awaiting validation, 2 shows it as bound, and any other value
 * shows it as unset. createView must run first because it assigns every view field the other
 * methods write to.
 */
package com.learn.touch.mine.setting;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.learn.lib.glide.GlideImageView;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.mine.UserInfoBean;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.tools.LoadingHelper;

public class SettingPresenter extends SettingContract.BaseSettingView implements View.OnClickListener {

    public SettingPresenter(SettingContract.BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated without a parent; the caller is responsible for attaching the returned view.
        View view = inflater.inflate(R.layout.setting_fragment, null);
        view.findViewById(R.id.setting_head_image_area).setOnClickListener(this);
        headImage = (GlideImageView) view.findViewById(R.id.setting_head_image);
        view.findViewById(R.id.setting_username).setOnClickListener(this);
        usernameUnset = (TextView) view.findViewById(R.id.setting_username_unset);
        usernameRed = (ImageView) view.findViewById(R.id.setting_username_red);
        view.findViewById(R.id.setting_password).setOnClickListener(this);
        passwordUnset = (TextView) view.findViewById(R.id.setting_password_unset);
        view.findViewById(R.id.setting_wechat).setOnClickListener(this);
        wechatUnset = (TextView) view.findViewById(R.id.setting_wechat_unset);
        view.findViewById(R.id.setting_qq).setOnClickListener(this);
        qqUnset = (TextView) view.findViewById(R.id.setting_qq_unset);
        view.findViewById(R.id.setting_email).setOnClickListener(this);
        emailUnset = (TextView) view.findViewById(R.id.setting_email_unset);
        // With no cached user info, every row keeps its layout defaults and only the click
        // listeners are wired.
        UserInfoBean.UserInfoData userInfo = UserInfoManager.getInstance().getUserInfo();
        if (userInfo != null) {
            headImage.loadUrl(userInfo.headImage);
            refreshEmailStatus();
            // A set name replaces the placeholder and hides the red marker; otherwise the marker
            // stays visible to prompt for a name.
            if (userInfo.isSetName > 0) {
                usernameUnset.setText(userInfo.username);
                usernameRed.setVisibility(View.GONE);
            } else {
                usernameRed.setVisibility(View.VISIBLE);
            }
            if (userInfo.isPasswordSet > 0) {
                passwordUnset.setText(R.string.setting_password_success);
            } else {
                passwordUnset.setText(R.string.setting_password_unset);
            }
            if (userInfo.isBindWeChat > 0) {
                wechatUnset.setText(R.string.setting_wechat_success);
            } else {
                wechatUnset.setText(R.string.setting_wechat_unset);
            }
            if (userInfo.isBindQQ > 0) {
                qqUnset.setText(R.string.setting_qq_success);
            } else {
                qqUnset.setText(R.string.setting_qq_unset);
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setting_head_image_area) {
            showPhotoPickerDialog();
        } else if (v.getId() == R.id.setting_username) {
            showRenameDialog();
        } else if (v.getId() == R.id.setting_password) {
            UserInfoBean.UserInfoData userInfo = UserInfoManager.getInstance().getUserInfo();
            if (userInfo != null) {
                // No password yet opens the first-time password page with type 0; an existing
                // password opens the bottom sheet with two reset options.
                if (userInfo.isPasswordSet == 0) {
                    getPresenter().openPasswordSetDialog();
                } else {
                    showPasswordDialog();
                }
            }
        } else if (v.getId() == R.id.setting_wechat) {
            UserInfoBean.UserInfoData userInfo = UserInfoManager.getInstance().getUserInfo();
            if (userInfo != null) {
                if (userInfo.isBindWeChat == 0) {
                    getPresenter().bindWeChat();
                } else {
                    showUnbindDialog(UNBIND_WECHAT);
                }
            }
        } else if (v.getId() == R.id.setting_qq) {
            UserInfoBean.UserInfoData userInfo = UserInfoManager.getInstance().getUserInfo();
            if (userInfo != null) {
                if (userInfo.isBindQQ == 0) {
                    getPresenter().bindQq();
                } else {
                    showUnbindDialog(UNBIND_QQ);
                }
            }
        } else if (v.getId() == R.id.setting_email) {
            UserInfoBean.UserInfoData userInfo = UserInfoManager.getInstance().getUserInfo();
            if (userInfo != null) {
                // For an address awaiting validation (1), fresh user info is fetched first, and
                // the decision continues in onEmailVerifyReturned. A bound address (2) offers
                // unbinding, and anything else opens the bind dialog.
                if (userInfo.isEmail == 1) {
                    getPresenter().onEmailVerifyRequested();
                } else if (userInfo.isEmail == 2) {
                    showUnbindDialog(UNBIND_EMAIL);
                } else {
                    showEmailBindDialog();
                }
            }
        }
    }

    @Override
    public void refreshPasswordStatus() {
        UserInfoBean.UserInfoData userInfo = UserInfoManager.getInstance().getUserInfo();
        if (userInfo != null) {
            if (userInfo.isPasswordSet > 0) {
                passwordUnset.setText(R.string.setting_password_success);
            } else {
                passwordUnset.setText(R.string.setting_password_unset);
            }
        }
    }

    @Override
    public void onEmailVerifyReturned() {
        this.refreshEmailStatus();
        if (UserInfoManager.getInstance().getUserInfo().isEmail == 1) {
            showEmailVerifyDialog();
        } else if (UserInfoManager.getInstance().getUserInfo().isEmail == 2) {
            AndroidUtils.showToastById(R.string.setting_email_validate_changed);
        }
    }

    private void showPhotoPickerDialog() {
        // Bottom sheet offering camera or gallery. Each choice forwards to the fragment and then
        // closes the sheet.
        final Dialog dialog = new Dialog(getPresenter().getActivity(), R.style.CustomPhotoDialog);
        LinearLayout root = (LinearLayout) getPresenter().getActivity().getLayoutInflater()
                .inflate(R.layout.select_photo_dialog, null);
        root.setMinimumWidth(10000);
        TextView tvCapture = (TextView) root.findViewById(R.id.select_capture);
        tvCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().openCamera();
                dialog.dismiss();
            }
        });
        TextView tvGallery = (TextView) root.findViewById(R.id.select_gallery);
        tvGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().openGallery();
                dialog.dismiss();
            }
        });
        TextView btnCancel = (TextView) root.findViewById(R.id.select_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        // When the dialog has no window, the sheet is built but never shown.
        if (null != window) {
            // Full-width sheet anchored to the bottom of the screen
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.x = 0;
            wlp.y = -1000;
            wlp.gravity = Gravity.BOTTOM;
            dialog.onWindowAttributesChanged(wlp);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(root);
            dialog.show();
        }
    }

    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getPresenter().getActivity());
        View root = LayoutInflater.from(getPresenter().getContext()).inflate(R.layout.mine_rename_dialog, null);
        final EditText editText = (EditText) root.findViewById(R.id.mine_rename_edit);
        // The keyboard request is posted 100 ms later so it runs after dialog.show() below has put
        // the field on screen.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                getPresenter().showSoftKeyboard(editText);
            }
        }, 100);
        builder.setView(root);
        builder.setNegativeButton(R.string.mine_logout_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPresenter().hideSoftKeyboard();
            }
        });
        builder.setPositiveButton(R.string.mine_logout_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPresenter().hideSoftKeyboard();
                // The name is trimmed, and blank input is dropped silently. The AlertDialog button
                // closes the dialog either way, so the user must reopen it to try again.
                if (editText.getText() != null) {
                    String name = editText.getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        getPresenter().onUsernameChanged(name);
                    }
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Uses its own buttons rather than AlertDialog buttons, so an invalid address leaves the
     * dialog open. The listeners are attached after show(), but before any click can be delivered
     * on the main thread.
     */
    private void showEmailBindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getPresenter().getActivity());
        View root = LayoutInflater.from(getPresenter().getContext()).inflate(R.layout.email_setting_dialog, null);
        builder.setView(root);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final EditText emailEdit = (EditText) root.findViewById(R.id.setting_email_edit);
        emailEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                getPresenter().showSoftKeyboard(emailEdit);
            }
        }, 100);
        final TextView cancel = (TextView) root.findViewById(R.id.setting_email_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().hideSoftKeyboard();
                dialog.dismiss();
            }
        });
        final TextView confirm = (TextView) root.findViewById(R.id.setting_email_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailEdit.getText() != null) {
                    String email = emailEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(email)) {
                        // The check only needs an inner "@". For example, "a@b" passes, while
                        // "ab", "@b" and "a@" fail. Blank input passes neither branch, so no toast
                        // appears.
                        if (email.contains("@") && !email.startsWith("@") && !email.endsWith("@")) {
                            getPresenter().onEmailChanged(email);
                            getPresenter().hideSoftKeyboard();
                            dialog.dismiss();
                        } else {
                            AndroidUtils.showToastById(R.string.setting_email_error_toast);
                        }
                    }
                }
            }
        });
    }

    private void showEmailVerifyDialog() {
        // Shown when the address still awaits validation; the confirm button reopens the bind
        // dialog so a new address can be entered.
        AlertDialog.Builder builder = new AlertDialog.Builder(getPresenter().getActivity());
        builder.setMessage(R.string.setting_email_validate_tips);
        builder.setNegativeButton(R.string.setting_email_validate_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.setting_email_validate_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showEmailBindDialog();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showPasswordDialog() {
        // Same bottom-sheet layout as the photo picker. Options 1 and 2 start the password page
        // with type 1 or 2 and then close the sheet.
        final Dialog dialog = new Dialog(getPresenter().getActivity(), R.style.CustomPhotoDialog);
        LinearLayout root = (LinearLayout) getPresenter().getActivity().getLayoutInflater()
                .inflate(R.layout.setting_password_reset_dialog, null);
        root.setMinimumWidth(10000);
        TextView option1 = (TextView) root.findViewById(R.id.setting_password_selection_1);
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().setPasswordByOption1();
                dialog.dismiss();
            }
        });
        TextView option2 = (TextView) root.findViewById(R.id.setting_password_selection_2);
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPresenter().setPasswordByOption2();
                dialog.dismiss();
            }
        });
        TextView cancel = (TextView) root.findViewById(R.id.setting_password_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (null != window) {
            // Full-width sheet anchored to the bottom of the screen
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.x = 0;
            wlp.y = -1000;
            wlp.gravity = Gravity.BOTTOM;
            dialog.onWindowAttributesChanged(wlp);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(root);
            dialog.show();
        }
    }

    /**
     * type picks the message; any value other than the three UNBIND_* constants gives a dialog
     * with no message text.
     */
    private void showUnbindDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getPresenter().getActivity());
        if (type == UNBIND_WECHAT) {
            builder.setMessage(R.string.setting_wechat_unbind_msg);
        } else if (type == UNBIND_QQ) {
            builder.setMessage(R.string.setting_qq_unbind_msg);
        } else if (type == UNBIND_EMAIL) {
            builder.setMessage(R.string.setting_email_unbind_msg);
        }
        builder.setNegativeButton(R.string.setting_unbind_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.setting_unbind_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The type passed on here is matched against the same UNBIND_* constants in
                // dispatchEvent, so the values must stay in step.
                getPresenter().onSelectionChanged(type);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof ProfileTask.UsernameEvent) {
            LoadingHelper.dismiss();
            if (((ProfileTask.UsernameEvent) event).time == 0) {
                // The new name is read back from UserInfoManager rather than from the event, so it
                // depends on the cache having been updated.
                usernameUnset.setText(UserInfoManager.getInstance().getUserInfo().username);
                usernameRed.setVisibility(View.GONE);
            }
        } else if (event instanceof ProfileTask.EmailEvent) {
            LoadingHelper.dismiss();
            if (((ProfileTask.EmailEvent) event).time == 0) {
                AndroidUtils.showToastById(R.string.setting_email_confirm_toast);
                refreshEmailStatus();
            }
        } else if (event instanceof ProfileTask.AvatarEvent) {
            LoadingHelper.dismiss();
            if (((ProfileTask.AvatarEvent) event).time == 0) {
                // The avatar reloads from the path carried in the event, not from the cached user
                // info.
                headImage.loadUrl(((ProfileTask.AvatarEvent) event).path);
                AndroidUtils.showToastById(R.string.setting_head_image_success);
            }
        } else if (event instanceof ProfileTask.WxBindEvent) {
            LoadingHelper.dismiss();
            if (((ProfileTask.WxBindEvent) event).time == 0) {
                wechatUnset.setText(R.string.setting_wechat_success);
            }
        } else if (event instanceof ProfileTask.QqBindEvent) {
            LoadingHelper.dismiss();
            if (((ProfileTask.QqBindEvent) event).time == 0) {
                qqUnset.setText(R.string.setting_qq_success);
            }
        } else if (event instanceof ProfileTask.UnbindEvent) {
            LoadingHelper.dismiss();
            // Matches the type sent from showUnbindDialog, so the affected row is reset to its
            // unset text.
            int type = ((ProfileTask.UnbindEvent) event).type;
            if (type == UNBIND_WECHAT) {
                wechatUnset.setText(R.string.setting_wechat_unset);
            } else if (type == UNBIND_QQ) {
                qqUnset.setText(R.string.setting_qq_unset);
            } else if (type == UNBIND_EMAIL) {
                emailUnset.setText(R.string.setting_email_unset);
            }
        }
    }

    private void refreshEmailStatus() {
        // Example: with isEmail 1 and email "a@b", the row shows setting_email_validate formatted
        // with "a@b". With 2 it shows "a@b" alone. With 0 it shows setting_email_unset. Null user
        // info leaves the row as it was.
        UserInfoBean.UserInfoData userInfo = UserInfoManager.getInstance().getUserInfo();
        if (userInfo != null) {
            if (userInfo.isEmail == 1) {
                emailUnset.setText(getString2(R.string.setting_email_validate, userInfo.email));
            } else if (userInfo.isEmail == 2) {
                emailUnset.setText(userInfo.email);
            } else {
                emailUnset.setText(R.string.setting_email_unset);
            }
        }
    }

    @Override
    public void hideSoftKeyboard() {

    }

    /**
     * These view fields are assigned only in createView and stay null before it runs.
     */
    private TextView usernameUnset;
    private ImageView usernameRed;
    private GlideImageView headImage;
    private TextView passwordUnset;
    private TextView wechatUnset;
    private TextView qqUnset;
    private TextView emailUnset;
    private int pendingType = 0;

    /**
     * These values pick the unbind message, are sent with the unbind request, and identify the row
     * to reset in dispatchEvent.
     */
    public static final int UNBIND_WECHAT = 1;
    public static final int UNBIND_QQ = 2;
    public static final int UNBIND_EMAIL = 3;
}
