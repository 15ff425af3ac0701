// Stand-in for the ZxingScanner camera scanner library (com.mylhyl.zxing.scanner), which is not served.
// There is no camera: this only places the framing rectangle that ViewfinderView draws, in the view
// that stands for the preview.
package com.mylhyl.zxing.scanner.camera;

import android.graphics.Rect;

public final class CameraManager {
    private Rect framingRect;

    /**
     * The frame is a square of 5/8 of the narrower side, centred horizontally, topMargin pixels
     * from the top (vertically centred when topMargin is 0).
     */
    public void setPreviewSize(int width, int height, int topMargin) {
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = topMargin > 0 ? topMargin : (height - side) / 2;
        framingRect = side > 0 ? new Rect(left, top, left + side, top + side) : null;
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    /**
     * The preview has the view's own size here, so it is the same rectangle.
     */
    public Rect getFramingRectInPreview() {
        return framingRect == null ? null : new Rect(framingRect);
    }
}
