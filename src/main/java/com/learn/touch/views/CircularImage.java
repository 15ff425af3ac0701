/*
 * ShapeImageView subclass whose createCircleBitmap override returns a bitmap the size of the view,
 * holding a filled, antialiased oval on a transparent background; the constructors only pass
 * through.
 */
package com.learn.touch.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/***
 * 圆形图片
 * 重写父类方法，获取圆形图片
 */

public class CircularImage  extends ShapeImageView {


    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * getWidth and getHeight must be positive here, because Bitmap.createBitmap throws
     * IllegalArgumentException for a zero size, as happens before layout.
     */
    @Override
    public Bitmap createCircleBitmap(){
        //创建一个和iamgeView等大的bitmap
        Bitmap bitmap = Bitmap.createBitmap(getWidth(),
                getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A default Paint fills in opaque black, so pixels inside the oval are opaque and those
        // outside stay transparent.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float width = (float) getWidth();
        float height = (float) getHeight();
        // 画一个铺满整个bitmap的椭圆
        canvas.drawOval(new RectF(0F, 0F, width, height), paint);
        return bitmap;
    }
}
