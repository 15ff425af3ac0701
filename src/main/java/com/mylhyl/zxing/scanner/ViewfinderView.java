/*
 * Draws the scanner overlay over the camera preview, using the framing rectangle supplied by the
 * CameraManager. Each onDraw darkens everything outside the frame. It then either paints the
 * result bitmap over the frame, or draws a white border, corner brackets, an optional label and a
 * scan line. In the scanning case, moveScanLine advances the line and posts a delayed redraw of
 * just the frame area, so the animation loops by itself. setResultBitmap stops that loop, because
 * moveScanLine is no longer reached, and clearResultBitmap restarts it. Nothing is drawn until
 * setCameraManager has been called and both framing rectangles exist.
 */
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.mylhyl.zxing.scanner.camera.CameraManager;
import com.mylhyl.zxing.scanner.common.DimenUtils;

/**
 * 扫描界面取景器
 */
final class ViewfinderView extends View {
    /**
     * 相机管理器
     */
    private CameraManager cameraManager;

    /**
     * While non-null, onDraw shows this image instead of the scanning animation, and the mask uses
     * resultMaskColor.
     */
    private Bitmap resultBitmap;//录入解析结果bitmap

    /**
     * 扫描动画时间间隔，默认：0
     */
    private int animationDelay = 0;
    /**
     * 扫描窗口边框外的部位颜色，默认：60000000
     */
    private int maskColor = 0x60000000;
    /**
     * 结果填充颜色，默认：b0000000
     */
    private int resultMaskColor = 0xB0000000;
    /**
     * 扫描线颜色，默认：ff00ff00
     */
    private int laserColor = 0xFF00FF00;
    /**
     * 边框颜色，默认：laserColor
     */
    private int cornerColor = laserColor;
    /**
     * 提示字体颜色
     */
    private int labelColor = 0xFFFFFFFF;
    /**
     * 0 draws a plain laserColor bar; any other value is a drawable resource drawn as the scan
     * line.
     */
    private int scanLineResId;
    private boolean labelBelow = true;
    private String labelText;
    /**
     * Text drawn beside the frame, labelMargin below it when labelBelow is true, otherwise above
     * it; nothing is drawn when the text is empty.
     */
    private int labelTextSize, labelMargin;

    /**
     * 扫描框四个角的宽度
     */
    private int cornerThickness;
    /**
     * 扫描框四个角的高度
     */
    private int cornerLength;
    /**
     * 扫描动画
     */
    private int scanLineY, scanLineStep = 6, scanLineThickness;
    /**
     * Chooses between drawing a growing slice of the scan bitmap and drawing a stretched band;
     * setScanLineResId sets it to false.
     */
    private boolean scanLineClipped;
    private final Paint paint;
    /**
     * Decoded lazily on first use and reused on every frame until recycleScanLineBitmap clears it.
     */
    private Bitmap scanLineBitmap;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanLineThickness = DimenUtils.dipToPx(context, 2);
        cornerThickness = DimenUtils.dipToPx(context, 2);
        cornerLength = DimenUtils.dipToPx(context, 15);
        labelTextSize = DimenUtils.spToPx(context, 15);
        // Sizes are converted from dp and sp to pixels once, here, for this context's density.
        labelMargin = DimenUtils.dipToPx(context, 20);
    }

    /**
     * 扫描边框外的阴影部分和录入结果背影色
     *
     * @param canvas
     * @param frame
     */
    private void drawMask(Canvas canvas, Rect frame) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultMaskColor : maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);//上左上右
        // The +1 on right and bottom leaves the pixels on frame.right and frame.bottom unshaded,
        // so the frame is covered inclusively.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);//左左上下
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);//右左上下
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);//下左上右
    }

    /**
     * 移动扫描线
     *
     * @param frame
     */
    private void moveScanLine(Rect frame) {
        // 0 means the line has not started yet, so the first frame puts it at frame.top.
        if (scanLineY == 0) scanLineY = frame.top;
        scanLineY += scanLineStep;
        // The line wraps back to the top when it reaches the bottom edge.
        if (scanLineY >= frame.bottom) scanLineY = frame.top;
        if (animationDelay == 0) {
            // Computed once from the first frame height, so one sweep takes about a second: a 600
            // px frame gives 1000 * 6 / 600 = 10 ms per step over 100 steps.
            animationDelay = (int) (1000.0f * scanLineStep / (frame.bottom - frame.top));
        }
        // Only the frame plus a 6 px margin is redrawn, which keeps the animation cheap.
        postInvalidateDelayed(animationDelay, frame.left - 6, frame.top - 6, frame.right + 6, frame.bottom + 6);
    }

    /**
     * 画提示文本
     *
     * @param canvas
     * @param frame
     */
    private void drawLabel(Canvas canvas, Rect frame) {
        if (!TextUtils.isEmpty(labelText)) {
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            //↑，消除锯齿
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(labelColor);
            textPaint.setTextSize(labelTextSize);

            float left = frame.left;
            float top = labelBelow ? frame.bottom + labelMargin : frame.top - labelMargin;

            // The text wraps to the frame's width and is centred within it; translate then places
            // the layout's top-left at frame.left and the chosen top.
            StaticLayout layout = new StaticLayout(labelText, textPaint, frame.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            canvas.save();
            canvas.translate(left, top);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * 画四个角
     *
     * @param canvas
     * @param frame
     */
    private void drawCorners(Canvas canvas, Rect frame) {
        paint.setColor(cornerColor);
        paint.setStyle(Paint.Style.FILL);

        // Top left corner
        canvas.drawRect(frame.left - cornerThickness, frame.top, frame.left, frame.top + cornerLength, paint);
        canvas.drawRect(frame.left - cornerThickness, frame.top - cornerThickness, frame.left + cornerLength, frame.top, paint);

        // Top right corner
        canvas.drawRect(frame.right, frame.top, frame.right + cornerThickness, frame.top + cornerLength, paint);
        canvas.drawRect(frame.right - cornerLength, frame.top - cornerThickness, frame.right + cornerThickness, frame.top, paint);

        // Bottom left corner
        canvas.drawRect(frame.left - cornerThickness, frame.bottom - cornerLength, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.left - cornerThickness, frame.bottom, frame.left + cornerLength, frame.bottom + cornerThickness, paint);

        // Bottom right corner
        canvas.drawRect(frame.right, frame.bottom - cornerLength, frame.right + cornerThickness, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerLength, frame.bottom, frame.right + cornerThickness, frame.bottom + cornerThickness, paint);
    }

    /**
     * 画扫描框边
     *
     * @param canvas
     * @param frame
     */
    private void drawFrame(Canvas canvas, Rect frame) {
        // Draw a white border
        paint.setColor(Color.WHITE);
        // The 1 px stroke falls on the edge pixels that drawMask leaves uncovered.
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(frame, paint);

    }

    /**
     * 画扫描线
     *
     * @param canvas
     * @param frame
     */
    private void drawScanLine(Canvas canvas, Rect frame) {
        // Draw the laser scanner line
        if (scanLineResId == 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(laserColor);

            // Solid bar from scanLineY down scanLineThickness pixels across the frame width.
            canvas.drawRect((float) frame.left, (float) scanLineY, (float) frame.right, (float) (scanLineY + scanLineThickness), paint);
        } else {
            if (scanLineBitmap == null) {
                scanLineBitmap = BitmapFactory.decodeResource(getResources(), scanLineResId);
            }
            int imgHeight = scanLineBitmap.getHeight();
            // Clipped mode draws the bitmap's bottom slice, sized to the distance swept so far,
            // into the area from frame.top to scanLineY. For example, with a 200 px image and 50
            // px swept, source rows 150 to 200 are drawn.
            if (scanLineClipped) {//剪切线
                RectF scanRectF = new RectF(frame.left, frame.top, frame.right, scanLineY);
                Rect targetScanRect = new Rect(0, (int) (imgHeight - scanRectF.height()),
                        scanLineBitmap.getWidth(), imgHeight);
                canvas.drawBitmap(scanLineBitmap, targetScanRect, scanRectF, paint);
            } else {//缩放线
                int destTor = DimenUtils.dipToPx(getContext(), 2);
                // Still at the default 2 dp means no thickness was chosen, so half the bitmap
                // height is used. A 40 px image gives a 20 px band; the check runs again on each
                // frame but changes nothing once the value differs.
                if (scanLineThickness == destTor) {//整幅线
                    scanLineThickness = (int) (scanLineBitmap.getHeight() / (float) 2);
                }
                Rect targetScanRect = new Rect(frame.left, scanLineY, frame.right,
                        scanLineY + scanLineThickness);
                // The whole bitmap is stretched into the band, filling the frame width.
                canvas.drawBitmap(scanLineBitmap, null, targetScanRect, paint);
            }
        }
    }

    public void clearResultBitmap() {
        Bitmap temp = resultBitmap;
        // The field is cleared before recycling, so onDraw never reaches a recycled bitmap;
        // invalidate then restarts the scanning animation.
        resultBitmap = null;
        if (temp != null) temp.recycle();
        invalidate();//重绘
    }

    public void setScanLineResId(final int scanLineResId) {
        this.scanLineResId = scanLineResId;
        // The cached scanLineBitmap is not reset here, so an image already decoded stays in use
        // until recycleScanLineBitmap clears it.
        this.scanLineClipped = false;//非剪切线
    }

    /**
     * 录入解析结果bitmap
     *
     * @param bitmap
     */
    public void setResultBitmap(Bitmap bitmap) {
        // The next onDraw switches to result mode, which also stops the self-posting scan-line
        // redraws.
        this.resultBitmap = bitmap;
        //重绘
        invalidate();

    }

    void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void recycleScanLineBitmap() {
        if (scanLineBitmap != null) {
            scanLineBitmap.recycle();
            scanLineBitmap = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) return; // not ready yet
        // frame is in view coordinates and is what every draw step uses; previewFrame is only
        // checked, so drawing waits until both exist.
        Rect frame = cameraManager.getFramingRect();
        Rect previewFrame = cameraManager.getFramingRectInPreview();
        if (frame == null || previewFrame == null) {
            return;
        }

        drawMask(canvas, frame);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(0xA0);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            drawFrame(canvas, frame);
            drawCorners(canvas, frame);
            drawLabel(canvas, frame);
            drawScanLine(canvas, frame);
            // Called last so the next frame's line position and delayed redraw are scheduled only
            // while scanning.
            moveScanLine(frame);
        }
    }

}
