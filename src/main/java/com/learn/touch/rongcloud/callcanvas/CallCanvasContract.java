/*
 * Declares the two sides of the call-canvas screen. The abstract presenter takes back presses,
 * picked media, the pending interaction command and decoded canvas operations from the fragment.
 * The abstract view is itself a PresenterActivity over CallCanvasState, and the presenter can ask
 * it to open the media picker or to exit.
 */
package com.learn.touch.rongcloud.callcanvas;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.canvaspanel.model.DrawLine;
import com.learn.touch.canvaspanel.model.EraseLine;
import com.learn.touch.canvaspanel.model.MediaOperation;
import com.learn.touch.canvaspanel.model.SetCanvas;
import com.learn.touch.rongcloud.IMInteractionCommand;
import com.learn.touch.topic.TopicMedia;

public class CallCanvasContract {
    /**
     * CallCanvasFragment creates the concrete subtype, CallCanvasController, in createPresenter7
     * and feeds each of these callbacks from its lifecycle, activity results and RongCloudManager
     * listeners.
     */
    abstract static class CallCanvasPresenter extends BaseView<CallCanvasView> {

        public CallCanvasPresenter(CallCanvasView view) {
            super(view);
        }

        public abstract void handleBack();
        public abstract void onTopicMedia(TopicMedia media);
        public abstract void onInteractionCommand(String topicId, IMInteractionCommand interactionCommand);
        public abstract void onDrawLine(DrawLine drawLine);
        public abstract void onEraseLine(EraseLine eraseLine);
        public abstract void onSetCanvas(SetCanvas setCanvas);
        public abstract void onMediaOperation(MediaOperation mediaOperation);
    }

    /**
     * CallCanvasFragment implements this: handleExit either ends the call through the loader or
     * finishes the activity.
     */
    abstract static class CallCanvasView extends PresenterActivity<CallCanvasPresenter, CallCanvasState> {

        public abstract void openMediaPicker();
        public abstract void handleExit();
    }
}
