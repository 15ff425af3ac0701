package com.learn.lib.glide;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;

public class ImageViewTarget implements RequestListener<Drawable>, ImageLoader {

    /**
     * Weak so a pending loader does not keep the view alive; once the view is collected, new loads
     * are skipped and callbacks pass null.
     */
    private WeakReference<ImageView> imageViewRef = null;

    private Handler mainHandler = null;

    // 图片加载回调
    private LoadListener listener = null;

    private ImageViewTarget(ImageView iv) {
        imageViewRef = new WeakReference<>(iv);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private ImageView getImageView() {
        return imageViewRef != null ? imageViewRef.get() : null;
    }

    public static ImageLoader create(ImageView iv) {
        return new ImageViewTarget(iv);
    }

    /**
     * 指定imageView加载
     *
     * @param iv           图片控件
     * @param model        资源
     * @param imageOptions 加载选项
     */
    private void loadInto(ImageView iv, Object model, ImageOptions imageOptions) {
        if (iv != null && model != null) {
            // Without options, a fresh default ImageOptions still supplies the GlideDefaults
            // placeholder and error images.
            if (imageOptions == null) {
                Glide
                        .with(iv)
                        .load(model)
                        .apply(new ImageOptions().build())
                        .listener(this)
                        .into(iv);
            } else {
                Glide
                        .with(iv)
                        .load(model)
                        .apply(imageOptions.build())
                        .listener(this)
                        .into(iv);
            }
        }
    }


    private Uri buildResourceUri(int resourceId) {
        if (getImageView() != null && getImageView().getContext() != null) {
            String packageName = getImageView().getContext().getPackageName();
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName
                    + "/" + resourceId);
        } else return null;
    }


    @Override
    public void loadResource(int resourceId) {
        loadResource(resourceId, null);
    }

    public void loadResource(int resourceId, ImageOptions options) {
        Uri resourceUri = buildResourceUri(resourceId);
        loadInto(getImageView(), resourceUri, options);
    }

    @Override
    public void load(String path) {
        // 磁盘缓存只保存最终图片
        load(path, new ImageOptions().setCacheStrategy(ImageOptions.CacheStrategy.RESOURCE));
    }

    public void load(String path, ImageOptions options) {
        if (path != null && path.startsWith("http")) {
            loadInto(getImageView(), path, options);
        } else {
            loadInto(getImageView(), "file://" + path, options);
        }
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The view is fetched when the posted task runs, so it may be null by then.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadComplete(getImageView(), true);
                }
            }
        });
        // Returning false lets Glide still set the drawable on the target itself.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadComplete(getImageView(), false);
                }
            }
        });
        // False lets Glide show the error drawable as usual.
        return false;
    }
}
