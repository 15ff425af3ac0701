/*
 * Fetches a topic's canvas, voice and media files into local paths from ConfigManager on a
 * background AsyncTask, then reports the result with the topic to a callback. download checks the
 * topic, cancels any running task, wipes and recreates the topic's canvas directory, and starts a
 * new task. The task works in a fixed order and stops at the first failure. onPostExecute delivers
 * the result on the main thread, and a cancelled task does not deliver.
 */
package com.learn.touch.topic;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.FileUtils;
import com.learn.touch.common.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 封装帖子资源下载
 */
public class TopicResourceDownloader {

    private ResourceDownloadTask task;
    private DownloadResultCallback callback;

    public TopicResourceDownloader(DownloadResultCallback callback) {
        this.callback = callback;
    }

    /**
     * A cancelled AsyncTask skips onPostExecute, so no callback follows a cancel.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public void download(Topic topic, boolean force) {

        // A topic without resources, or with neither part, returns with no callback at all.
        if (topic == null || topic.resource == null) {
            return;
        }

        if (topic.resource.canvas == null && topic.resource.nonCanvas == null) {
            return;
        }

        // topicId becomes a directory name, so an id with separators, or "." or "..", is refused
        // before anything is deleted.
        if (!isPlainName(topic.topicId)) {
            return;
        }

        if (task != null) {
            task.cancel(true);
            task = null;
        }

        // 清空并重建帖子资源目录
        FileUtils.delete(ConfigManager.getInstance().getCanvasPath(topic.topicId));
        // Recreates the emptied directory so later FileOutputStreams have a parent.
        new File(ConfigManager.getInstance().getCanvasPath(topic.topicId)).mkdirs();

        task = new ResourceDownloadTask(topic, force, callback);
        task.execute();
    }

    /**
     * 判断名称是否为单一文件名(不含目录层级)
     */
    private static boolean isPlainName(String name) {
        // A null name passes, so a null id reaches ConfigManager unchanged.
        if (name == null) {
            return true;
        }
        // Example: "a/b" has getName "b", which differs, so it fails; "clip01" equals its own name
        // and passes.
        return new File(name).getName().equals(name) && !".".equals(name) && !"..".equals(name);
    }


    private static class ResourceDownloadTask extends AsyncTask<Void, Void, Boolean> {
        private boolean force;
        private Topic topic;
        private DownloadResultCallback callback;

        private ResourceDownloadTask(Topic topic, boolean force, DownloadResultCallback callback) {
            this.topic = topic;
            this.force = force;
            this.callback = callback;
        }

        private boolean downloadFile(String url, String localPath) {

            // An empty URL or a cancelled task counts as success, so an absent file is simply
            // skipped.
            if (TextUtils.isEmpty(url) || isCancelled()) {
                return true;
            }

            byte[] buffer = new byte[1024 * 50];
            FileOutputStream fos = null;

            HttpURLConnection urlCon = null;
            InputStream is = null;

            try {
                // The file is created before connecting; a failed request removes it again so no
                // empty or partial file stays at localPath.
                fos = new FileOutputStream(localPath);

                urlCon = (HttpURLConnection) AndroidUtils.openConnection2(url);
                urlCon.setDoInput(true);
                urlCon.setRequestMethod("GET");
                // 15-second connect and read limits; a timeout throws and takes the failure path.
                urlCon.setConnectTimeout(15 * 1000);
                urlCon.setReadTimeout(15 * 1000);
                urlCon.connect();

                is = urlCon.getInputStream();
                for (int read; (read = is.read(buffer, 0, buffer.length)) != -1; ) {
                    fos.write(buffer, 0, read);
                }

                fos.flush();
                return true;
            } catch (Exception e) {
                AndroidUtils.debugPrint("httpGetFile false: " + url);
                new File(localPath).delete();
                return false;
            } finally {
                // Close errors are only printed and leave the returned value unchanged.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (urlCon != null) {
                        urlCon.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        protected Boolean downloadAll(Void... params) {

            // Non-canvas media are fetched only when force is true; force does not affect the
            // other files.
            if (force && topic.resource.nonCanvas != null && topic.resource.nonCanvas.media != null && topic.resource.nonCanvas.media.length > 0) {
                for (TopicMedia media : topic.resource.nonCanvas.media) {
                    // A media id with directory parts aborts the whole task with false.
                    if (!isPlainName(media.id)) {
                        return false;
                    }
                    String path;
                    if (media.type == 2) {
                        path = ConfigManager.getInstance().getResourcePath(media.id);
                    } else {
                        path = ConfigManager.getInstance().getNonCanvasMediaPath(topic.topicId, media.id);
                    }

                    // Media already on disk are kept, so a type 2 resource present from earlier is
                    // not fetched again.
                    if (new File(path).exists()) {
                        continue;
                    }

                    if (!downloadFile(media.url, path)) {
                        return false;
                    }

                }
            }

            // Without a canvas only the non-canvas voice remains; with a canvas, this method never
            // fetches the non-canvas voice.
            if (topic.resource.canvas == null) {
                if (topic.resource.nonCanvas == null) {
                    return true;
                }

                if (!downloadFile(topic.resource.nonCanvas.voiceRecord, ConfigManager.getInstance().getNonCanvasVoicePath(topic.topicId))) {
                    return false;
                }

                return true;
            }

            TopicCanvas canvas = topic.resource.canvas;

            // Canvas file, then canvas voice, then canvas media; each step stops the task on
            // failure.
            if (!downloadFile(canvas.canvas, ConfigManager.getInstance().getCanvasCvsPath(topic.topicId))) {
                return false;
            }

            if (!downloadFile(canvas.voiceRecord, ConfigManager.getInstance().getCanvasVoicePath(topic.topicId))) {
                return false;
            }

            if (canvas.media != null && canvas.media.length > 0) {
                for (int i = 0; i < canvas.media.length; i++) {
                    if (!isPlainName(canvas.media[i].id)) {
                        return false;
                    }
                    String path;
                    if (canvas.media[i].type == 2) {
                        path = ConfigManager.getInstance().getResourcePath(canvas.media[i].id);
                    } else {
                        path = ConfigManager.getInstance().getCanvasMediaPath(topic.topicId, canvas.media[i].id);
                    }

                    // Existing files are skipped, as in the non-canvas loop.
                    if (new File(path).exists()) {
                        continue;
                    }

                    if (!downloadFile(canvas.media[i].url, path)) {
                        return false;
                    }
                }
            }

            return true;
        }

        protected void deliver(Boolean isSuccess) {
            if (callback != null) {
                // Hands back the same Topic so one callback can serve downloads of several topics.
                callback.onResult(isSuccess, topic);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return downloadAll(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            deliver(aBoolean);
        }
    }


    public interface DownloadResultCallback {
        void onResult(boolean isSuccess, Topic topic);
    }
}
