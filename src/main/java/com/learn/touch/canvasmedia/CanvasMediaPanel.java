/*
 * Shows two grids of media tiles: the media already selected and the media of the parent resource.
 * Each grid has its own MediaGridAdapter, and both size columns and tiles to a third of the screen
 * width. showMedias sets the first contents and hides empty sections. showMedia appends a newly
 * uploaded item to the selected grid. A tile click passes the TopicMedia stored on the image back
 * to the presenter's onMediaSelected.
 */
package com.learn.touch.canvasmedia;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.learn.lib.glide.GlideImageView;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.question.QuestionMedia;
import com.learn.touch.topic.TopicMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CanvasMediaPanel extends CanvasMediaContract.CanvasMediaView {

    private TextView selectText;
    private GridView selectGrid;
    private MediaGridAdapter selectAdapter;

    private TextView parentText;
    private GridView parentGrid;
    private MediaGridAdapter parentAdapter;

    public CanvasMediaPanel(CanvasMediaContract.CanvasMediaPresenter presenter) {
        super(presenter);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.canvas_media_select_fragment, null);

        selectText = (TextView)view.findViewById(R.id.canvas_media_select_text);
        selectGrid = (GridView)view.findViewById(R.id.canvas_media_select_grid);
        // A third of the screen width gives three columns; on a 1080-pixel screen, columns and
        // tiles are both 360 pixels, matching the tile size set in getView.
        selectGrid.setColumnWidth(AndroidUtils.getScreenWidth() / 3);
        selectAdapter = new MediaGridAdapter(getPresenter().getActivity());
        selectGrid.setAdapter(selectAdapter);

        parentText = (TextView)view.findViewById(R.id.canvas_media_parent_text);
        parentGrid = (GridView)view.findViewById(R.id.canvas_media_parent_grid);
        parentGrid.setColumnWidth(AndroidUtils.getScreenWidth() / 3);
        parentAdapter = new MediaGridAdapter(getPresenter().getActivity());
        parentGrid.setAdapter(parentAdapter);
        return view;
    }

    /**
     * Empty on purpose: the panel changes only through showMedias and showMedia.
     */
    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {

    }

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public void showMedias(QuestionMedia selectMedias, List<TopicMedia> parentMedias) {
        // Only a null QuestionMedia or a null medias value hides the selected section; otherwise
        // its contents are appended to the adapter.
        if (selectMedias == null || selectMedias.medias == null) {
            selectText.setVisibility(View.GONE);
            selectGrid.setVisibility(View.GONE);
        } else {
            selectText.setVisibility(View.VISIBLE);
            selectGrid.setVisibility(View.VISIBLE);
            selectAdapter.addMedia(selectMedias.medias);
        }
        // The parent section is hidden for a null or empty list; otherwise its items are appended
        // after any already present.
        if (parentMedias == null || parentMedias.size() == 0) {
            parentText.setVisibility(View.GONE);
            parentGrid.setVisibility(View.GONE);
        } else {
            parentText.setVisibility(View.VISIBLE);
            parentGrid.setVisibility(View.VISIBLE);
            parentAdapter.addMedias(parentMedias);
        }
    }

    @Override
    public void showMedia(TopicMedia media) {
        // The selected section is forced visible, because showMedias may have hidden it when there
        // was no earlier selection.
        selectText.setVisibility(View.VISIBLE);
        selectGrid.setVisibility(View.VISIBLE);
        selectAdapter.addMedia(media);
    }

    /**
     * @file CanvasMediaPanel.java
     * @brief 自定义一个媒介GridView的布局适配器
     */
    private class MediaGridAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Tiles appear in the order items were added, and a tile's position is its index here.
         */
        private List<TopicMedia> items = new ArrayList<TopicMedia>();

        private LayoutInflater inflater;

        private MediaGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * @fn void addMedias(List<TopicMedia> newItems)
         * @brief 添加一个新的数据集
         * @param newItems 传入数据集，类型为List<TopicMedia></TopicMedia>
         * @return 无返回值
         */
        public void addMedias(List<TopicMedia> newItems) {
            // A null or empty list changes nothing and triggers no refresh.
            if (newItems == null || newItems.size() == 0) {
                return;
            }
            this.items.addAll(newItems);
            notifyDataSetChanged();
        }

        /**
         * @fn void addMedia( TopicMedia... newItems )
         * @brief 添加新的媒介
         * @param newItems 传入数据集
         * @return 无返回值
         */
        public void addMedia(TopicMedia... newItems ) {
            // The varargs array is wrapped as a list, so a single item or an array can be appended
            // in one call.
            if (newItems == null || newItems.length == 0) {
                return;
            }
            this.items.addAll(Arrays.asList(newItems));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is its position, so an id names a different media once earlier items
            // change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused; only a new tile inflates the item layout.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.canvas_media_select_list_item, null);
            }
            GlideImageView medisImage = (GlideImageView) convertView.findViewById(R.id.canvas_media_select_image);
            // The cast needs the image to sit directly in a FrameLayout in the item layout; the
            // size matches the grid column width.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) medisImage.getLayoutParams();
            layoutParams.width = AndroidUtils.getScreenWidth() / 3;
            layoutParams.height = AndroidUtils.getScreenWidth() / 3;
            medisImage.setLayoutParams(layoutParams);
            // Type 1 loads the media's url. Type 2 loads its thumb, or a placeholder when the
            // thumb is empty. Any other type loads no new image.
            if (items.get(position).type == 1) {
                medisImage.loadUrl(items.get(position).url);
            } else if (items.get(position).type == 2) {
                if (TextUtils.isEmpty(items.get(position).thumb)) {
                    medisImage.loadResource(R.drawable.ic_mine_logo);
                } else {
                    medisImage.loadUrl(items.get(position).thumb);
                }
            }
            // The media is stored on the image as a tag, so one shared click listener can tell
            // which tile was tapped.
            medisImage.setTag(R.id.view_tag, items.get(position));
            medisImage.setOnClickListener(this);
            return convertView;
        }

        /**
         * @fn void onClick(View view)
         * @brief 节点点击函数
         * @param view 传入任意的控件，类型为View
         * @return 无返回值
         */
        @Override
        public void onClick(View view) {
            // Only taps on the tile image are forwarded, with the media read back from its tag.
            if (view.getId() == R.id.canvas_media_select_image) {
                getPresenter().onMediaSelected((TopicMedia)view.getTag(R.id.view_tag));
            }
        }
    }
}
