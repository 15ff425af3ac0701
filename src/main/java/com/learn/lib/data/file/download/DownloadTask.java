/*
 * Downloads one request's remote URL into its local path with an HTTP GET on an AsyncTask worker
 * thread, then reports back on the main thread. download writes the body in 100 KB reads and
 * publishes the running byte count after each read. It returns a FileResultImpl whose error code
 * says how the download ended: 0 for success, -1 when the URL or local path is empty, -2 when
 * connecting, reading or writing throws, and -3 when the finished file is empty. onProgressUpdate
 * and onPostExecute pass progress and the result to the listener through overridable deliver
 * methods.
 */
package com.learn.lib.data.file.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.learn.lib.R;
import com.learn.lib.app.RouterApplication;
import com.learn.lib.data.file.FileListener;
import com.learn.lib.data.file.FileRequest;
import com.learn.lib.data.file.FileResult;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DownloadTask extends AsyncTask {

    private FileRequest request;
    private FileListener listener;

    public DownloadTask(FileRequest request, FileListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public FileRequest getRequest() {
        return request;
    }

    protected FileResult download(Void... params) {
        FileResult result;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        long errno = 0, start = System.currentTimeMillis();
        String errmsg = null;
        // The check uses the bare URL, while the connection below uses getRemoteUrl, which may add
        // parameters.
        if (!TextUtils.isEmpty(request.getUrl()) && !TextUtils.isEmpty(request.getLocalPath())) {
            File downloadFile = new File(request.getLocalPath());
            // 删除之前下载文件
            if (downloadFile.exists()) {
                downloadFile.delete();
            }

            byte[] bytes = new byte[100 * 1024];
            try {
                // The output file is opened before connecting, so a connection failure still
                // leaves an empty file; the cleanup below removes it unless the task was
                // cancelled.
                fos = new FileOutputStream(request.getLocalPath());
                conn = (HttpURLConnection) AndroidUtils.openConnection2(request.getRemoteUrl());
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                conn.connect();
                inputStream = conn.getInputStream();
                // getContentLength returns -1 when the server sends no length, and that value is
                // passed on as the total in every progress update.
                int total = conn.getContentLength(), transfered = 0, bytesRead;
                // A cancelled download stops at its next read.
                while (!isCancelled() && (bytesRead = inputStream.read(bytes, 0, bytes.length)) != -1) {
                    fos.write(bytes, 0, bytesRead);
                    transfered += bytesRead;
                    // For example, reads of 102400 and then 51200 bytes publish 102400 and then
                    // 153600, each with the same total.
                    publishProgress(new Integer[]{transfered, total});
                }
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                errno = -2;
                errmsg = RouterApplication.getInstance().getString(R.string.file_error_2);
            } finally {
                // 关闭流
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 下载结束再判断文件，是否有效is failure
            if (errno == 0 && downloadFile.length() == 0) {
                errno = -3;
                errmsg = RouterApplication.getInstance().getString(R.string.file_error_3);
            }
            // clean if failure
            if (errno != 0 && !isCancelled()) {
                // Failed downloads leave no partial file behind. A cancelled one leaves the path
                // alone: the canceller removed its file, and a replacing download may write there.
                FileUtils.delete(request.getLocalPath());
            }
            // The duration is measured from entry into download, in milliseconds, and includes
            // connecting and cleanup.
            result = new FileResultImpl(request.getLocalPath(), errno, errmsg, System.currentTimeMillis() - start);
            AndroidUtils.debugPrint(result.toString());
        } else {
            result = FileResultImpl.createFailure();
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return download((Void[]) params);
    }

    /**
     * Android calls this on the main thread and skips it for a cancelled task, so a cancelled
     * download reports nothing here.
     */
    @Override
    protected void onPostExecute(Object result) {
        deliverResult((FileResult) result);
    }

    protected void deliverResult(FileResult result) {
        // Only error code 0 counts as success; every negative code set by download goes to
        // onFailure.
        if (result.getErrorCode() == 0) {
            listener.onSuccess(request, result);
        } else {
            listener.onFailure(request, result);
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        deliverProgress((Integer[]) values);
    }

    protected void deliverProgress(Integer... values) {
        // values[0] is the byte count written so far and values[1] is the content length, as
        // published by download.
        if (values != null && values.length > 0) {
            listener.onProgress(request, values[0], values[1]);
        }
    }

    public FileListener getListener() {
        return listener;
    }

}
