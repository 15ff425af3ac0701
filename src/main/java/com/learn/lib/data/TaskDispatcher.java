package com.learn.lib.data;

public interface TaskDispatcher<T extends Request, R extends Result2, H extends TaskListener<T, R>> {

    /**
     * Runs the request and reports its outcome to the listener's success or failure callback.
     */
    void execute(T request, H listener);

    /**
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     *                              task should be interrupted; otherwise, in-progress tasks are allowed
     *                              to complete
     */
    void cancel(T request, H listener, boolean mayInterruptIfRunning);

}
