/*
 * Shows the QR code for a group's apply scheme. The group name and scheme come from the activity's
 * intent URI in onCreate. Inflating the content view triggers loadQrCode, which shows the cached
 * file written by ClusterSettingFragment when it exists. Otherwise it encodes the scheme on a
 * background thread, writes the same cache file and posts the bitmap to the UI thread. onDestroy
 * clears the image and recycles any bitmap this fragment created.
 */
package com.learn.touch.clustersetting;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.learn.lib.glide.GlideImageView;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.lib.util.FileUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.qrcode.QrCodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class QrCodeFragment extends BaseFragment {
    private String groupName;
    private String schema;
    private GlideImageView qrImageView;
    /**
     * Set only when this fragment encodes the code itself. It stays null when the cached file is
     * loaded by path.
     */
    private Bitmap qrBitmap;

    private void loadQrCode() {
        if (!TextUtils.isEmpty(schema)) {
            // Uses the same md5-based file name as ClusterSettingFragment.saveQrCodeImage, so
            // either screen can reuse the other's file.
            String fileName = ConfigManager.getInstance().getImagesDir() +
                    CommonUtils.md5(schema);
            // A cached file is loaded by path through the image view, and no bitmap is kept.
            if (FileUtils.exists(fileName)) {
                qrImageView.loadUrl(fileName);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileOutputStream fOut = null;
                        try {
                            // Unlike the settings page, this bitmap is not recycled after writing,
                            // because it is about to be displayed.
                            Bitmap bitmap = QrCodeEncoder.encode(schema, null);
                            if (bitmap != null) {
                                fOut = new FileOutputStream(new File(fileName));
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                                fOut.flush();
                            }
                            qrBitmap = bitmap;
                            if (qrBitmap != null) {
                                // The result is posted only while the activity is alive. Otherwise
                                // the bitmap is kept in the field for onDestroy to recycle.
                                if (AndroidUtils.isActivityAlive(getActivity())) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The view may already be gone by the time the UI
                                            // thread runs this.
                                            if (qrImageView != null) {
                                                qrImageView.setImageBitmap(qrBitmap);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // Errors are only printed, leaving the image empty.
                            e.printStackTrace();
                        } finally {
                            if (fOut != null) {
                                try {
                                    fOut.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.cluster_qrcode_fragment, container, false);
        ((TextView) contentView.findViewById(R.id.cluster_setting_qrcode_info)).setText(
                getString(R.string.cluster_setting_qrcode_info, getString(R.string.app_name)));
        qrImageView = (GlideImageView) contentView.findViewById(R.id.cluster_setting_qrcode_image);
        // Relies on onCreate having already read the scheme from the intent URI. A null or empty
        // scheme shows no image.
        loadQrCode();
        return contentView;
    }

    @Override
    public String getPageName() {
        return "cluster_qrcode";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is the group name passed in the URI, and may be null when the URI lacks it.
        getTitleView().setText(groupName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getActivity().getIntent().getData();
        // Without intent data, both groupName and schema stay null.
        if (uri != null) {
            groupName = uri.getQueryParameter("groupName");
            schema = uri.getQueryParameter("schema");
        }
    }

    @Override
    public void onDestroy() {
        // The image is detached before recycling, so the view never draws a recycled bitmap.
        qrImageView.setImageBitmap(null);
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        super.onDestroy();
    }
}
