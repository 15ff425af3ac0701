// Stand-in for the ZxingScanner camera scanner library (com.mylhyl.zxing.scanner), which is not served.
// The camera is a device: in its place, while the view is resumed, the image file named by the system
// property tutorly.scanner.image is handed to the zxing decoder as the camera frame. A code found there
// is reported once, as the library does, until restartPreviewAfterDelay; without the property, or
// without a code in the image, nothing is reported. There is no torch and no sound.
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.mylhyl.zxing.scanner.camera.CameraManager;
import com.mylhyl.zxing.scanner.common.DimenUtils;
import com.mylhyl.zxing.scanner.decode.QRDecode;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

public class ScannerView extends FrameLayout {
    public static final String IMAGE_PROPERTY = "tutorly.scanner.image";

    private final ViewfinderView viewfinderView;
    private final CameraManager cameraManager = new CameraManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scanFrame = new Runnable() {
        @Override
        public void run() {
            scanFrame();
        }
    };
    private OnScanResultListener listener;
    private Collection<BarcodeFormat> formats = EnumSet.allOf(BarcodeFormat.class);
    private int laserFrameTopMargin;
    private boolean showResThumbnail;
    private boolean previewing;

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.BLACK);
        viewfinderView = new ViewfinderView(context, null);
        viewfinderView.setCameraManager(cameraManager);
        addView(viewfinderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnScannerCompletionListener(OnScanResultListener listener) {
        this.listener = listener;
    }

    /**
     * The name of the one format to look for, e.g. "QR_CODE"; all formats until set.
     */
    public void setScanMode(String scanMode) {
        formats = Collections.singleton(BarcodeFormat.valueOf(scanMode));
    }

    public void setLaserLineResId(int resId) {
        viewfinderView.setScanLineResId(resId);
    }

    /**
     * The beep of a result; this stand-in has no sound.
     */
    public void setMediaResId(int resId) {
    }

    /**
     * Distance in dp from the top of the view to the scan frame.
     */
    public void setLaserFrameTopMargin(int topMarginDp) {
        laserFrameTopMargin = DimenUtils.dipToPx(getContext(), topMarginDp);
        cameraManager.setPreviewSize(getWidth(), getHeight(), laserFrameTopMargin);
    }

    /**
     * Whether the listener gets the frame that held the code (otherwise a null bitmap).
     */
    public void setShowResThumbnail(boolean show) {
        showResThumbnail = show;
    }

    /**
     * The torch of the camera; this stand-in has none.
     */
    public void toggleLight(boolean on) {
    }

    public void onResume() {
        previewing = true;
        restartPreviewAfterDelay(0L);
    }

    public void onPause() {
        previewing = false;
        handler.removeCallbacks(scanFrame);
    }

    /**
     * Looks for a code again after the delay (ms), once the last result has been handled.
     */
    public void restartPreviewAfterDelay(long delay) {
        handler.removeCallbacks(scanFrame);
        viewfinderView.clearResultBitmap();
        if (previewing) {
            handler.postDelayed(scanFrame, delay);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cameraManager.setPreviewSize(w, h, laserFrameTopMargin);
    }

    private void scanFrame() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (!previewing || listener == null || TextUtils.isEmpty(path)) {
            return;
        }
        // The file is read and decoded on the main thread, through the handler, whereas the
        // library decodes camera frames on a decode thread of its own.
        Bitmap frame = BitmapFactory.decodeFile(path);
        Result result = QRDecode.decode(frame, formats);
        // A frame with no code is not tried again until the next onResume or
        // restartPreviewAfterDelay, while the library keeps decoding new camera frames until one
        // holds a code.
        if (result != null) {
            listener.onScanResult(result, ResultParser.parseResult(result), showResThumbnail ? frame : null);
        }
    }
}
