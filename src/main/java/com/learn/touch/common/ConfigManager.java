/*
 * Holds the app-wide configuration and the local storage paths for pictures, canvases, images and
 * resources, as a singleton created on first use. Creating it builds the directory strings under
 * external storage and starts an asynchronous load of the last cached configuration, which arrives
 * through onLoaded. refreshConfig fetches fresh configuration over HTTP. onSuccess accepts only
 * the response to the latest request, keeps its data, writes it back to the cache under the same
 * CONFIG_INFO key and shows any notice as a toast. getConfigData returns null until one of these
 * paths has set a value.
 */
package com.learn.touch.common;

import android.os.Environment;
import android.text.TextUtils;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.FileUtils;
import com.learn.touch.app.LTApp;

/**
 * 配置管理
 */

public class ConfigManager implements RequestExecutor, CacheStore.LoadCallback {
    private static ConfigManager instance;
    private LTConfigBean.LTConfigData configData;
    /**
     * The latest config request. onSuccess compares against it by identity, so a response to an
     * earlier, cancelled request is ignored.
     */
    private Request configRequest;

    // 相册目录
    private final String picturesDir;
    // 画布目录
    private final String canvasDir;
    // 图片目录
    private final String imagesDir;
    // 资源目录
    private final String resourceDir;

    private final String externalDir = Environment.getExternalStorageDirectory().getPath();

    private ConfigManager() {
        // 相册路径
        picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + "Tutorly" + "/";
        // 画布目录
        canvasDir = externalDir + "/" + "Tutorly" + "/" + "canvas" + "/";
        // 图片目录
        imagesDir = externalDir + "/" + "Tutorly" + "/" + "images" + "/";
        // 资源目录
        resourceDir = externalDir + "/" + "Tutorly" + "/" + "resource" + "/";

        // The load finishes later on the main thread, so configData is still null when the
        // constructor returns.
        LTApp.resetConfiguration().loadObject("CONFIG_INFO", LTConfigBean.LTConfigData.class, this);
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            // Double-checked locking: the outer check skips the lock once the instance exists, and
            // the inner check stops two threads that both saw null from each building an instance.
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (request == configRequest) {
            LTConfigBean bean = (LTConfigBean) response.getData();
            // A missing bean or missing data leaves both the current configuration and the cache
            // unchanged.
            if (bean == null || null == bean.data) {
                return;
            }

            configData = bean.data;
            // Stored as JSON under the key the constructor loads, so the next launch starts from
            // this data.
            LTApp.resetConfiguration().putString("CONFIG_INFO", new com.google.gson.Gson().toJson(bean.data));
            if (!TextUtils.isEmpty(bean.data.notice)) {
                AndroidUtils.showToast(bean.data.notice);
            }
        }
    }

    @Override
    public void onFailure(Request request, Response response) {

    }

    @Override
    public void onLoaded(Object value) {
        // Anything that did not parse into LTConfigData, including the result for an absent cache,
        // becomes an empty config object, so callers get a non-null object with null fields.
        if (value != null && value instanceof LTConfigBean.LTConfigData) {
            configData = (LTConfigBean.LTConfigData) value;
        } else {
            configData = new LTConfigBean.LTConfigData();
        }
    }

    /**
     * 创建配置相关文件夹
     */
    public void createDirectories() {
        // Directories are created only here, not in the constructor.
        FileUtils.createDir(picturesDir);
        FileUtils.createDir(canvasDir);
        FileUtils.createDir(imagesDir);
        FileUtils.createDir(resourceDir);
    }

    /**
     * 画布文件夹路径
     * @param uuid
     */
    public String getCanvasPath(String uuid) {
        return canvasDir + uuid;
    }

    /**
     * 画布CVS文件路径
     * @param uuid
     */
    public String getCanvasCvsPath(String uuid) {
        // Example: uuid abc gives canvasDir + abc/canvas.canvas.cvs. uuid is not checked, so a
        // null one appears as the text null in the path.
        return canvasDir + uuid + "/" + "canvas.canvas.cvs";
    }

    /**
     * 画布媒体文件路径
     * @param uuid
     */
    public String getCanvasMediaPath(String uuid, String ossUuid) {
        // Only ossUuid is checked: null or empty throws a RuntimeException, while uuid is used as
        // given.
        if (TextUtils.isEmpty(ossUuid)) {
            throw new RuntimeException("uuid can not null");
        }

        // Example: uuid a and ossUuid b give canvasDir + a/canvas.media.b.jpg.
        return canvasDir + uuid + "/" + "canvas.media." + ossUuid + ".jpg";
    }

    /**
     * 画布音频文件路径
     * @param uuid
     */
    public String getCanvasVoicePath(String uuid) {
        return canvasDir + uuid + "/" + "canvas.voiceRecord.aac";
    }

    /**
     * 非画布媒体文件路径
     * @param uuid
     */
    public String getNonCanvasMediaPath(String uuid, String ossUuid) {
        if (TextUtils.isEmpty(ossUuid)) {
            throw new RuntimeException("uuid can not null");
        }

        // Lands in the same folder as canvas media and is told apart by the nonCanvas prefix.
        return canvasDir + uuid + "/" + "nonCanvas.media." + ossUuid + ".jpg";
    }

    /**
     * 非画布音频文件路径
     * @param uuid
     */
    public String getNonCanvasVoicePath(String uuid) {
        return canvasDir + uuid + "/" + "nonCanvas.voiceRecord.aac";
    }

    /**
     * 获取画布目录
     */
    public String getCanvasDir() {
        return canvasDir;
    }

    /**
     * 获取图片目录
     */
    public String getImagesDir() {
        return imagesDir;
    }

    /**
     * 获取资源目录
     */
    public String getResourceDir() {
        return resourceDir;
    }

    /**
     * 获取系统相册目录
     */
    public String getPicturesDir() {
        return picturesDir;
    }

    /**
     * 获取资源文件路径
     *
     * @return 返回资源文件路径
     */
    public String getResourcePath(String uuid) {
        return resourceDir + uuid;
    }

    /**
     * 刷新公共状态
     */
    public void refreshConfig() {
        // Cancels any earlier request, so only one config fetch is tracked at a time.
        if (configRequest != null) {
            LTApp.initInstance().getHttpService().cancel(configRequest, this, true);
        }

        // A GET with no parameters whose response is parsed as LTConfigBean.
        configRequest = HttpRequest.newGet(ApiConfig.getInstance().getBaseUrl() + "/common/config/index", null, LTConfigBean.class);
        LTApp.initInstance().getHttpService().execute(configRequest, this);
    }

    public LTConfigBean.LTConfigData getConfigData() {
        return configData;
    }
}
