/*
 * Builds the canvas page's state from the route URI: the type, parent and topic ids, the saved
 * question media and the parent resource are read from query parameters, the last two parsed from
 * JSON. Candidate media are then gathered from the parent resource's nonCanvas and canvas lists,
 * deduplicated by id, and the selection starts empty for the fragment to fill. CanvasModelHolder
 * wraps one model as a BasePresenter with no-op load and release.
 */
package com.learn.touch.canvaspanel;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.util.CommonUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.question.QuestionMedia;
import com.learn.touch.topic.TopicMedia;
import com.learn.touch.topic.TopicResource;

import java.util.ArrayList;
import java.util.List;

/**
 * 画板model
 */

public class CanvasModel extends BaseModel {

    /**
     * canvas类型
     */
    public int type;

    /**
     * 父节点id
     */
    public String parentId;

    /**
     * 题目id
     */
    public String topicId;

    /**
     * 已存媒资
     */
    public QuestionMedia questionMedia;

    /**
     * 对应题目
     */
    public TopicResource parentResource;

    /**
     * 可选媒资
     */
    public List<TopicMedia> candidateMedias = new ArrayList<>();

    /**
     * 选择的媒资
     */
    public List<TopicMedia> selectedMedias = new ArrayList<>();

    public CanvasModel(Uri uri) {
        // 0 is the fallback handed to parseInt for a missing or unparsable type.
        type = CommonUtils.parseInt(uri.getQueryParameter("type"), 0);
        parentId = uri.getQueryParameter("parentId");
        topicId = uri.getQueryParameter("topicId");
        questionMedia = CommonUtils.fromJson(
                uri.getQueryParameter("selectMedias"), QuestionMedia.class);
        parentResource = CommonUtils.fromJson(
                uri.getQueryParameter("parentResource"), TopicResource.class);

        // 组装候选媒资
        if (parentResource != null) {
            if (parentResource.nonCanvas != null && parentResource.nonCanvas.media != null) {
                for (TopicMedia media : parentResource.nonCanvas.media) {
                    if (!hasMedia(media.id)) {
                        candidateMedias.add(media);
                    }
                }
            }

            if (parentResource.canvas != null && parentResource.canvas.media != null) {
                for (TopicMedia media : parentResource.canvas.media) {
                    if (!hasMedia(media.id)) {
                        candidateMedias.add(media);
                    }
                }
            }
        }

        // State 0 is set when no topicId is given, 2 otherwise.
        setState(TextUtils.isEmpty(topicId) ? 0 : 2);
    }

    /**
     * 媒资存在
     */
    private boolean hasMedia(String id) {
        // A null or empty id counts as present, so media without an id never enter the candidates.
        if (!TextUtils.isEmpty(id)) {
            for (TopicMedia media : candidateMedias) {
                if (media.id.equals(id)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    static class CanvasModelHolder extends BasePresenter<CanvasModel> {

        protected CanvasModelHolder(Uri uri) {
            super(new CanvasModel(uri));
        }

        protected CanvasModelHolder(CanvasModel model) {
            super(model);
        }

        @Override
        public void release() {

        }

        @Override
        public void load() {

        }
    }
}
