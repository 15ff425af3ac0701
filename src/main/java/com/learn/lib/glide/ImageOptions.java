/*
 * Collects per-request image settings and translates them into a Glide RequestOptions in build,
 * filling placeholder and error images from GlideDefaults when none is set here.
 */
package com.learn.lib.glide;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.learn.lib.glide.circle.CircleCrop;

public class ImageOptions {

    // 图片优先级
    public static enum Priority {
        NORMAL,
        HIGH,
        LOW
    }

    // 缓存策略
    public static enum CacheStrategy {
        /**
         * DEFAULT sets no disk cache strategy, leaving Glide's own default in effect.
         */
        DEFAULT,  // 通用
        DATA,     // 保存原始图片
        RESOURCE, // 保存最终图片
        ALL,      // 保存原始图片和最终图片
        NONE      // 都不保存
    }

    private Drawable placeholder;

    private int placeholderResId;

    private Drawable errorDrawable;

    private int errorResId;

    // 缓存策略
    private CacheStrategy cacheStrategy = CacheStrategy.DEFAULT;

    // 图片加载优先级
    private Priority priority = Priority.NORMAL;

    private boolean circleCrop = false; // 圆形

    public ImageOptions() {
        super();
    }

    /**
     * Placeholder and error each use the first available source: an explicit drawable, then this
     * object's resource id, then the GlideDefaults id, where zero means unset. Priority NORMAL,
     * like cache DEFAULT, adds nothing to the options.
     */
    public RequestOptions build() {
        RequestOptions options = new RequestOptions();
        if (placeholder != null) {
            options = options.placeholder(placeholder);
        } else if (placeholderResId != 0) {
            options = options.placeholder(placeholderResId);
        } else if (GlideDefaults.getPlaceholderResId() != 0) {
            options = options.placeholder(GlideDefaults.getPlaceholderResId());
        }
        if (errorDrawable != null) {
            options = options.error(errorDrawable);
        } else if (errorResId != 0) {
            options = options.error(errorResId);
        } else if (GlideDefaults.getErrorResId() != 0) {
            options = options.error(GlideDefaults.getErrorResId());
        }
        if (cacheStrategy == CacheStrategy.DATA) {
            options = options.diskCacheStrategy(DiskCacheStrategy.DATA);
        } else if (cacheStrategy == CacheStrategy.RESOURCE) {
            options = options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        } else if (cacheStrategy == CacheStrategy.ALL) {
            options = options.diskCacheStrategy(DiskCacheStrategy.ALL);
        } else if (cacheStrategy == CacheStrategy.NONE) {
            options = options.diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        if (priority == Priority.HIGH) {
            options = options.priority(com.bumptech.glide.Priority.HIGH);
        } else if (priority == Priority.LOW) {
            options = options.priority(com.bumptech.glide.Priority.LOW);
        }
        // Each RequestOptions call returns the options to keep using, so results are reassigned;
        // circle cropping adds a CircleCrop transform as the final step.
        return circleCrop ? options.transform(new CircleCrop()) : options;
    }

    /**
     * Returns this so it can be chained straight into a load call, as ImageViewTarget.load does.
     */
    public ImageOptions setCacheStrategy(CacheStrategy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
        return this;
    }
}
