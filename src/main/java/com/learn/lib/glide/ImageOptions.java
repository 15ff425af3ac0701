package com.learn.lib.glide;

import android.graphics.drawable.Drawable;

import com.a.a.c.b.h;
import com.a.a.g.e;
import com.a.a.g_2;
import com.learn.lib.glide.circle.CircleCrop;

/**
 * Library-neutral load settings, turned into the image library's options by build().
 */
public class ImageOptions {

    // 图片优先级
    public static enum Priority {
        NORMAL,
        HIGH,
        LOW
    }

    // 缓存策略
    public static enum CacheStrategy {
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
     * Each image uses the first source that is set: explicit drawable, then resource id, then the
     * GlideDefaults value. A zero id counts as unset.
     */
    public e build() {
        e options = new e();
        if (placeholder != null) {
            options = options.a(placeholder);
        } else if (placeholderResId != 0) {
            options = options.a(placeholderResId);
        } else if (GlideDefaults.getPlaceholderResId() != 0) {
            options = options.a(GlideDefaults.getPlaceholderResId());
        }
        if (errorDrawable != null) {
            options = options.b(errorDrawable);
        } else if (errorResId != 0) {
            options = options.b(errorResId);
        } else if (GlideDefaults.getErrorResId() != 0) {
            options = options.b(GlideDefaults.getErrorResId());
        }
        // DEFAULT adds nothing, leaving the library's own cache strategy in place.
        if (cacheStrategy == CacheStrategy.DATA) {
            options = options.b(h.c);
        } else if (cacheStrategy == CacheStrategy.RESOURCE) {
            options = options.b(h.d);
        } else if (cacheStrategy == CacheStrategy.ALL) {
            options = options.b(h.a);
        } else if (cacheStrategy == CacheStrategy.NONE) {
            options = options.b(h.b);
        }
        // NORMAL adds nothing and keeps the priority the library uses by default.
        if (priority == Priority.HIGH) {
            options = options.a(g_2.HIGH);
        } else if (priority == Priority.LOW) {
            options = options.a(g_2.LOW);
        }
        // Circle crop is applied last, after all other options.
        return circleCrop ? options.a(new CircleCrop()) : options;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ImageOptions setCacheStrategy(CacheStrategy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
        return this;
    }
}
