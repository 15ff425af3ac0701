/*
 * Checks the server for a newer APK, asks the user, downloads the file and hands it to the package
 * installer. checkForUpdate sends the check. onSuccess either reports that there is no update or
 * shows a confirm dialog. Confirming starts the file download and a progress dialog fed by
 * downloadListener, whose success path verifies the MD5 when one is given and launches the install
 * intent. One shared instance holds all this state, and the checking flag blocks overlapping
 * checks until resetState clears it at each end point. The configuration counter
 * "APK_UPDATE_TIMES" makes silent checks skip runs after the user declines.
 */
package com.learn.touch.mine.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.learn.lib.data.file.FileListener;
import com.learn.lib.data.file.FileRequest;
import com.learn.lib.data.file.FileResult;
import com.learn.lib.data.file.download.GetRequest;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.tools.LoadingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

public class ApkUpdateManager implements DialogInterface.OnCancelListener, RequestExecutor {

    private static ApkUpdateManager instance;

    private ApkUpdateManager() {}

    /**
     * Lazily creates the single instance. Being synchronized, concurrent first calls still create
     * only one object.
     */
    public static synchronized ApkUpdateManager getInstance() {
        if (instance == null) {
            instance = new ApkUpdateManager();
        }
        return instance;
    }

    /**
     * Held weakly so the long-lived manager does not keep a finished activity alive. Dialogs are
     * shown only while it still resolves to a live activity.
     */
    private WeakReference<Activity> activityRef;

    /**
     * A silent check shows no loading dialog and no toasts for "no update" or errors.
     */
    private boolean silentCheck;

    /**
     * Set from checkForUpdate until resetState runs. While it is set, further checkForUpdate calls
     * return at once.
     */
    private boolean checking = false;

    private Request upgradeRequest;

    private Dialog progressDialog;

    private TextView percentText;

    private ProgressBar progressBar;

    /**
     * The offered version. downloadListener reads its MD5 once the file has arrived.
     */
    private ApkUpdateBean.ApkUpdateData updateData;

    private FileRequest downloadRequest;

    /**
     * Receives the download callbacks. Progress is drawn only if the progress dialog's views
     * exist, since they stay null when no dialog was created.
     */
    private FileListener downloadListener = new FileListener() {
        @Override
        public void onProgress(FileRequest request, int progress, int max) {
            if (percentText != null && progressBar != null) {
                // Integer percent. For example, 512 of 2048 gives 51200 / 2048 = 25.
                int per = progress * 100 / max;
                percentText.setText(per + "%");
                progressBar.setProgress(per);
            }
        }

        @Override
        public void onSuccess(FileRequest request, FileResult result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // This path must match the one startDownload writes to: the resource dir followed by
            // "learner.apk".
            File apkFile = new File(ConfigManager.getInstance()
                    .getResourceDir() + "learner.apk");
            // The check runs only when the server sent a non-empty MD5. A mismatch, or any read
            // error, deletes the file, shows the generic error toast and ends the flow without
            // installing.
            if (updateData != null && !TextUtils.isEmpty(updateData.versionMD5)
                    && !matchesMd5(apkFile, updateData.versionMD5)) {
                apkFile.delete();
                AndroidUtils.showToastById(R.string.com_error_text);
                resetState();
                return;
            }
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            // The activity is started from the application object rather than an activity, which
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
            LTApp.initInstance().startActivity(intent);
            // Ends the flow once the installer has been launched, so a later check can run.
            resetState();
        }

        @Override
        public void onFailure(FileRequest request, FileResult result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On a failed download the flow ends with the generic error toast and no install.
            AndroidUtils.showToastById(R.string.com_error_text);
            resetState();
        }
    };

    /**
     * If the activity is gone, no dialog can be shown. The check then ends here, and the offered
     * update is dropped.
     */
    private void showUpdateDialog(final ApkUpdateBean.ApkUpdateData data) {
        boolean isAlive = (activityRef != null) && AndroidUtils.isActivityAlive(activityRef.get());
        if (!isAlive) {
            // no dialog, so this check ends here and a later one may run
            resetState();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
        builder.setTitle(LTApp.initInstance().getString(R.string.check_update_title, data.versionName));
        builder.setPositiveButton(R.string.check_update_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload(data.versionUrl);
                showProgressDialog();
            }
        });
        // Declining stores 5 in the counter. The next five silent checks only count it down to 0,
        // and the sixth asks the server again. A manual check resets it to 0.
        builder.setNegativeButton(R.string.check_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // skip the next silent checks after the user declined
                LTApp.resetConfiguration().putInt("APK_UPDATE_TIMES", 5);
                resetState();
            }
        });
        if (!TextUtils.isEmpty(data.versionInfo)) {
            builder.setMessage(data.versionInfo);
        }
        // Not cancelable, so the flow ends only through one of the two buttons: declining resets
        // state, and confirming leaves the reset to the download callbacks.
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Streams the file through MD5 in 8 KB chunks and hex-encodes the digest. The result is
     * compared with the expected value, ignoring case and the expected value's surrounding
     * whitespace. Any exception, including a missing file, returns false.
     */
    private static boolean matchesMd5(File file, String expected) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // The mask gives an int from 0 to 255, so a byte of -1 prints as "ff". %02x pads
                // to two digits, so 10 prints as "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString().equalsIgnoreCase(expected.trim());
        } catch (Exception e) {
            return false;
        } finally {
            // Closes the stream on every path, including after a digest or read error.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Cancels any earlier download, then writes to the fixed path that downloadListener.onSuccess
     * reopens.
     */
    private void startDownload(String url) {
        if (downloadRequest != null) {
            LTApp.initInstance().getFileService().cancel(downloadRequest, downloadListener, true);
        }
        String path = ConfigManager.getInstance().getResourceDir() + "learner.apk";
        downloadRequest = GetRequest.create(url, path);
        LTApp.initInstance().getFileService().execute(downloadRequest, downloadListener);
    }

    private void showProgressDialog() {
        boolean isAlive = (activityRef != null) && AndroidUtils.isActivityAlive(activityRef.get());
        // Without a live activity the download still runs but nothing shows its progress; the
        // listener's null checks cover this case.
        if (!isAlive) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
        View view = LayoutInflater.from(activityRef.get()).inflate(R.layout.udpate_progress_view, null);
        percentText = (TextView) view.findViewById(R.id.percent_text);
        percentText.setText("0%");
        progressBar = (ProgressBar) view.findViewById(R.id.progress_view);
        builder.setView(view);
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
    }

    /**
     * Ends a check by dropping the activity reference and the dialog views and clearing checking
     * and updateData. It neither dismisses dialogs nor cancels requests; callers do that where
     * needed.
     */
    private void resetState() {
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        progressDialog = null;
        progressBar = null;
        percentText = null;
        checking = false;
        updateData = null;
    }

    public void checkForUpdate(Activity activity, boolean silentCheck) {
        if (checking) {
            return;
        }
        if (silentCheck) {
            // count down the skipped silent checks before asking the server again
            int times = LTApp.resetConfiguration().getInt("APK_UPDATE_TIMES");
            // Silent checks return while the counter is positive. For example, a stored 2 becomes
            // 1, then 0, and the third silent check reaches the server.
            if (times > 0) {
                LTApp.resetConfiguration().putInt("APK_UPDATE_TIMES", times - 1);
                return;
            }
        } else {
            // A manual check clears the counter, so later silent checks reach the server again.
            LTApp.resetConfiguration().putInt("APK_UPDATE_TIMES", 0);
        }
        checking = true;
        this.silentCheck = silentCheck;
        activityRef= new WeakReference<>(activity);
        if (!silentCheck) {
            // Passing this as the cancel listener routes a cancelled loading dialog to onCancel.
            LoadingHelper.show(activity, this);
        }
        // Cancels a previous check request so that only the new one's callback matches
        // upgradeRequest.
        if (upgradeRequest != null) {
            LTApp.initInstance().getHttpService().cancel(upgradeRequest, this, true);
        }
        String url = ApiConfig.getInstance().getBaseUrl() + "/common/upgrade/index";
        upgradeRequest = HttpRequest.newGet(url, null, ApkUpdateBean.class);
        LTApp.initInstance().getHttpService().execute(upgradeRequest, this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        resetState();
        if (upgradeRequest != null) {
            LTApp.initInstance().getHttpService().cancel(upgradeRequest, this, true);
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (request == upgradeRequest) {
            if (!silentCheck) {
                LoadingHelper.dismiss();
            }
            ApkUpdateBean bean = (ApkUpdateBean) response.getData();
            // A missing body, missing data or empty download URL is treated as "no update". It
            // ends the check and toasts only for manual checks.
            if (bean == null || bean.data == null || TextUtils.isEmpty(bean.data.versionUrl)) {
                resetState();
                if (!silentCheck) {
                    AndroidUtils.showToastById(R.string.check_no_update);
                }
            } else {
                // After the dialog is shown, the data is kept so downloadListener can verify the
                // MD5 later.
                showUpdateDialog(bean.data);
                updateData = bean.data;
            }
        }
    }

    @Override
    public void onFailure(Request request, Response response) {
        if (request == upgradeRequest) {
            // A failed check always ends the flow; only a manual check reports the server's
            // message.
            resetState();
            if (!silentCheck) {
                LoadingHelper.dismiss();
                AndroidUtils.showToast((CharSequence)response.getErrmsg());
            }
        }
    }
}
