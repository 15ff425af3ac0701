/*
 * Declares the canvas panel's two paired roles as nested abstract classes: a presenter bound to a
 * CanvasFragmentBase view, and a view that is a PresenterActivity over CanvasPresenter and
 * CanvasModel. The view side calls initCanvas during setup, closePenPanel and isModified on back,
 * addMedia when a medium is picked and getCanvas on submit. The remaining view methods cover
 * orientation, media selection, submit, cancel and the media picker.
 */
package com.learn.touch.canvaspanel;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.canvaspanel.model.DrawCanvas;
import com.learn.touch.canvaspanel.model.DrawMedia;
import com.learn.touch.topic.TopicMedia;

/**
 * 画板contract
 */
public class CanvasContract {

    /**
     * Presenter side; its type parameter makes the bound view a CanvasFragmentBase.
     */
    abstract static class CanvasPresenter extends BaseView<CanvasFragmentBase> {

        public CanvasPresenter(CanvasFragmentBase view) {
            super(view);
        }

        /**
         * 初始化画板
         */
        public abstract boolean initCanvas(int type, String topicId, String parentId);

        /**
         * 获取画板
         */
        public abstract DrawCanvas getCanvas();

        /**
         * Closes the pen panel if it is open; returns whether it was.
         */
        public abstract boolean closePenPanel();

        /**
         * 是否有修改
         */
        public abstract boolean isModified();

        /**
         * 是否可多选媒资
         */
        public abstract boolean isMultiMedia();

        /**
         * 添加新媒资
         */
        public abstract void addMedia(TopicMedia media);
    }

    abstract static class CanvasFragmentBase
            extends PresenterActivity<CanvasPresenter, CanvasModel> {

        /**
         * 设置是否横向
         */
        public abstract void setHorizontal(boolean horizontal);

        /**
         * 恢复已选媒资
         */
        public abstract void restoreSelectedMedias(DrawMedia[] draws);

        /**
         * 提交
         */
        public abstract void submit();

        /**
         * 取消编辑
         */
        public abstract void cancel();

        /**
         * 选择媒资
         */
        public abstract void openMediaPicker();

        /**
         * 清空已选媒资
         */
        public abstract void clearSelectedMedias();
    }
}
