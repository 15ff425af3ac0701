/*
 * Shows a list of topics as rows with the author, time, first tag, comment, media pictures and a
 * canvas entry, and turns taps on those rows into navigation. getView binds each row through a
 * ViewHolder kept in the row's tag, and stores in view tags whatever onClick needs later: the row
 * position, the media array with an index, or the Topic itself. onClick is the single click
 * handler and dispatches on the view id. Tapping a row records selectedPosition and reports the
 * topic to the listener, and removeTopic later uses that same index. Tapping a canvas entry calls
 * openTopic, which may first start a download behind a loading dialog and resumes in onResult.
 */
package com.learn.touch.topiclist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.learn.lib.glide.GlideImageView;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicMedia;
import com.learn.touch.topic.TopicResourceDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicListAdapter extends BaseAdapter implements DialogInterface.OnCancelListener,
        View.OnClickListener, TopicResourceDownloader.DownloadResultCallback {
    /**
     * Backing list for the adapter, so a list index is also the adapter position and the item id;
     * updateTopics and removeTopic change it and then call notifyDataSetChanged.
     */
    private List<Topic> topics = new ArrayList<Topic>();
    private OnTopicSelectedListener listener;
    private TopicResourceDownloader downloader;
    /**
     * Index of the row tapped last, written only in onClick; removeTopic removes this index, so it
     * must still point at the tapped row when a removal arrives.
     */
    private int selectedPosition;
    private Context context;
    /**
     * Holder of the row currently being bound; getView reassigns it on every call, so it is only
     * meaningful during one getView.
     */
    private ViewHolder holder;

    public TopicListAdapter(Context context, OnTopicSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        // Passing this adapter as the callback means every download started here finishes in
        // onResult.
        this.downloader = new TopicResourceDownloader(this);
    }

    /**
     * Does nothing for a null topic or one without an id. When checkCanvasValid(false) is true it
     * opens the content directly: the album gallery with the voice record path and the non-canvas
     * media if there is no canvas, or the canvas page with the topicId and type 1. Otherwise it
     * shows a loading dialog and downloads the resources first.
     */
    private void openTopic(Topic topic) {
        if (topic == null || TextUtils.isEmpty(topic.topicId)) {
            return;
        }

        if (topic.checkCanvasValid(false)) {
            if (topic.resource.canvas == null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, LTApp.initInstance().buildUri("albumGallery"));
                intent.putExtra("record", ConfigManager.getInstance().getNonCanvasVoicePath(topic.topicId));
                intent.putExtra("albums", topic.resource.nonCanvas.media);
                context.startActivity(intent);
            } else {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("topicId", topic.topicId);
                params.put("type", 1);
                context.startActivity(new Intent(Intent.ACTION_VIEW, LTApp.initInstance().buildUriWithParams("canvas", params)));
            }
        } else {
            // resources are not ready yet: download them first, the result comes back in onResult
            LoadingHelper.show((Activity) context, this);
            downloader.download(topic, false);
        }
    }

    /**
     * Opens the album gallery on the given media array, with pos as the index of the picture shown
     * first; a null or empty array does nothing.
     */
    private void openGallery(TopicMedia[] medias, int pos) {
        if (medias == null || medias.length == 0) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, LTApp.initInstance().buildUri("albumGallery"));
        intent.putExtra("albums", medias);
        intent.putExtra("position", pos);
        context.startActivity(intent);
    }

    /**
     * With fromHead the list is cleared and self, when non-null, goes first; without it the new
     * topics are appended after the existing ones, which is how later pages are added. The
     * presenter passes null for self and fromHead true only for page 1.
     */
    public void updateTopics(Topic self, Topic[] others, boolean fromHead) {
        if (fromHead) {
            topics.clear();

            if (self != null) {
                topics.add(self);
            }
        }
        Collections.addAll(topics, others);

        notifyDataSetChanged();
    }

    /**
     * Removes only the row at selectedPosition, and only when that index is still inside the list.
     * An empty id removes it without any check; any other id must match that row's topicId. For
     * example, after row 2 was tapped, an id equal to row 2's topicId removes it and a different
     * id leaves the list unchanged.
     */
    public void removeTopic(String topicId) {
        if (selectedPosition < topics.size()) {
            if (TextUtils.isEmpty(topicId)) {
                topics.remove(selectedPosition);
                notifyDataSetChanged();
            } else if (topicId.equals(topics.get(selectedPosition).topicId)) {
                topics.remove(selectedPosition);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Closes the loading dialog, then calls openTopic again with the topic from the downloader on
     * success, or shows the generic error toast on failure.
     */
    @Override
    public void onResult(boolean success, Topic topic) {
        LoadingHelper.dismiss();

        if (success) {
            openTopic(topic);
        } else {
            AndroidUtils.showToastById(R.string.com_error_text);
        }
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup group) {
        // The view lookups and layout setup run only for freshly inflated rows; a recycled row
        // gets its holder back from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.topic_list_item, null);
            holder = new ViewHolder();
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.topic_list_item);
            holder.authorImg = (GlideImageView) convertView.findViewById(R.id.author_img);
            holder.authorName = (TextView) convertView.findViewById(R.id.author_name);
            holder.addTime = (TextView) convertView.findViewById(R.id.author_add_time);
            holder.tagText = (TextView) convertView.findViewById(R.id.author_add_tag);
            holder.commentText = (TextView) convertView.findViewById(R.id.author_comment);
            holder.mediaContainer = (FrameLayout) convertView.findViewById(R.id.author_medias);
            holder.nineGrid = (LinearLayout) convertView.findViewById(R.id.author_medias_nine);
            // Rows and cells are added in order, so ninePics index i is row i / 3, column i % 3,
            // and the binding code below relies on that order.
            holder.nineRows.add((LinearLayout) convertView.findViewById(R.id.author_medias_nine_row_0));
            holder.nineRows.add((LinearLayout) convertView.findViewById(R.id.author_medias_nine_row_1));
            holder.nineRows.add((LinearLayout) convertView.findViewById(R.id.author_medias_nine_row_2));
            holder.ninePics.add((GlideImageView) convertView.findViewById(R.id.author_medias_nine_pic_0));
            holder.ninePics.add((GlideImageView) convertView.findViewById(R.id.author_medias_nine_pic_1));
            holder.ninePics.add((GlideImageView) convertView.findViewById(R.id.author_medias_nine_pic_2));
            holder.ninePics.add((GlideImageView) convertView.findViewById(R.id.author_medias_nine_pic_3));
            holder.ninePics.add((GlideImageView) convertView.findViewById(R.id.author_medias_nine_pic_4));
            holder.ninePics.add((GlideImageView) convertView.findViewById(R.id.author_medias_nine_pic_5));
            holder.ninePics.add((GlideImageView) convertView.findViewById(R.id.author_medias_nine_pic_6));
            holder.ninePics.add((GlideImageView) convertView.findViewById(R.id.author_medias_nine_pic_7));
            holder.ninePics.add((GlideImageView) convertView.findViewById(R.id.author_medias_nine_pic_8));

            // Each grid cell is square, sized to a third of the screen width less 60dp; for
            // example, on a 1080px screen where 60dp is 180px, each cell is (1080 - 180) / 3 =
            // 300px.
            int picSize = (AndroidUtils.getScreenWidth() - AndroidUtils.dipToPx(60.0F)) / 3;
            for (int i = 0; i < holder.ninePics.size(); ++i) {
                GlideImageView picImg = holder.ninePics.get(i);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) picImg.getLayoutParams();
                layoutParams.width = picSize;
                layoutParams.height = picSize;
                picImg.setLayoutParams(layoutParams);
            }
            holder.singlePic = (GlideImageView) convertView.findViewById(R.id.author_medias_single_pic);
            // The single picture and the canvas button get their listener once here; grid cells
            // get theirs while binding, because cells that are not used have their listener
            // removed.
            holder.singlePic.setOnClickListener(this);
            holder.canvasLayout = (LinearLayout) convertView.findViewById(R.id.author_canvas);
            holder.canvasText = (TextView) convertView.findViewById(R.id.author_canvas_text);
            holder.canvasClick = (TextView) convertView.findViewById(R.id.author_canvas_click);
            holder.canvasClick.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry skips all binding, so the row keeps whatever the recycled view last showed.
        Topic topic = topics.get(position);
        if (topic != null) {
            // The position is stored on the row so onClick can turn the tap back into a topics
            // index.
            holder.itemLayout.setTag(position);
            holder.itemLayout.setOnClickListener(this);
            holder.authorImg.loadUrl(topic.headImg);
            holder.authorName.setText(topic.author);
            holder.addTime.setText(topic.addTime);

            if (topic.tags != null && topic.tags.length > 0) {
                holder.tagText.setVisibility(View.VISIBLE);
                holder.tagText.setText(topic.tags[0].text);
                // Only the first tag is shown, and its color must be hex digits without the
                // leading '#', which is prepended here.
                holder.tagText.setBackgroundColor(Color.parseColor("#" + topic.tags[0].color));
            } else {
                holder.tagText.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(topic.comment)) {
                holder.commentText.setVisibility(View.GONE);
            } else {
                holder.commentText.setVisibility(View.VISIBLE);
                holder.commentText.setText(topic.comment);
            }

            // The media area is shown only when the non-canvas media array has at least one item;
            // one item uses the large single picture and two or more use the grid.
            if (topic.resource != null && topic.resource.nonCanvas != null &&
                    topic.resource.nonCanvas.media != null && topic.resource.nonCanvas.media.length != 0) {
                holder.mediaContainer.setVisibility(View.VISIBLE);
                TopicMedia[] medias = topic.resource.nonCanvas.media;

                if (medias.length == 1) {
                    holder.nineGrid.setVisibility(View.GONE);
                    holder.singlePic.setVisibility(View.VISIBLE);

                    // Picture source rule, used again for every grid cell: the thumb if present,
                    // otherwise the url when type is 1, otherwise the placeholder drawable.
                    if (TextUtils.isEmpty(medias[0].thumb)) {
                        if (medias[0].type == 1) {
                            holder.singlePic.loadUrl(medias[0].url);
                        } else {
                            holder.singlePic.loadResource(R.drawable.ic_mine_logo);
                        }
                    } else {
                        holder.singlePic.loadUrl(medias[0].thumb);
                    }
                    // The whole array is stored so that a tap opens the gallery at index 0.
                    holder.singlePic.setTag(R.id.view_tag, medias);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.singlePic.getLayoutParams();
                    // The picture's longer side is two thirds of (screen width - 45dp), and the
                    // other side is scaled by the picture's aspect ratio. For example, with 600px
                    // and a 400 x 800 picture, the height is 600 and the width is 600 * 400 / 800
                    // = 300. When either dimension is 0 the free side wraps its content.
                    // Multiplying before dividing keeps the integer result accurate.
                    int sinlgePicSize = (AndroidUtils.getScreenWidth() - AndroidUtils.dipToPx(45.0F)) * 2 / 3;
                    if (medias[0].width < medias[0].height) {
                        layoutParams.height = sinlgePicSize;
                        if (medias[0].width == 0 || medias[0].height == 0) {
                            layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        } else {
                            layoutParams.width = sinlgePicSize * medias[0].width / medias[0].height;
                        }
                    } else {
                        layoutParams.width = sinlgePicSize;
                        if (medias[0].width == 0 || medias[0].height == 0) {
                            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                        } else {
                            layoutParams.height = sinlgePicSize * medias[0].height / medias[0].width;
                        }
                    }

                    holder.singlePic.setLayoutParams(layoutParams);
                } else {
                    holder.singlePic.setVisibility(View.GONE);
                    holder.nineGrid.setVisibility(View.VISIBLE);
                    // The number of rows is length / 3 rounded up: 5 pictures give 1 + 1 = 2 rows
                    // and 6 give 2. Rows past that count are GONE so the grid collapses.
                    int rowCount = medias.length / 3 + (medias.length % 3 == 0 ? 0 : 1);
                    for (int i = 0; i < holder.nineRows.size(); ++i) {
                        holder.nineRows.get(i).setVisibility(i < rowCount ? View.VISIBLE : View.GONE);
                    }

                    // Every one of the nine cells is rebound on each call, because recycled rows
                    // keep their old state. Cells without a picture become INVISIBLE, which keeps
                    // the row spacing, and lose their listener. With more than nine items only the
                    // first nine are shown.
                    for (int i = 0; i < holder.ninePics.size(); ++i) {
                        // four pictures are shown as 2x2, leaving the third cell of each row empty
                        if (medias.length == 4) {
                            // Cells 0 and 1 (first row) show medias[0] and medias[1].
                            if (i < 2) {
                                holder.ninePics.get(i).setVisibility(View.VISIBLE);
                                holder.ninePics.get(i).setOnClickListener(this);

                                if (TextUtils.isEmpty(medias[i].thumb)) {
                                    if (medias[i].type == 1) {
                                        holder.ninePics.get(i).loadUrl(medias[i].url);
                                    } else {
                                        holder.ninePics.get(i).loadResource(R.drawable.ic_mine_logo);
                                    }
                                } else {
                                    holder.ninePics.get(i).loadUrl(medias[i].thumb);
                                }

                                // view_tag_1 holds the array and view_tag_2 the index into it;
                                // onClick reads both to open the gallery at that picture.
                                holder.ninePics.get(i).setTag(R.id.view_tag_1, medias);
                                holder.ninePics.get(i).setTag(R.id.view_tag_2, i);
                            } else if (i == 3 || i == 4) {
                                holder.ninePics.get(i).setVisibility(View.VISIBLE);
                                holder.ninePics.get(i).setOnClickListener(this);

                                if (TextUtils.isEmpty(medias[i - 1].thumb)) {
                                    if (medias[i - 1].type == 1) {
                                        holder.ninePics.get(i).loadUrl(medias[i - 1].url);
                                    } else {
                                        holder.ninePics.get(i).loadResource(R.drawable.ic_mine_logo);
                                    }
                                } else {
                                    holder.ninePics.get(i).loadUrl(medias[i - 1].thumb);
                                }

                                holder.ninePics.get(i).setTag(R.id.view_tag_1, medias);
                                holder.ninePics.get(i).setTag(R.id.view_tag_2, i - 1);
                            } else {
                                holder.ninePics.get(i).setVisibility(View.INVISIBLE);
                                holder.ninePics.get(i).setOnClickListener(null);
                            }
                            // The four-picture layout is finished for this cell, so the general
                            // mapping below is skipped.
                            continue;
                        }

                        // In the general case cell i shows medias[i].
                        if (i < medias.length) {
                            holder.ninePics.get(i).setVisibility(View.VISIBLE);
                            holder.ninePics.get(i).setOnClickListener(this);

                            if (TextUtils.isEmpty(medias[i].thumb)) {
                                if (medias[i].type == 1) {
                                    holder.ninePics.get(i).loadUrl(medias[i].url);
                                } else {
                                    holder.ninePics.get(i).loadResource(R.drawable.ic_mine_logo);
                                }
                            } else {
                                holder.ninePics.get(i).loadUrl(medias[i].thumb);
                            }

                            holder.ninePics.get(i).setTag(R.id.view_tag_1, medias);
                            holder.ninePics.get(i).setTag(R.id.view_tag_2, i);
                        } else {
                            holder.ninePics.get(i).setVisibility(View.INVISIBLE);
                            holder.ninePics.get(i).setOnClickListener(null);
                        }
                    }
                }
            } else {
                holder.mediaContainer.setVisibility(View.GONE);
            }

            // The canvas entry is shown when the topic has a canvas or a non-canvas voice record,
            // and is hidden when the resource is missing or has neither.
            if (topic.resource == null) {
                holder.canvasLayout.setVisibility(View.GONE);
            } else if (topic.resource.canvas == null &&
                    (topic.resource.nonCanvas == null || topic.resource.nonCanvas.voiceRecord == null)) {
                holder.canvasLayout.setVisibility(View.GONE);
            } else {
                holder.canvasLayout.setVisibility(View.VISIBLE);
                // The topic is stored on the button so onClick can pass it to openTopic.
                holder.canvasClick.setTag(topic);
                // A positive isSelf picks the "yours" label; zero or negative picks the review
                // label.
                if (topic.isSelf > 0) {
                    holder.canvasText.setText(LTApp.initInstance().getString(R.string.topic_list_canvas_yours));
                } else {
                    holder.canvasText.setText(LTApp.initInstance().getString(R.string.topic_list_canvas_review));
                }
            }
        }

        return convertView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        downloader.cancel();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Rows carry their position, the single picture carries its
        // media array under view_tag, the canvas button carries its Topic, and any other view is
        // treated as a grid cell.
        if (v.getId() == R.id.topic_list_item) {
            selectedPosition = (int) v.getTag();

            if (listener != null) {
                listener.onTopicSelected(topics.get(selectedPosition));
            }
        } else if (v.getId() == R.id.author_medias_single_pic) {
            openGallery((TopicMedia[]) v.getTag(R.id.view_tag), 0);
        } else if (v.getId() == R.id.author_canvas_click) {
            openTopic((Topic) v.getTag());
        } else {
            // Only views tagged with a media array in view_tag_1 open the gallery; view_tag_2
            // gives the start index.
            Object object = v.getTag(R.id.view_tag_1);
            if (object != null && object instanceof TopicMedia[]) {
                openGallery((TopicMedia[]) object, (int) v.getTag(R.id.view_tag_2));
            }
        }
    }

    /**
     * Caches the lookups for one inflated row: nineRows holds the 3 grid rows and ninePics the 9
     * cells in row-major order.
     */
    private class ViewHolder {
        private LinearLayout itemLayout;
        private GlideImageView authorImg;
        private TextView authorName;
        private TextView addTime;
        private TextView tagText;
        private TextView commentText;
        private FrameLayout mediaContainer;
        private LinearLayout nineGrid;
        private GlideImageView singlePic;
        private LinearLayout canvasLayout;
        private TextView canvasText;
        private TextView canvasClick;
        private List<LinearLayout> nineRows = new ArrayList<LinearLayout>();
        private List<GlideImageView> ninePics = new ArrayList<GlideImageView>();

        public ViewHolder() {
        }
    }

    /**
     * Receives the topic of a tapped row; the adapter records selectedPosition before calling it.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Topic topic);
    }
}
