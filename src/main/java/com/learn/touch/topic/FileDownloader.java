/*
 * Downloads a set of URLs to local file paths on a background AsyncTask and reports one overall
 * result to a callback. download replaces any running task with a new one. The task fetches each
 * entry in map order and stops at the first failure. onPostExecute then hands the boolean to the
 * callback on the main thread. A null or empty map reports false at once without starting a task.
 */
package com.learn.touch.topic;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

public class FileDownloader {
    private DownloadTask task;
    private DownloadCallback callback;

    public FileDownloader(DownloadCallback callback) {
        this.callback = callback;
    }

    public void download(Map<String, String> urlMap) { //  url -> 本地路径

        if (urlMap == null || urlMap.size() == 0) {
            if (callback != null) {
                callback.onFinished(false);
            }
            return;
        }

        // A cancelled AsyncTask does not run onPostExecute, so only the newest task reports to the
        // callback.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        task = new DownloadTask(urlMap, callback);
        task.execute();
    }


    private static class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        private Map<String, String> urls;
        private DownloadCallback callback;

        private DownloadTask(Map<String, String> urls, DownloadCallback callback) {
            this.urls = urls;
            this.callback = callback;
        }

        private boolean downloadFile(String url, String localPath) {

            // An empty URL or a cancelled task counts as success, so the loop moves on without
            // writing a file.
            if (TextUtils.isEmpty(url) || isCancelled()) {
                return true;
            }

            // Each read fills at most 51200 bytes.
            byte[] buffer = new byte[1024 * 50];
            FileOutputStream fos = null;

            HttpURLConnection urlCon = null;
            InputStream is = null;

            try {
                // The target file is created before connecting; a failed request removes it again so
                // no empty or partial file stays at localPath.
                fos = new FileOutputStream(localPath);

                urlCon = (HttpURLConnection) AndroidUtils.openConnection2(url);
                urlCon.setDoInput(true);
                urlCon.setRequestMethod("GET");
                // 15-second limits for connecting and for each read; hitting one throws and takes
                // the failure path below.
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
                // Errors while closing are only printed and do not change the value already
                // returned.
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
            Set<Map.Entry<String, String>> entries = urls.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                // Entries whose key is empty or does not begin with "http" are skipped and do not
                // count as failures.
                if (TextUtils.isEmpty(entry.getKey()) || !entry.getKey().startsWith("http")) {
                    continue;
                }

                // Removes an earlier copy at the target path before the new one is fetched.
                FileUtils.delete(entry.getValue());

                if (!downloadFile(entry.getKey(), entry.getValue())) {
                    // Stops at the first failed entry; files fetched before it stay on disk.
                    return false;
                }
            }
            return true;
        }

        protected void deliver(Boolean isSuccess) {
            if (callback != null) {
                callback.onFinished(isSuccess);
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


    public interface DownloadCallback {
        void onFinished(boolean isSuccess);
    }
}
