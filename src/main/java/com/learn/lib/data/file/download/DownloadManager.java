/*
 * Runs file downloads on a thread pool and tracks them in a map keyed by request, so each request
 * has at most one registered task. submit registers a task and starts it. On the worker thread,
 * the task attaches the common parameters before downloading. When it completes, it delivers the
 * result only if it can still remove its own map entry. cancel removes the entry first, so a
 * cancelled or replaced task never reaches its listener.
 */
package com.learn.lib.data.file.download;

import com.learn.lib.data.ParamsProvider;
import com.learn.lib.data.Request;
import com.learn.lib.data.TaskListener;
import com.learn.lib.data.file.DownloadDispatcher;
import com.learn.lib.data.file.FileListener;
import com.learn.lib.data.file.FileRequest;
import com.learn.lib.data.file.FileResult;
import com.learn.lib.util.FileUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager implements DownloadDispatcher {

    private ThreadPoolExecutor executor;
    private ParamsProvider provider;
    private ConcurrentHashMap<FileRequest, RequestTask> tasks = new ConcurrentHashMap<>();

    public DownloadManager(ParamsProvider provider) {
        // With an unbounded queue, at most four downloads run at once and the rest wait in order.
        executor = new ThreadPoolExecutor(4, 8, 30L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        this.provider = provider;
    }

    protected RequestTask newTask(FileRequest request, FileListener listener) {
        return new RequestTask(request, listener);
    }

    @Override
    public void cancel(FileRequest request, FileListener listener, boolean mayInterruptIfRunning) {
        RequestTask task = tasks.get(request);
        // The listener is compared by identity, so a cancel call with a different listener object
        // leaves the task running.
        if (task != null && task.getListener() == listener) {
            tasks.remove(request, task);
            task.cancel(mayInterruptIfRunning);
            // The partial file goes now, before a replacing download can write to the same path.
            FileUtils.delete(request.getLocalPath());
        }
    }

    @Override
    public void execute(FileRequest request, FileListener listener) {
        submit((FileRequest) request, (FileListener) listener);
    }

    public void submit(FileRequest request, FileListener listener) {
        RequestTask task = newTask(request, listener);
        // A second submit for a request that is still registered is dropped: its new task never
        // starts and its listener gets no callback.
        if (tasks.putIfAbsent(request, task) == null) {
            task.executeOnExecutor(executor, new Void[0]);
        }
    }

    // 请求任务
    protected class RequestTask extends DownloadTask {

        public RequestTask(FileRequest request, FileListener listener) {
            super(request, listener);
        }

        @Override
        protected FileResult download(Void... params) {
            // 为此请求添加通用参数
            if (provider != null) {
                // This is set here, on the worker thread, before the parent builds the remote URL
                // from the request.
                getRequest().setParams(provider);
            }
            return super.download(params);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return download((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((FileResult) result);
        }

        @Override
        protected void deliverResult(FileResult result) {
            // The entry is removed only if the map still holds this very task, so results of
            // cancelled or superseded tasks are dropped; a delivered result frees the request for
            // a new submit.
            if (tasks.remove(getRequest(), this)) {
                super.deliverResult(result);
            }
        }

    }

}
