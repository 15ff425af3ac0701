/*
 * Extends the AppCompat image view with chainable image loading through an ImageLoader and an
 * optional circular rendering mode with a ring border. Loads go through the ImageViewTarget
 * created at construction; the resulting drawable is drawn normally unless circle mode is on, in
 * which case onDraw converts it to a bitmap, masks it to a disc inset by the border width, then
 * strokes the border around it. Border width, color and shape come from XML attributes and can be
 * changed later through setters that trigger a redraw.
 */
package com.learn.lib.glide;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.learn.lib.R;
import com.learn.lib.util.AndroidUtils;

public class GlideImageView extends AppCompatImageView {

    private final static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    private boolean circleShape = false;

    private ImageLoader imageLoader; // 加载引擎

    private int borderColor = 0x1a000000;

    private int borderWidth = 0;

    public GlideImageView(Context context) {
        this(context, null);
    }

    public GlideImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlideImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Returns a BitmapDrawable's own bitmap, paints a ColorDrawable into a 1x1 bitmap that
     * drawCircleBitmap later stretches to the view, and renders other drawables at their intrinsic
     * size or, when that is unknown, at the view's size; returns null if allocation runs out of
     * memory.
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } else {
                int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
                int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
                bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        } catch (OutOfMemoryError e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    private void init(Context context, AttributeSet attrs) {
        imageLoader = ImageViewTarget.create(this);
        if (attrs != null) {
            // Attributes override the field defaults: no border, a translucent black border color
            // and a rectangular shape.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GlideImageView);
            borderWidth = ta.getDimensionPixelOffset(R.styleable.GlideImageView_giv_border_width, borderWidth);
            borderColor = ta.getColor(R.styleable.GlideImageView_giv_border_color, borderColor);
            circleShape = ta.getBoolean(R.styleable.GlideImageView_giv_shape_circle, circleShape);
            ta.recycle();
        }
    }


    private void drawBorder(Canvas canvas) {
        if (borderWidth > 0) {
            Paint borderPaint = new Paint();
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
            borderPaint.setAntiAlias(true);
            // The stroke is centered on the path, so radius (width - borderWidth) / 2 puts its
            // outer edge at the view edge: width 200 and border 4 give radius 98, a stroke from 96
            // to 100, meeting the disc of radius 96 drawn in drawCircleBitmap.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - borderWidth) / 2, borderPaint);
        }
    }

    private void drawCircleBitmap(Canvas canvas, Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // The offscreen layer keeps SRC_IN from compositing against what is already on the view's
        // canvas; restore merges the masked result back.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - borderWidth, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Each axis is scaled separately so the bitmap fills the whole view, stretching when
        // aspect ratios differ: a 100x50 bitmap in a 200x200 view scales by 2 and 4.
        float scaleWidth = ((float) (getWidth())) / bitmap.getWidth();
        float scaleHeight = ((float) (getHeight())) / bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap bit2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        canvas.drawBitmap(bit2, 0, 0, paint);
        canvas.restore();
    }

    /**
     * 加载图片 iv.loadResource(R.drawable.ic_test).loadUrl("url")
     *
     * @param resId 通过imageViewTarget加载资源
     */
    public GlideImageView loadResource(int resId) {
        imageLoader.loadResource(resId);
        return this;
    }

    public GlideImageView loadUrl(String url) {
        imageLoader.load(url);
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && getWidth() != 0 && getHeight() != 0) {
            // 是否为圆形
            if (circleShape) {
                // Circle mode bypasses super.onDraw, so the scale type and image matrix have no
                // effect on it.
                Bitmap b = toBitmap(drawable);
                drawCircleBitmap(canvas, b);
                drawBorder(canvas);
            } else {
                super.onDraw(canvas);
            }
        }
    }

    /**
     * Takes a color resource id, not a color value.
     */
    public void setBorderColor(int borderColorResId) {
        borderColor = getResources().getColor(borderColorResId);
        invalidate();
    }

    /**
     * Takes dp and stores the converted pixel width.
     */
    public void setBorderWidth(int dp) {
        borderWidth = AndroidUtils.dipToPx(dp);
        invalidate();
    }

    public void setShapeCircle(boolean circleShape) {
        this.circleShape = circleShape;
        invalidate();
    }
}
