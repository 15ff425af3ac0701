/*
 * Scans QR codes from the camera, or from an album image decoded on a worker thread, and routes
 * each result through handleResult. Links with the app's scheme open in the app. applyGroup links
 * need a logged-in user: a logged-out user is sent to login (10311), with the link held in
 * pendingUrl, also saved across recreation. The apply dialog then sends a GET request tracked as
 * pendingRequest. Other text appears in a dialog that can copy it. Most exits from a dialog or
 * request call restartScanner, which resumes the preview and clears pendingUrl.
 */
package com.learn.touch.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.app.BaseActivity;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.login.LoginManager;
import com.learn.touch.tools.LoadingHelper;
import com.mylhyl.zxing.scanner.ScannerView;
import com.mylhyl.zxing.scanner.OnScanResultListener;
import com.mylhyl.zxing.scanner.decode.QRDecode;

import java.util.HashMap;
import java.util.Map;

public class QRCodeActivity extends BaseActivity implements DialogInterface.OnCancelListener,
    View.OnClickListener, RequestExecutor, OnScanResultListener {

  /**
   * Owns the camera preview; onResume and onPause pass the lifecycle on to it.
   */
  private ScannerView scanner;

  private TextView torchButton;
  /**
   * Mirrors the torch state so the button label and onPause reset stay in step.
   */
  private boolean torchOn = false;
  private AlertDialog resultDialog;

  /**
   * Latest group-apply request. Callbacks compare against it by identity, so replies to replaced
   * requests are ignored.
   */
  private Request pendingRequest;
  /**
   * applyGroup link held while the user logs in. It is read back when login returns.
   */
  private String pendingUrl = null;

  private void restartScanner(long delay) {
    // Every restart also clears pendingUrl, so a held link does not outlive the scan that produced
    // it.
    scanner.restartPreviewAfterDelay(delay);
    pendingUrl = null;
  }

  private void setTorch(boolean enable) {
    // Light toggle failures are only printed, and callers still flip torchOn and the label.
    try {
      scanner.toggleLight(enable);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void decodeImage(final String path) {
    LoadingHelper.show(this, null);
    // Decoding runs off the main thread. The callback hops back with runOnUiThread to dismiss
    // loading and call handleResult, where a null result shows the no-QR dialog.
    new Thread(new Runnable() {
      @Override
      public void run() {
        QRDecode.decodeQR(path, new OnScanResultListener() {
          @Override
          public void onScanResult(final Result result, ParsedResult parsedResult, Bitmap bitmap) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                LoadingHelper.dismiss();
                handleResult(result);
              }
            });
          }
        });
      }
    }).start();
  }

  private void applyToGroup(String clusterId, String reason) {
    // Any earlier request is cancelled first, so at most one apply is outstanding.
    if (pendingRequest != null) {
      LTApp.initInstance().getHttpService().cancel(pendingRequest, this, true);
    }
    String baseUrl = ApiConfig.getInstance().getBaseUrl();
    Map<String, Object> params = new HashMap<>();
    params.put("groupId", clusterId);
    params.put("reason", reason);
    // GET to baseUrl + "/group/apply/index" with groupId and reason as parameters.
    pendingRequest =
        HttpRequest.newGet(baseUrl + "/group/apply/index", params, BaseNetBean.class);
    LTApp.initInstance().getHttpService().execute(pendingRequest, this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restoring pendingUrl lets a login result (10311) still find the link after the activity is
    // recreated.
    if (savedInstanceState != null) {
      pendingUrl = savedInstanceState.getString("pendingUrl");
    }

    setContentView(R.layout.qrcode_activity);
    // Keeps the screen on while scanning.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    scanner = (ScannerView) findViewById(R.id.scanner_view);
    scanner.setOnScannerCompletionListener(this);
    scanner.setScanMode("QR_CODE");
    scanner.setLaserLineResId(R.drawable.qrcode_scan_line);
    scanner.setMediaResId(R.raw.qrcode_beep);
    scanner.setLaserFrameTopMargin(80);
    scanner.setShowResThumbnail(true);

    findViewById(R.id.toolbar_close).setOnClickListener(this);
    findViewById(R.id.scanner_album).setOnClickListener(this);

    torchButton = (TextView) findViewById(R.id.scanner_torch);
    torchButton.setOnClickListener(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("pendingUrl", pendingUrl);
  }

  @Override
  protected void onResume() {
    super.onResume();
    scanner.onResume();
  }

  @Override
  protected void onPause() {
    // The dialog is dismissed and the torch turned off with its label reset, so the state matches
    // the released camera on return.
    if (resultDialog != null && resultDialog.isShowing()) {
      resultDialog.dismiss();
    }
    if (torchOn) {
      torchButton.setText(R.string.qrcode_torch_open);
      setTorch(false);
      torchOn = false;
    }
    scanner.onPause();
    super.onPause();
  }

  private void showResultDialog(final String text) {
    if (resultDialog != null && resultDialog.isShowing()) {
      resultDialog.dismiss();
    }
    // The dialog cannot be cancelled, so only its buttons close it, and both restart the preview
    // at once.
    resultDialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(text).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        restartScanner(0L);
      }
    }).setPositiveButton("复制到剪切板", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ClipboardManager clipboard =
            (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clipData);
        AndroidUtils.showToast("已复制");
        restartScanner(0L);
      }
    }).show();
  }

  private void showNoQrDialog() {
    if (resultDialog != null && resultDialog.isShowing()) {
      resultDialog.dismiss();
    }
    // Its OK button only dismisses the dialog.
    resultDialog = new AlertDialog.Builder(this).setCancelable(false).setMessage("图片中未识别到二维码")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).show();
  }

  private void handleApplyGroup(String url) {
    Uri uri = Uri.parse(url);
    final String groupId = uri.getQueryParameter("id");
    final String groupName = uri.getQueryParameter("name");

    if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupName)) {
      AndroidUtils.showToastById(R.string.qrcode_param_error);
      restartScanner(0L);
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View dialogView = LayoutInflater.from(this).inflate(R.layout.search_cluster_apply_dialog, null);
    TextView title = (TextView) dialogView.findViewById(R.id.search_cluster_apply_title);
    // The group name is formatted into the dialog title.
    title.setText(LTApp.initInstance().getString(R.string.search_cluster_apply_title, groupName));
    final EditText reasonEdit =
        (EditText) dialogView.findViewById(R.id.search_cluster_apply_edit);
    reasonEdit.postDelayed(new Runnable() {
      @Override
      public void run() {
        showSoftKeyboard(reasonEdit);
      }
    }, 100);
    builder.setView(dialogView);
    builder.setNegativeButton(R.string.search_cluster_apply_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        restartScanner(0L);
        hideSoftKeyboard();
      }
    });
    builder.setPositiveButton(R.string.search_cluster_apply_confirm, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        hideSoftKeyboard();
        // The reason defaults to "" and is trimmed before sending.
        String reason = "";
        if (reasonEdit.getText() != null) {
          reason = reasonEdit.getText().toString().trim();
        }
        // This activity is the cancel listener, so cancelling loading reaches onCancel, which
        // cancels the request and restarts scanning.
        LoadingHelper.show(QRCodeActivity.this, QRCodeActivity.this);
        applyToGroup(groupId, reason);
      }
    });
    AlertDialog dialog = builder.create();
    dialog.setCancelable(false);
    dialog.show();
  }

  @Override
  public void onScanResult(Result result, ParsedResult parsedResult, Bitmap bitmap) {
    handleResult(result);
  }

  /**
   * 本应用 scheme 的链接在应用内打开，入群链接需先登录，其余内容以文本展示
   */
  private void handleResult(Result result) {
    // Results can arrive from the worker thread or scanner after the activity is finishing.
    if (!AndroidUtils.isActivityAlive(this)) {
      return;
    }
    if (result == null || TextUtils.isEmpty(result.getText())) {
      showNoQrDialog();
    } else {
      AndroidUtils.debugPrint("OnScannerCompletion: " + result.getText());
      // Routing works by prefix: the app scheme plus "://applyGroup" goes to joining, other
      // app-scheme links open with ACTION_VIEW and close this screen, and anything else is shown
      // as text.
      if (result.getText().startsWith(LTApp.initInstance().getScheme() + "://")) {
        if (result.getText().startsWith(LTApp.initInstance().getScheme() + "://applyGroup")) {
          if (LoginManager.getInstance().isLoggedIn()) {
            handleApplyGroup(result.getText());
          } else {
            // A logged-out user is sent to login under 10311. The link is kept in pendingUrl so
            // onActivityResult can continue to handleApplyGroup.
            Intent intent = new Intent(Intent.ACTION_VIEW, buildUri("login"));
            startActivityForResult(intent, 10311);
            pendingUrl = result.getText();
          }
        } else {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.getText())));
          finish();
        }
      } else {
        showResultDialog(result.getText());
      }
    }
  }

  @Override
  public void onSuccess(Request request, Response response) {
    // Only the current request is acted on, and each outcome restarts scanning.
    if (request == pendingRequest) {
      LoadingHelper.dismiss();
      AndroidUtils.showToastById(R.string.search_cluster_status);
      restartScanner(0L);
    }
  }

  @Override
  public void onFailure(Request request, Response response) {
    if (request == pendingRequest) {
      LoadingHelper.dismiss();
      // The server's error message is shown as given.
      AndroidUtils.showToast(response.getErrmsg());
      restartScanner(0L);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 1001: an album image is turned into a file path and decoded. 10311: a successful login
    // resumes the held applyGroup link.
    if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
      if (data != null && data.getData() != null) {
        decodeImage(QrCodeEncoder.getPathFromUri(this, data.getData()));
      }
    } else if (requestCode == 10311 && resultCode == Activity.RESULT_OK) {
      handleApplyGroup(pendingUrl);
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling loading restarts scanning and cancels any outstanding apply request.
    restartScanner(0L);
    if (pendingRequest != null) {
      LTApp.initInstance().getHttpService().cancel(pendingRequest, this, true);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.toolbar_close) {
      finish();
    } else if (v.getId() == R.id.scanner_album) {
      // ACTION_GET_CONTENT first, with the media store picker as a fallback. Both return under
      // 1001.
      try {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 1001);
      } catch (ActivityNotFoundException e) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1001);
      }
    } else if (v.getId() == R.id.scanner_torch) {
      // Each tap flips the light, the label and torchOn together.
      if (!torchOn) {
        torchButton.setText(R.string.qrcode_torch_close);
        setTorch(true);
        torchOn = true;
      } else {
        torchButton.setText(R.string.qrcode_torch_open);
        setTorch(false);
        torchOn = false;
      }
    }
  }
}
