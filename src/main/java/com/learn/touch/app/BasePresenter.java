/*
 * Holds the model a presenter works on: load fills it with data, and destroy hands off to release
 * for subclass cleanup.
 */
package com.learn.touch.app;

public abstract class BasePresenter<M extends BaseModel> {
    private final M model;

    protected BasePresenter(M model) {
        this.model = model;
    }

    public abstract void load();

    public final M getModel() {
        return model;
    }

    public void destroy() {
        release();
    }

    public abstract void release();
}
