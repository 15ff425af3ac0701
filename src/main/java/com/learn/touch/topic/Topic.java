/*
 * Serializable post model holding author, group, counters, flags, tags and an attached
 * TopicResource. checkCanvasValid tells whether every local file the resource declares already
 * exists. It builds those paths through ConfigManager from topicId and the media ids, so a caller
 * can decide whether resources still need downloading.
 */
package com.learn.touch.topic;

import android.text.TextUtils;

import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.common.ConfigManager;

import java.io.File;
import java.io.Serializable;

public class Topic implements KeepAttr,Serializable{
    /**
     * id
     */
    public String topicId;
    /**
     * 根主题ID
     */
    public String rootTopicId;
    /**
     * 圈子id
     */
    public long groupId;
    /**
     * 圈子名称
     */
    public String groupName;
    /**
     * 作者昵称
     */
    public String author;
    /**
     * 作者头像
     */
    public String headImg;
    /**
     * 年级名
     */
    public String gradeName;
    /**
     * 发帖时间
     */
    public String addTime;
    public String comment;
    /**
     * 课程名
     */
    public String courseName;
    /**
     * 积分
     */
    public int score;
    /**
     * 是否可打赏
     */
    public int canReward;
    /**
     * 地区名
     */
    public String areaName;
    /**
     * 是否精华帖
     */
    public int isBest;
    /**
     * 是否可以加入圈子
     */
    public int interact;
    /**
     * 是否加入圈子
     */
    public int isInteract;
    /**
     * 是否点赞过
     */
    public int isEnjoy;
    /**
     * 是否收藏
     */
    public int isCollection;
    /**
     * 是否本人发的帖子
     */
    public int isSelf;
    /**
     * 点赞数
     */
    public int enjoyNum;
    /**
     * 回复数
     */
    public int replyNum;
    /**
     * 标签
     */
    public TopicTag[] tags;
    /**
     * 帖子资源
     */
    public TopicResource resource;

    /**
     * 验证画布资源是否可用
     *
     * @param checkMediaWhenNonCanvas 是否检测无画布部分的多媒体
     * @return 是否可用
     */

    public boolean checkCanvasValid(boolean checkMediaWhenNonCanvas) {
        // Five independent checks, each true when its part is absent or its file exists; the
        // result is their AND.
        boolean validcanvas, validCanvasVoice, validCanvasMedia, validNonCanvasVoice, validNonCanvasMedia;

        // No resource at all leaves nothing to check, so the topic counts as valid.
        if (resource == null) { // 没有 画布  无多媒体
            validcanvas = true;
            validCanvasVoice = true;
            validCanvasMedia = true;

            validNonCanvasVoice = true; // 没有画布的  语音可留空
            validNonCanvasMedia = true; // 没有画布的 多媒体可留空
        } else {
            // 检查canvas文件
            if (resource.canvas != null && !TextUtils.isEmpty(resource.canvas.canvas)) {
                // Only existence is checked, not size or content.
                validcanvas = new File(ConfigManager.getInstance().getCanvasCvsPath(this.topicId)).exists();
            } else {
                validcanvas = true;
            }

            // 检查canvas声音
            if (resource.canvas != null && !TextUtils.isEmpty(resource.canvas.voiceRecord)) {
                validCanvasVoice = new File(ConfigManager.getInstance().getCanvasVoicePath(this.topicId)).exists();
            } else {
                validCanvasVoice = true;
            }

            // 检查canvas媒体
            if (resource.canvas != null && resource.canvas.media != null && resource.canvas.media.length > 0) {
                validCanvasMedia = true;
                for (TopicMedia media : resource.canvas.media) {
                    String path;
                    // Type 2 media use a resource path keyed by media id alone; other types sit
                    // under this topic's canvas media path.
                    if (media.type == 2) {
                        path = ConfigManager.getInstance().getResourcePath(media.id);
                    } else {
                        path = ConfigManager.getInstance().getCanvasMediaPath(topicId, media.id);
                    }
                    // One missing file fails the whole media check and ends the loop.
                    if (!new File(path).exists()) {
                        validCanvasMedia = false;
                        break;
                    }
                }
            } else {
                validCanvasMedia = true;
            }

            // 检查 nonCanvas 声音
            if (resource.nonCanvas != null && !TextUtils.isEmpty(resource.nonCanvas.voiceRecord)) {
                validNonCanvasVoice = new File(ConfigManager.getInstance().getNonCanvasVoicePath(this.topicId)).exists();
            } else {
                validNonCanvasVoice = true;
            }

            // 检查nonCanvas 媒体
            if (checkMediaWhenNonCanvas && resource.nonCanvas != null && resource.nonCanvas.media != null && resource.nonCanvas.media.length > 0) {
                validNonCanvasMedia = true;
                for (TopicMedia media : resource.nonCanvas.media) {
                    String path;
                    if (media.type == 2) {
                        path = ConfigManager.getInstance().getResourcePath(media.id);
                    } else {
                        path = ConfigManager.getInstance().getNonCanvasMediaPath(topicId, media.id);
                    }
                    if (!new File(path).exists()) {
                        validNonCanvasMedia = false;
                        break;
                    }
                }
            } else {
                validNonCanvasMedia = true;
            }
        }

        // Example: canvas.canvas is set and its cvs file exists, but canvas.voiceRecord is set and
        // its voice file is missing; validCanvasVoice is false, so the result is false.
        return validcanvas && validCanvasVoice && validCanvasMedia && validNonCanvasVoice && validNonCanvasMedia;
    }
}
