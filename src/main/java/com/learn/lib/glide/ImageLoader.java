package com.learn.lib.glide;

/**
 * Loading entry point used by GlideImageView and implemented by ImageViewTarget.
 */
public interface ImageLoader {

    /**
     * @param resourceId 加载资源
     */
    void loadResource(int resourceId);

    /**
     * @param path 加载网络或者本地图片
     */
    void load(String path);
}
