/*
 * Runs HTTP requests on a shared thread pool, with at most one running task per Request, and
 * delivers each result at most once. execute registers a task in runningTasks and starts it only
 * when none is registered for that request. The task fills in the param source and base URL just
 * before the network call. On completion it delivers only if it is still the registered task, then
 * notifies the optional ResponseCallback. cancel removes and cancels a task only for the matching
 * executor, and subclasses may supply a base URL or a different task.
 */
package com.learn.lib.data.http.impl;

import com.learn.lib.data.ParamsProvider;
import com.learn.lib.data.TaskListener;
import com.learn.lib.data.http.CallbackDispatcher;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.ResponseCallback;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestDispatcher implements CallbackDispatcher {
    //为2的整数倍
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAXIMUM_POOL_SIZE = 8;
    private static final int KEEP_ALIVE = 30;//second
    /**
     * Keyed by the Request object, so matching follows that type's equals and hashCode.
     */
    private ConcurrentHashMap<Request, ExecuteTask> runningTasks = new ConcurrentHashMap<>();
    /**
     * Because the queue is unbounded, extra tasks wait while the four core threads are busy;
     * ThreadPoolExecutor adds threads beyond the core only when the queue refuses a task.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    private ParamsProvider paramSource;
    private ResponseCallback callback;

    public RequestDispatcher(ParamsProvider paramSource) {
        this.paramSource = paramSource;
    }

    protected ExecuteTask createTask(Request request, RequestExecutor executor) {
        return new ExecuteTask(request, executor);
    }

    protected String getBaseUrl() {
        // A null base leaves every request URL unchanged; subclasses override this to supply a
        // prefix.
        return null;
    }

    @Override
    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void cancel(Request request, RequestExecutor executor, boolean mayInterruptIfRunning) {
        ExecuteTask task = runningTasks.get(request);
        // The executor is compared by identity, so only the listener that started the task can
        // cancel it.
        if (task != null && task.getExecutor() == executor) {
            // remove(key, value) avoids dropping a different task registered under the same
            // request; once removed, deliverResult finds nothing and no result is delivered.
            runningTasks.remove(request, task);
            task.cancel(mayInterruptIfRunning);
        }
    }

    public void dispatch(com.learn.lib.data.Request request, TaskListener listener) {
        execute((Request) request, (RequestExecutor) listener);
    }

    public void execute(Request request, RequestExecutor executor) {
        ExecuteTask task = createTask(request, executor);
        // A second execute for a request that is still running is ignored, and that second
        // executor never receives a result.
        if (runningTasks.putIfAbsent(request, task) == null) {
            // Runs on this dispatcher's own pool rather than AsyncTask's default executor.
            task.executeOnExecutor(this.executor, new Void[0]);
        }

    }

    protected class ExecuteTask extends RequestTask {

        public ExecuteTask(Request request, RequestExecutor executor) {
            super(request, executor);
        }

        @Override
        protected Response doRequest(Void... params) {
            // Runs on the background thread right before doRequest builds the URL, so every task
            // uses the dispatcher's current provider and base.
            getRequest().setParamSource(paramSource);
            getRequest().setBaseUrl(getBaseUrl());
            return super.doRequest(params);
        }

        @Override
        protected void deliverResult(Response result) {
            // remove returns false when the task was cancelled or replaced, and the result is then
            // dropped silently.
            if (runningTasks.remove(getRequest(), this)) {
                super.deliverResult(result);
                if (callback != null) {
                    // Runs after onFailure as well as after onSuccess, passing the errno either
                    // way.
                    callback.onSuccess(getRequest(), result.getErrno());
                }
            }
        }
    }
}
