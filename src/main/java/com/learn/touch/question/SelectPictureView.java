/*
 * A picture slot that shows either an add-picture placeholder or a chosen picture, with a corner
 * icon that deletes it or shows a lock. The field mode drives both taps: 0 means empty, so an
 * image tap asks the listener to add; 1 means a removable picture; 2 means locked, where a corner
 * tap only shows a toast. setPicture, reset, showLock and refreshDeleteButton set mode and the
 * icons, and onClick reports through SelectPictureListener.
 */
package com.learn.touch.question;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.learn.lib.glide.GlideImageView;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;

public class SelectPictureView extends FrameLayout implements View.OnClickListener {

    public interface SelectPictureListener {

        void onPictureClicked(SelectPictureView view);

        void onAddPictureClicked(SelectPictureView view);

        void onPictureRemoved(SelectPictureView view);

    }

    private SelectPictureListener listener;
    private GlideImageView pictureImage;
    private ImageView deleteView;
    /**
     * Source of the shown picture; any non-empty value counts as set, including the marker string
     * setPicture stores for an empty input.
     */
    private String picture = null;

    private int mode = 0;

    public SelectPictureView(Context context) {
        this(context, null);
    }

    public SelectPictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The layout is inflated without a parent and added as the only child; the image and the
     * corner icon both route clicks to onClick.
     */
    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.question_pic_view, null);
        pictureImage = (GlideImageView) view.findViewById(R.id.question_pic_image);
        pictureImage.setOnClickListener(this);
        deleteView = (ImageView) view.findViewById(R.id.question_pic_del);
        deleteView.setOnClickListener(this);
        addView(view);
    }

    public void reset() {
        mode = 0;
        picture = null;
        pictureImage.setImageResource(R.drawable.ic_add_pic);
        deleteView.setVisibility(GONE);
    }

    /**
     * Locks the slot without touching the picture, so the corner shows a lock and deleting is
     * refused.
     */
    public void showLock() {
        mode = 2;
        deleteView.setVisibility(VISIBLE);
        deleteView.setImageResource(R.drawable.ic_topic_media_lock);
    }

    /**
     * Derives mode from picture: empty goes back to 0 and hides the corner; otherwise mode becomes
     * 1 with the delete icon, and the corner's visibility is left as it is.
     */
    public void refreshDeleteButton() {
        if (TextUtils.isEmpty(picture)) {
            mode = 0;
            deleteView.setVisibility(GONE);
        } else {
            mode = 1;
            deleteView.setImageResource(R.drawable.ic_topic_media_delete);
        }
    }

    @Override
    public void onClick(View v) {
        // Image taps in mode 1 or 2 both go to onPictureClicked; only mode 0 asks to add.
        if (v.getId() == R.id.question_pic_image) {
            if (listener != null) {
                if (mode == 0) {
                    listener.onAddPictureClicked(SelectPictureView.this);
                } else {
                    listener.onPictureClicked(SelectPictureView.this);
                }
            }
        } else if (v.getId() == R.id.question_pic_del) {
            // Removal clears the slot the way reset does, then notifies the listener.
            if (mode == 1) {
                mode = 0;
                picture = null;
                pictureImage.setImageResource(R.drawable.ic_add_pic);
                deleteView.setVisibility(GONE);
                if (listener != null) {
                    listener.onPictureRemoved(SelectPictureView.this);
                }
            } else if (mode == 2) {
                AndroidUtils.showToastById(R.string.question_new_del_cannot_msg);
            }
        }
    }

    public void setPicture(String picture) {
        // An empty value still counts as a picture: a fixed marker string is stored and a bundled
        // drawable is shown, so a later refreshDeleteButton keeps mode 1.
        if (TextUtils.isEmpty(picture)) {
            this.picture = "default_icon";
            pictureImage.loadResource(R.drawable.ic_mine_logo);
        } else {
            this.picture = picture;
            pictureImage.loadUrl(picture);
        }
        mode = 1;
        deleteView.setVisibility(VISIBLE);
        deleteView.setImageResource(R.drawable.ic_topic_media_delete);
    }

    /**
     * 设置listener
     *
     * @param listener 回调监听器
     */
    public void setSelectPictureListener(SelectPictureListener listener) {
        this.listener = listener;
    }

}
