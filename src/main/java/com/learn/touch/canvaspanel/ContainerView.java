/*
 * Keeps a zoom scale and offset that onDraw applies as a translate then a scale on the canvas;
 * zoomBy and setOffset change them and invalidate.
 */
package com.learn.touch.canvaspanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ContainerView extends FrameLayout {

    private float scale = 1.0f;

    private float offsetX;

    private float offsetY;

    public ContainerView(Context context) {
        super(context);
        init();
    }

    public ContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // FrameLayout skips onDraw by default; this turns it back on so the transform is applied.
        setWillNotDraw(false);
    }

    /**
     * 缩放
     */
    public void zoomBy(float factor) {
        // Scale is set to 1 + factor, not multiplied, so zoomBy(0.5) twice leaves 1.5, while
        // offsets are multiplied each call: 100 becomes 50 then 25.
        scale = (1f + factor) / 1f;
        offsetX *= factor;
        offsetY *= factor;
        invalidate();
    }

    /**
     * 平移
     */
    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
    }
}
