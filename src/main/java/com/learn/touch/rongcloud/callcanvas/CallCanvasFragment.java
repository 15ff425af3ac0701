/*
 * Hosts a call's shared canvas. The screen works through a controller that receives user and
 * remote canvas events, and a CallCanvasState loader, reached through getPresenter2, that
 * downloads the topic or sends the start and end requests. Between onCreate and onDestroy the
 * fragment listens to RongCloudManager for call state and canvas operations. Each operation is
 * decoded by its type into a drawing, erase, canvas or media object for the controller; media ones
 * are resolved to a local file, downloaded if needed. Media picked in the picker comes back
 * through onActivityResult and is merged into the model's questionMedia and mediaUrls, which later
 * media operations look up by id.
 */
package com.learn.touch.rongcloud.callcanvas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.canvaspanel.model.CanvasOperation;
import com.learn.touch.canvaspanel.model.DrawLine;
import com.learn.touch.canvaspanel.model.EraseLine;
import com.learn.touch.canvaspanel.model.MediaOperation;
import com.learn.touch.canvaspanel.model.SetCanvas;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.question.QuestionMedia;
import com.learn.touch.rongcloud.RongCloudManager;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.topic.FileDownloader;
import com.learn.touch.topic.TopicMedia;

import io.rong.calllib.RongCallCommon;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

public class CallCanvasFragment extends CallCanvasContract.CallCanvasView implements
        RongCloudManager.CanvasOperationListener, RongCloudManager.CallStateListener {
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the fragment; only media operations are routed through it.
     */
    private Handler handler2 = new Handler();
    /**
     * One instance is reused to decode the JSON content of every incoming canvas operation.
     */
    private Gson gson = new Gson();

    /**
     * Builds a fresh state from the launch URI, which reads the pending command from
     * RongCloudManager.
     */
    @Override
    protected BasePresenter<CallCanvasState> createPresenter(Uri uri) {
        return new CallCanvasState.CallCanvasLoader(uri);
    }

    /**
     * Wraps an existing state instead of building a new one from a URI.
     */
    @Override
    protected BasePresenter<CallCanvasState> createPresenter(CallCanvasState model) {
        return new CallCanvasState.CallCanvasLoader(model);
    }

    @Override
    protected CallCanvasContract.CallCanvasPresenter createPresenter() {
        return createPresenter7();
    }

    @Override
    public String getPageName() {
        return "call_canvas";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With a valid canvas the command goes to the controller at once; otherwise it waits for a
        // successful MediaResultEvent in dispatchEvent, and the title is shown meanwhile.
        if (getModel().topic.checkCanvasValid(true)) {
            getPresenter().onInteractionCommand(getModel().topicId, getModel().interactionCommand);
            getToolbar().setVisibility(View.GONE);
        } else {
            getTitleView().setText(R.string.call_title);
        }

        // Either starts the topic download (callType 1 with an invalid canvas) or sends the start
        // request; see CallCanvasLoader.load.
        getPresenter2().load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5231 is the request code used by openMediaPicker.
        if (requestCode == 5231 && resultCode == Activity.RESULT_OK && data != null) {
            TopicMedia media = (TopicMedia)data.getSerializableExtra("media");
            if (media != null) {
                getPresenter().onTopicMedia(media);

                // The controller receives every picked media, but only media with a non-empty URL
                // are merged into the model.
                if (!TextUtils.isEmpty(media.URL)) {
                    addSelectedMedia(media);
                }
            }
        }
    }

    /**
     * Rebuilds medias through a LinkedHashMap keyed by id, so order is kept. Example: medias [a,
     * b] plus c gives [a, b, c], and mediaUrls gains c mapped to c.url. Adding b again changes
     * neither the array nor mediaUrls.
     */
    private void addSelectedMedia(TopicMedia media) {
        if (getModel().questionMedia == null) {
            getModel().questionMedia = new QuestionMedia();
        }
        Map<String, TopicMedia> mediaMap = new LinkedHashMap<>();
        if (getModel().questionMedia.medias != null) {
            for (TopicMedia item : getModel().questionMedia.medias) {
                mediaMap.put(item.id, item);
            }
        }
        if (!mediaMap.containsKey(media.id)) {
            mediaMap.put(media.id, media);
            int size = mediaMap.values().size();
            getModel().questionMedia.medias = mediaMap.values().toArray(new TopicMedia[size]);
            getModel().mediaUrls.put(media.id, media.url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy before super.onDestroy, so no callback reaches
        // the fragment after it is torn down.
        RongCloudManager.getInstance().addCallStateListener(this);
        RongCloudManager.getInstance().addCanvasListener(this);
    }

    @Override
    public void onDestroy() {
        RongCloudManager.getInstance().removeCallStateListener(this);
        RongCloudManager.getInstance().removeCanvasListener(this);

        super.onDestroy();
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // A successful result repeats the same step that onActivityCreated takes for an already
        // valid canvas.
        if (event instanceof CallCanvasState.MediaResultEvent) {
            if (((CallCanvasState.MediaResultEvent) event).success) {
                getPresenter().onInteractionCommand(getModel().topicId, getModel().interactionCommand);
                getToolbar().setVisibility(View.GONE);
            } else {
                AndroidUtils.showToastById(R.string.com_error_text);
            }
            super.dispatchEvent(event);
        } else if (event instanceof CallCanvasState.CallStatusEvent) {
            // resultCode 0 comes only from a successful end response with errno 0; other codes,
            // including -1 from a repeated endCall, show nothing. This event is handled here and
            // not passed to super.
            if (((CallCanvasState.CallStatusEvent) event).resultCode == 0) {
                AndroidUtils.showToastById(R.string.call_ended);
            }
        } else {
            super.dispatchEvent(event);
        }
    }

    /**
     * These three call-state callbacks take no action on this screen.
     */
    @Override
    public void onCallOutgoing2() {
    }

    @Override
    public void onCallConnected2() {
    }

    @Override
    public void onRemoteUserJoined2() {
    }

    @Override
    public void onCallDisconnected2(RongCallCommon.CallDisconnectedReason reason) {
        // The end request is sent only when hangUpCall2 returns true; otherwise the disconnect is
        // ignored here.
        if (RongCloudManager.getInstance().hangUpCall2()) {
            ((CallCanvasState.CallCanvasLoader)getPresenter2()).endCall();
        }
    }

    @Override
    public void onCanvasOperation(final CanvasOperation canvas) {
        // Types 1 to 3 are decoded and passed straight to the controller on the calling thread.
        // Type 4 carries a MediaOperation, handled on handler2. Other types and operations with
        // null content are dropped.
        if (canvas == null) return;

        AndroidUtils.debugPrint("onReceiveCanvasOperation: type=" + canvas.type);
        if (canvas.type == 1 && canvas.content != null) {
            getPresenter().onDrawLine(gson.fromJson(canvas.content, DrawLine.class));
        } else if (canvas.type == 2 && canvas.content != null) {
            getPresenter().onEraseLine(gson.fromJson(canvas.content, EraseLine.class));
        } else if (canvas.type == 3 && canvas.content != null) {
            getPresenter().onSetCanvas(gson.fromJson(canvas.content, SetCanvas.class));
        } else if (canvas.type == 4 && canvas.content != null) {
            final MediaOperation mediaOperation = gson.fromJson(canvas.content, MediaOperation.class);
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    // Inner type 3 is forwarded as is. Type 4 resolves a local file, downloading
                    // when necessary. Type 5 only uses a known local file.
                    if (mediaOperation.type == 3) {
                        getPresenter().onMediaOperation(mediaOperation);
                    } else if (mediaOperation.type == 4 && mediaOperation.media != null) {
                        // mediaUrls holds the topic's canvas and non-canvas paths from the state
                        // constructor, plus media added by addSelectedMedia.
                        String filePath = getModel().mediaUrls.get(mediaOperation.media.id);
                        // A known local path replaces the sender's URL. Without one, the download
                        // below runs only when the id passes isFileName, because the id becomes
                        // the file name of the local target path.
                        if (!TextUtils.isEmpty(filePath)) {
                            mediaOperation.media.URL = filePath;
                            getPresenter().onMediaOperation(mediaOperation);
                        } else if (!TextUtils.isEmpty(mediaOperation.media.URL)
                                && isFileName(mediaOperation.media.id)) {
                            // 下载媒体文件
                            String path;
                            // Media type 2 goes to the resource path keyed by id alone; any other
                            // type goes under the topic's canvas media folder.
                            if (mediaOperation.media.type == 2) {
                                path = ConfigManager.getInstance().getResourcePath(mediaOperation.media.id);
                            } else {
                                path = ConfigManager.getInstance().getCanvasMediaPath(getModel().topicId, mediaOperation.media.id);
                            }
                            // A single entry that maps the remote URL to the local target path.
                            Map<String, String> map = new HashMap<>();
                            map.put(mediaOperation.media.URL, path);
                            AndroidUtils.showToastById(R.string.call_media_receiving);
                            // The loading indicator is dismissed in both outcomes of the download
                            // callback.
                            LoadingHelper.show(getActivity(), false, null);
                            new FileDownloader(new FileDownloader.DownloadCallback() {
                                @Override
                                public void onFinished(boolean success) {
                                    // After forwarding, a TopicMedia with the local path is
                                    // merged, so a later type 4 or 5 operation for the same id
                                    // finds it in mediaUrls and skips the download.
                                    if (success) {
                                        mediaOperation.media.URL = path;
                                        LoadingHelper.dismiss();
                                        getPresenter().onMediaOperation(mediaOperation);

                                        TopicMedia media = new TopicMedia();
                                        media.id = mediaOperation.media.id;
                                        media.type = mediaOperation.media.type;
                                        media.url = path;
                                        addSelectedMedia(media);
                                    } else {
                                        LoadingHelper.dismiss();
                                        AndroidUtils.showToastById(R.string.call_media_error);
                                    }
                                }
                            }).download(map);
                        } else {
                            AndroidUtils.showToastById(R.string.call_media_error);
                        }
                    } else if (mediaOperation.type == 5) {
                        // No download happens here; an id that has not been seen before only
                        // produces the error toast.
                        String filePath = getModel().mediaUrls.get(mediaOperation.media.id);
                        if (!TextUtils.isEmpty(filePath)) {
                            mediaOperation.media.URL = filePath;
                            getPresenter().onMediaOperation(mediaOperation);
                        } else {
                            AndroidUtils.showToastById(R.string.call_media_error);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onBackPressed2() {
        // Back is always consumed; the controller decides what happens and can call handleExit.
        getPresenter().handleBack();
        return true;
    }

    @Override
    public void handleExit() {
        // When hangUpCall2 returns true, the activity stays open while endCall sends the ending
        // request; otherwise it closes at once.
        if (RongCloudManager.getInstance().hangUpCall2()) {
            ((CallCanvasState.CallCanvasLoader)getPresenter2()).endCall();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void openMediaPicker() {
        // The current media selection and resource are sent as JSON when present, and parentId is
        // always sent. The result returns to onActivityResult under 5231.
        Map<String, Object> params = new HashMap<>();
        if (getModel().questionMedia != null) {
            params.put("selectMedias", new Gson().toJson(getModel().questionMedia));
        }
        if (getModel().resource != null) {
            params.put("parentResource", new Gson().toJson(getModel().resource));
        }
        params.put("parentId", getModel().topicId);

        Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("canvasmedia", params));
        startActivityForResult(intent, 5231);
    }

    /**
     * Accepts only a bare name with no directory part. Example: "a.png" passes, "dir/a.png" fails
     * because getName returns "a.png", and ".", ".." and empty all fail.
     */
    private static boolean isFileName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }

    /**
     * Supplies the controller that createPresenter returns.
     */
    protected CallCanvasController createPresenter7() { return new CallCanvasController(this); }
}
