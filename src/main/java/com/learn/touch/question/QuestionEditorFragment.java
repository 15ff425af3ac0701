/*
 * Drives a page for writing a question or an answer. It sets the title from the model's type,
 * collects media from the camera, the album, a simple canvas and document upload, and passes
 * images through cropping before handing them to the presenter. It can also open the full canvas,
 * with the current media and the parent topic passed as URI parameters. Canvas and group-picker
 * results come back through a broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, which writes them into both the model and the presenter. Submission starts from the
 * toolbar and ends in dispatchEvent, which returns any new topic to the calling activity; the
 * model's tempDir keys every media and canvas path.
 */
package com.learn.touch.question;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.lib.util.FileUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.tools.CropPhotoActivity;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicMedia;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class QuestionEditorFragment extends QuestionContract.QuestionView implements DialogInterface.OnCancelListener,
        Toolbar.OnMenuItemClickListener {
    /**
     * Request codes for startActivityForResult; onActivityResult picks its branch by these values,
     * so each one must stay distinct.
     */
    private static final int START_CAMERA = 5051;
    private static final int START_ALBUM = 5052;
    private static final int START_SIMPLE_CANVAS = 5053;
    private static final int START_CROP = 5054;
    private static final int START_DOCS_UPLOAD = 5055;
    // set while "continue" waits for the parent's canvas files
    private boolean continueAsked;

    // Receives the group selection or the canvas result sent with "action.trans.data"
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing groupId reads as 0, and 0 makes this broadcast count as a canvas
                // result, so a group whose id is 0 can never be selected through it.
                long groupId = intent.getLongExtra("groupId", 0L);
                if (groupId != 0L) {
                    getPresenter().setClusterTarget(groupId);
                    getModel().groupId = groupId;
                }
                else {
                    // Missing size extras become 0, which overwrites any earlier size in the
                    // model.
                    getModel().finalWidth = intent.getIntExtra("finalWidth", 0);
                    getModel().finalHeight = intent.getIntExtra("finalHeight", 0);
                    // A canvas result without canvasMedias clears the media in both the model and
                    // the presenter, which drops any earlier selection.
                    if (intent.hasExtra("canvasMedias")) {
                        TopicMedia[] medias = (TopicMedia[]) intent.getSerializableExtra("canvasMedias");
                        getModel().medias = medias;
                        getPresenter().setMedias(medias);
                    } else {
                        getModel().medias = null;
                        getPresenter().setMedias((TopicMedia[]) null);
                    }
                }
            }
        }
    };

    /**
     * Opens the full canvas in mode 2. It passes the presenter's current media and, when the
     * parent topic has a resource, that topic's id and resource as JSON. It sets isNewCanvas to 0,
     * while setSubmitting builds the same parameters but sets it to 1.
     */
    private void startCanvas() {
        Map<String, Object> data = new HashMap<String, Object>();
        List<TopicMedia> medias = getPresenter().getMediaList();
        if (medias != null && medias.size() > 0) {
            QuestionMedia qmedia = new QuestionMedia();
            qmedia.medias = medias.toArray(new TopicMedia[medias.size()]);
            // The media array is wrapped in QuestionMedia and serialized with Gson, so the whole
            // selection travels as one string URI parameter.
            data.put("selectMedias", new Gson().toJson(qmedia));
        }
        if (getModel().topic != null && getModel().topic.resource != null) {
            data.put("parentId", getModel().topic.topicId);
            data.put("parentResource", new Gson().toJson(getModel().topic.resource));
        }
        getModel().isNewCanvas = 0;
        data.put("topicId", getModel().tempDir);
        data.put("type", 2);
        startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("canvas", data)));
    }

    /**
     * The crop result is written to targetUri, but the START_CROP branch of onActivityResult
     * copies from getModel().getFilePath(); the two paths have to agree for the cropped image to
     * be picked up.
     */
    private void cropPhoto(Uri oringinalUri, Uri targetUri) {
        Intent intent = new Intent(getActivity(), CropPhotoActivity.class);
        intent.setData(oringinalUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
        startActivityForResult(intent, START_CROP);
    }

    @Override
    protected BasePresenter<QuestionParams> createPresenter(Uri uri) {
        return new QuestionParams.QuestionPresenterImpl(uri);
    }

    @Override
    protected BasePresenter<QuestionParams> createPresenter(QuestionParams model) {
        return new QuestionParams.QuestionPresenterImpl(model);
    }

    @Override
    public String getPageName() {
        return "question";
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // On errno 0 it shows a toast chosen by type (2 for an answer, 0 or 1 for a question, none
        // for other types), then finishes with RESULT_OK. A non-zero errno only dismisses the
        // loading dialog and keeps the page open with its content.
        if (event instanceof QuestionParams.SubmitResultEvent) {
            LoadingHelper.dismiss();
            if (((QuestionParams.SubmitResultEvent) event).errno == 0) {

                // 提交成功，提示不同的文字
                if (getModel().type == 2) {
                    AndroidUtils.showToastById(R.string.answer_new_submit_success);
                }
                else if (getModel().type == 0 || getModel().type == 1) {
                    AndroidUtils.showToastById(R.string.question_new_submit_success);
                }

                Topic topic = ((QuestionParams.SubmitResultEvent) event).topic;
                // The event is handled later than the request, so the activity may already be
                // gone; setResult and finish run only while it is alive.
                if (AndroidUtils.isActivityAlive(getActivity())) {
                    if (topic != null) {
                        Intent intent = new Intent();
                        intent.putExtra("topic", topic);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                    else {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
            }

        }
        else if (event instanceof QuestionParams.ValidityEvent) {
            // the check at page open only fetches the parent's files; the canvas opens once "continue" asked
            if (!continueAsked) {
                return;
            }
            // The flag is cleared before acting, so later validity events that no new "continue"
            // asked for fall into the early return above.
            continueAsked = false;
            LoadingHelper.dismiss();
            if (((QuestionParams.ValidityEvent) event).valid) {
                startCanvas();
            }
            else {
                AndroidUtils.showToastById(R.string.com_error_text);
            }
        }
        else {
            super.dispatchEvent(event);
        }
    }

    @Override
    public void setMediaList(List<TopicMedia> list) {
        // If a voice recording exists under tempDir, the album gallery opens with the recording
        // and any media in list. Otherwise the canvas opens in mode 1 with only tempDir, and list
        // is not used.
        String recordFile = ConfigManager.getInstance().getNonCanvasVoicePath(getModel().tempDir);
        File record = new File(recordFile);
        if (record.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, buildUri("albumGallery"));
            intent.putExtra("record", recordFile);
            if (list != null && list.size() > 0) {
                TopicMedia[] medias = list.toArray(new TopicMedia[list.size()]);
                intent.putExtra("albums", medias);
            }
            startActivity(intent);
        }
        else {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("topicId", getModel().tempDir);
            data.put("type", 1);
            startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("canvas", data)));
        }
    }

    @Override
    public void setMediaListAt(List<TopicMedia> list, int index) {
        // A null or empty list does nothing; index is passed on unchecked as the gallery's start
        // position.
        if (list != null && list.size() != 0) {
            TopicMedia[] medias = list.toArray(new TopicMedia[list.size()]);
            Intent intent = new Intent(Intent.ACTION_VIEW, buildUri("albumGallery"));
            intent.putExtra("albums", medias);
            intent.putExtra("position", index);
            startActivity(intent);
        }
    }

    @Override
    public void setSubmitting(boolean submiting) {
        Map<String, Object> data = new HashMap<String, Object>();
        List<TopicMedia> medias = getPresenter().getMediaList();
        if (medias != null && medias.size() > 0) {
            QuestionMedia qmedia = new QuestionMedia();
            qmedia.medias = medias.toArray(new TopicMedia[medias.size()]);
            data.put("selectMedias", new Gson().toJson(qmedia));
        }
        if (getModel().topic != null && getModel().topic.resource != null) {
            data.put("parentId", getModel().topic.topicId);
            data.put("parentResource", new Gson().toJson(getModel().topic.resource));
        }
        getModel().isNewCanvas = 1;
        data.put("topicId", getModel().tempDir);
        data.put("type", 0);
        Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("canvas", data));
        intent.putExtra("horizontal", submiting);
        startActivity(intent);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The loading dialog takes this fragment as its cancel listener, so cancelling it calls
        // onCancel and releases the presenter; a completed submit comes back as a
        // SubmitResultEvent.
        if (item.getItemId() == R.id.action_question_submit) {
            LoadingHelper.show(getActivity(), this);
            String comment = getPresenter().getComment();
            List<TopicMedia> list = getPresenter().getMediaList();
            ((QuestionParams.QuestionPresenterImpl) getPresenter2()).submitWithComment(comment, list);
        }
        // Every item click is reported as handled, including ids other than the submit item.
        return true;
    }

    @Override
    public void setCanvasEditable(boolean editable) {
        // Item 0 is the first item of menu_question; onActivityCreated hides it at start, and this
        // call shows or hides it afterwards.
        getToolbar().getMenu().getItem(0).setVisible(editable);
    }

    @Override
    protected QuestionContract.QuestionPresenter createPresenter() {
        return createQuestionHelper();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCloseButton().setImageResource(R.drawable.navi_close);
        // Title by type: 2 new answer, 3 exam, 4 explain, 5 comment; every other value, 0 and 1
        // included, gets the new-question title.
        if (getModel().type == 2) {
            getTitleView().setText(R.string.answer_new_title);
        }
        else if (getModel().type == 3) {
            getTitleView().setText(R.string.answer_exam_title);
        }
        else if (getModel().type == 4) {
            getTitleView().setText(R.string.answer_explain_title);
        }
        else if (getModel().type == 5) {
            getTitleView().setText(R.string.answer_comment_title);
        }
        else {
            getTitleView().setText(R.string.question_new_title);
        }
        getToolbar().inflateMenu(R.menu.menu_question);
        getToolbar().setOnMenuItemClickListener(this);
        getToolbar().getMenu().getItem(0).setVisible(false);
        getPresenter().showClusterTarget(getModel().type, getModel().groupId);

        // A page opened with an image path sends that image straight to cropping; cancelling this
        // crop closes the page.
        if (!TextUtils.isEmpty(getModel().image)) {
            File originalFile = new File(getModel().image);
            File targetFile = new File(getModel().createFilePath());
            cropPhoto(Uri.fromFile(originalFile), Uri.fromFile(targetFile));
        }
        getPresenter2().load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_CAMERA && resultCode == Activity.RESULT_OK) {
            // The camera writes to the file made by createImageFile in showSubmitSuccess; if no
            // file was produced, nothing is added.
            if (getModel().getImageFile().exists()) {
                File targetFile = new File(getModel().createFilePath());
                cropPhoto(Uri.fromFile(getModel().getImageFile()), Uri.fromFile(targetFile));
            }
        }
        else if (requestCode == START_ALBUM && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri oringinalUri = data.getData();
                File targetFile = new File(getModel().createFilePath());
                cropPhoto(oringinalUri, Uri.fromFile(targetFile));
            }
        }
        else if (requestCode == START_SIMPLE_CANVAS && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra("thumb");
                // The thumb is copied under a fresh UUID into the non-canvas media path of tempDir
                // with type 1, so the presenter holds its own copy rather than the canvas's file.
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    TopicMedia media = new TopicMedia();
                    media.id = CommonUtils.randomUuid();
                    media.url = ConfigManager.getInstance().getNonCanvasMediaPath(getModel().tempDir, media.id);
                    media.type = 1;
                    FileUtils.copyFile(path, media.url);
                    getPresenter().addMedia(media);
                }
            }
        }
        else if (requestCode ==START_DOCS_UPLOAD && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                TopicMedia media = (TopicMedia) data.getSerializableExtra("docsMedia");
                // Uploaded document media without an id is ignored.
                if (media != null && !TextUtils.isEmpty(media.id)) {
                    getPresenter().addMedia(media);
                }
            }
        }
        else if (requestCode == START_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                TopicMedia media = new TopicMedia();
                media.id = CommonUtils.randomUuid();
                media.url = ConfigManager.getInstance().getNonCanvasMediaPath(getModel().tempDir, media.id);
                media.type = 1;
                FileUtils.copyFile(getModel().getFilePath(), media.url);
                getPresenter().addMedia(media);
            }
            else if (resultCode == 404) {
                AndroidUtils.showToast(Crop.getError(data).getMessage());
            }
            else if (resultCode == Activity.RESULT_CANCELED && !TextUtils.isEmpty(getModel().image)) {
                closePage();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called when the loading dialog is cancelled; releasing the presenter here stops the
        // submit or check that the dialog was waiting on.
        getPresenter2().release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.trans.data");
        // The receiver is registered on the activity here and unregistered in onDestroy; the two
        // calls must stay paired, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(dataReceiver, filter);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The parent topic must be in the model before startCanvas, setSubmitting and
        // isCanvasVisible read topic.
        if (getActivity().getIntent().hasExtra("parentTopic")) {
            getModel().topic = (Topic) getActivity().getIntent().getSerializableExtra("parentTopic");
        }
    }

    @Override
    public void onDestroy() {
        // Removes the whole canvas directory for tempDir, non-canvas media included, before the
        // receiver is dropped.
        FileUtils.delete(ConfigManager.getInstance().getCanvasPath(getModel().tempDir));
        getActivity().unregisterReceiver(dataReceiver);
        super.onDestroy();
    }

    @Override
    public void showEmptyState() {
        // When the parent's canvas is already valid, the canvas opens now. Otherwise the flag is
        // set and loading is shown, and the next ValidityEvent either opens the canvas or shows an
        // error.
        if (((QuestionParams.QuestionPresenterImpl)getPresenter2()).isCanvasValid()) {
            startCanvas();
        }
        else {
            continueAsked = true;
            LoadingHelper.show(getActivity(), this);
        }
    }

    @Override
    public void showSubmitting() {
        // listFiles returns null when the directory does not exist, and then nothing is deleted. A
        // file named "nonCanvas.media.x" is kept, while "page1.png" would be removed.
        File[] files = new File(ConfigManager.getInstance().getCanvasPath(getModel().tempDir)).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                AndroidUtils.debugPrint("clickCanvasDeleteButton: filename=" + file.getName());
                // Keep the media that was not produced by the canvas
                if (!file.getName().startsWith("nonCanvas.media.")) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void hideSubmitting() {
        // The selection comes back as a "groupId" extra through dataReceiver, which updates both
        // the presenter and model.groupId.
        startActivity(new Intent(Intent.ACTION_VIEW, buildUri("clusterselect")));
    }

    @Override
    public void showSubmitSuccess() {
        Intent targetIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The START_CAMERA branch later looks for this output through getModel().getImageFile().
        targetIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getModel().createImageFile()));
        startActivityForResult(targetIntent, START_CAMERA);
    }

    @Override
    public void showSubmitFailure() {
        // The GET_CONTENT picker is tried first; if no activity handles it, ACTION_PICK on
        // external images is used instead, and both report under START_ALBUM.
        try {
            Intent targetIntent = new Intent(Intent.ACTION_GET_CONTENT);
            targetIntent.addCategory(Intent.CATEGORY_OPENABLE);
            targetIntent.setType("image/*");
            startActivityForResult(targetIntent, START_ALBUM);
        }
        catch (ActivityNotFoundException e) {
            Intent targetIntent = new Intent(Intent.ACTION_PICK);
            targetIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(targetIntent, START_ALBUM);
        }
    }

    @Override
    public void showCanvas() {
        // Its result is read as the "thumb" path extra in onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUri("simpleCanvas")), START_SIMPLE_CANVAS);
    }

    @Override
    public void hideCanvas() {
        // Its result is read as a serializable "docsMedia" TopicMedia in onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUri("docsUpload")), START_DOCS_UPLOAD);
    }

    @Override
    public boolean isCanvasVisible() {
        // True only for type 2 whose parent topic, resource and canvas all exist and whose canvas
        // string is non-empty; any null along the chain gives false.
        return getModel().type == 2
                && getModel().topic != null
                && getModel().topic.resource != null
                && getModel().topic.resource.canvas != null
                && !TextUtils.isEmpty(getModel().topic.resource.canvas.canvas);
    }

    /**
     * createPresenter() returns whatever this yields, so overriding it in a subclass replaces the
     * presenter this fragment uses.
     */
    protected QuestionContract.QuestionPresenter createQuestionHelper() {
        return new QuestionEditFragment(this);
    }
}
