/*
 * Model for the simple canvas page, holding the file path its drawing is saved to.
 * CanvasModelProvider wraps a model for the page's createPresenter methods, either a new one or
 * one passed in.
 */
package com.learn.touch.canvassimple;

import android.net.Uri;

import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.common.ConfigManager;

public class CanvasModel extends BaseModel {

    public String thumbName;

    public CanvasModel(Uri keyUri) {
        super();
        // The images directory plus the current milliseconds, with no extension, so the name
        // follows each model's creation time.
        thumbName = ConfigManager.getInstance().getImagesDir() + System.currentTimeMillis();
        setState(2);
    }

    static class CanvasModelProvider extends BasePresenter<CanvasModel> {

        protected CanvasModelProvider(Uri keyUri) {
            super(new CanvasModel(keyUri));
        }

        protected CanvasModelProvider(CanvasModel model) {
            super(model);
        }

        @Override
        public void load() {

        }

        @Override
        public void release() {

        }
    }
}
