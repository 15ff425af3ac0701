/*
 * Pairs an abstract host page, which owns confirm(), with an abstract panel that holds that host.
 * The host creates the panel and calls it to set the save path, save the drawing and close its
 * open pen picker.
 */
package com.learn.touch.canvassimple;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class CanvasFragmentContract {

    abstract static class CanvasFragmentBase extends PresenterActivity<CanvasPresenter, CanvasModel> {

        public abstract void confirm();
    }

    abstract static class CanvasPresenter extends BaseView<CanvasFragmentBase> {

        public CanvasPresenter(CanvasFragmentBase fragment) {
            super(fragment);
        }

        public abstract void setSavePath (String path);

        public abstract boolean save();

        public abstract boolean closePanel();

    }
}
