/*
 * Ties a presenter to the model of an MVP fragment: the model comes from a presenter created
 * either from a URI or from a restored model. That presenter loads data on retry and after a
 * successful login, and it is destroyed in onDestroy.
 */
package com.learn.touch.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.learn.touch.login.LoginManager;

public abstract class PresenterActivity<V extends BaseView, M extends BaseModel> extends MvpFragment<V, M> {
    private BasePresenter<M> presenter2 = null;

    protected abstract BasePresenter<M> createPresenter(Uri uri);

    protected abstract BasePresenter<M> createPresenter(M model);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the screen started with request code 9121 returns OK, data is reloaded only if the
        // user is now logged in.
        if (requestCode == 9121
                && resultCode == Activity.RESULT_OK) {
            if (LoginManager.getInstance().isLoggedIn()) {
                reloadData();
            }
        }
    }

    @Override
    protected final M createModel(Uri uri) throws IllegalArgumentException {
        // Both model paths create the presenter first, so the presenter owns the model that
        // MvpFragment then uses.
        presenter2 = createPresenter(uri);
        return presenter2.getModel();
    }

    @Override
    public void onDestroy() {
        if (getPresenter2() != null) {
            getPresenter2().destroy();
        }
        super.onDestroy();
    }

    @Override
    protected final M restoreModel(M model) {
        presenter2 = createPresenter(model);
        return presenter2.getModel();
    }

    protected BasePresenter<M> getPresenter2() {
        return presenter2;
    }

    protected void reloadData() {
        // Sets state 12 before loading, the same steps onRetry takes.
        setState(12);
        getPresenter2().load();
    }

    @Override
    protected void onRetry() {
        setState(12);
        getPresenter2().load();
    }
}
