/*
 * Builds and updates the quest tab's screen: two horizontal card lists, lately and guess, each
 * with a refresh button and a more link. createView inflates the layout once and wires every click
 * to this object or to the adapters; dispatchEvent receives the model's list events, refills the
 * matching adapter and shows the more link only when the server reports more than one page. Header
 * clicks and card clicks are forwarded to the owning fragment through getPresenter, which decides
 * whether to reload or open another screen.
 */
package com.learn.touch.home.quest;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.learn.lib.glide.GlideImageView;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.topic.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuestView extends QuestContract.QuestPresenter
        implements View.OnClickListener {

    /**
     * Inflated once by createView and reused on every later call.
     */
    private View rootView;

    private View latelyMoreLine;
    private TextView latelyMore;
    private RecyclerView latelyList;
    private QuestAdapter latelyAdapter;
    private View guessMoreLine;

    private TextView guessMore;
    private RecyclerView guessList;
    private QuestAdapter guessAdapter;

    public QuestView(QuestContract.QuestBaseFragment pageName) {
        super(pageName);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Returning the cached root keeps the existing adapters and listeners instead of building
        // a second set.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.quest_tab_fragment, null);

        // Lately list
        latelyMoreLine = rootView.findViewById(R.id.quest_tab_lately_more_line);
        latelyMore = (TextView) rootView.findViewById(R.id.quest_tab_lately_more);
        latelyMore.setOnClickListener(this);
        rootView.findViewById(R.id.quest_tab_lately_refresh)
                .setOnClickListener(this);
        latelyList = (RecyclerView) rootView.findViewById(R.id.quest_tab_lately_list);
        // Each list scrolls sideways and gets its own layout manager, since a RecyclerView cannot
        // share one.
        LinearLayoutManager lm = new LinearLayoutManager(getPresenter().getActivity());
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        latelyList.setLayoutManager(lm);
        // Cards are spaced 10 dp apart, converted to pixels for the decoration's offsets.
        latelyList.addItemDecoration(new ItemSpaceDecoration(AndroidUtils.dipToPx(10.0F)));
        latelyAdapter = new QuestAdapter();
        latelyList.setAdapter(latelyAdapter);

        // Guess list
        guessMoreLine = rootView.findViewById(R.id.quest_tab_guess_more_line);
        guessMore = (TextView) rootView.findViewById(R.id.quest_tab_guess_more);
        guessMore.setOnClickListener(this);
        rootView.findViewById(R.id.quest_tab_guess_refresh)
                .setOnClickListener(this);
        guessList = (RecyclerView) rootView.findViewById(R.id.quest_tab_guess_list);
        LinearLayoutManager lm2 = new LinearLayoutManager(getPresenter().getActivity());
        lm2.setOrientation(LinearLayoutManager.HORIZONTAL);
        guessList.setLayoutManager(lm2);
        guessList.addItemDecoration(new ItemSpaceDecoration(AndroidUtils.dipToPx(10.0F)));
        guessAdapter = new QuestAdapter();
        guessList.setAdapter(guessAdapter);

        return rootView;
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof QuestModel.GuessListEvent) {
            QuestListBean.QuestListData data
                    = ((QuestModel.GuessListEvent) event).data;
            // A payload missing its list or its paging details leaves the list and the more link
            // as they were.
            if (data == null || data.list == null || data.page == null) {
                return;
            }
            // The list's current height in pixels becomes the card width, so a list 300 px tall
            // gets 300 px wide cards.
            guessAdapter.updateData(data.list, guessList.getHeight());
            // For example totalPage 3 shows the more link and its divider line, while totalPage 1
            // hides both.
            if (data.page.totalPage > 1) {
                guessMoreLine.setVisibility(View.VISIBLE);
                guessMore.setVisibility(View.VISIBLE);
            } else {
                guessMoreLine.setVisibility(View.GONE);
                guessMore.setVisibility(View.GONE);
            }
        } else if (event instanceof QuestModel.LatelyListEvent) {
            QuestListBean.QuestListData data
                    = ((QuestModel.LatelyListEvent) event).data;
            if (data == null || data.list == null || data.page == null) {
                return;
            }
            latelyAdapter.updateData(data.list, latelyList.getHeight());
            if (data.page.totalPage > 1) {
                latelyMoreLine.setVisibility(View.VISIBLE);
                latelyMore.setVisibility(View.VISIBLE);
            } else {
                latelyMoreLine.setVisibility(View.GONE);
                latelyMore.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void hideSoftKeyboard() {
        // Nothing to do.
    }

    @Override
    public void onClick(View view) {
        // Only the two more links and two refresh buttons are registered here; card clicks go to
        // the adapters instead.
        if (view.getId() == R.id.quest_tab_lately_more) {
            getPresenter().onLatelyMore();
        } else if (view.getId() == R.id.quest_tab_lately_refresh) {
            getPresenter().onLatelyRefresh();
        } else if (view.getId() == R.id.quest_tab_guess_more) {
            getPresenter().onGuessMore();
        } else if (view.getId() == R.id.quest_tab_guess_refresh) {
            getPresenter().onGuessRefresh();
        }
    }

    /**
     * One instance backs each list; it keeps its own copy of the topics and serves as the click
     * listener for every card it binds.
     */
    private class QuestAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private List<Topic> items = new ArrayList<>();
        /**
         * Width in pixels given to cards created from now on; 300 until the first update sets it
         * from the list height.
         */
        private int itemWidth = 300;

        private void updateData(Topic[] data, int width) {
            // A null or empty array is ignored, so a refresh that returns no topics keeps the
            // cards already shown.
            if (data == null || data.length == 0) {
                return;
            }
            // The new width reaches only holders created after this point, since it is applied in
            // createHolder; recycled holders keep the width they were built with.
            itemWidth = width;
            items.clear();
            items.addAll(Arrays.asList(data));
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int type) {
            return createHolder(group, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder is the only source of holders for this adapter.
            bind((QuestItemHolder) holder, position);
        }

        public QuestItemHolder createHolder(ViewGroup group, int type) {
            View view = LayoutInflater.from(group.getContext())
                    .inflate(R.layout.quest_list_item, group, false);
            QuestItemHolder holder = new QuestItemHolder(view, itemWidth);
            return holder;
        }

        public void bind(QuestItemHolder holder, int position) {
            Topic topic = items.get(position);
            if (topic == null) {
                return;
            }

            holder.area.setOnClickListener(QuestAdapter.this);
            // The tag lets the shared click listener recover which topic a card shows.
            holder.area.setTag(topic);
            holder.course.setText(topic.gradeName + "・" + topic.courseName);
            // A topic with a canvas resource shows its thumbnail image in place of the comment
            // text, and the other of the pair is hidden so a recycled card never shows both.
            if (topic.resource != null && topic.resource.canvas != null) {
                holder.comment.setVisibility(View.GONE);
                holder.thumb.setVisibility(View.VISIBLE);
                holder.thumb.loadUrl(topic.resource.canvas.thumb);
            } else {
                holder.comment.setText(topic.comment);
                holder.comment.setVisibility(View.VISIBLE);
                holder.thumb.setVisibility(View.GONE);
            }

            // Any positive reply count shows the replied label; zero or below shows the
            // not-replied label.
            if (topic.replyNum > 0) {
                holder.reply.setText(getStringById(R.string.home_tab_reply_yes));
            } else {
                holder.reply.setText(getStringById(R.string.home_tab_reply_no));
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.quest_item_area) {
                // Only a Topic tag is forwarded; the fragment then picks the answer or detail page
                // from its reply count.
                if (view.getTag() != null && view.getTag() instanceof Topic) {
                    getPresenter().onTopicClick((Topic) view.getTag());
                }
            }
        }
    }

    private class QuestItemHolder extends RecyclerView.ViewHolder {

        private RelativeLayout area;
        private GlideImageView thumb;

        private TextView comment;
        private TextView reply;

        private TextView course;

        private QuestItemHolder(View itemView, int width) {
            super(itemView);

            area = (RelativeLayout) itemView.findViewById(R.id.quest_item_area);
            // The card area's layout params are cast to FrameLayout's, so the item layout must
            // keep the area inside a FrameLayout.
            FrameLayout.LayoutParams lp
                    = (FrameLayout.LayoutParams) area.getLayoutParams();
            lp.width = width;
            area.setLayoutParams(lp);

            thumb = (GlideImageView) itemView.findViewById(R.id.topic_thumb);
            comment = (TextView) itemView.findViewById(R.id.topic_comment);
            reply = (TextView) itemView.findViewById(R.id.topic_reply);

            course = (TextView) itemView.findViewById(R.id.topic_course);
        }
    }

    private class ItemSpaceDecoration extends RecyclerView.ItemDecoration {

        private int space;

        private ItemSpaceDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Left spacing for every item except the first
            if (parent.getChildAdapterPosition(view) > 0) {
                // With a 10 dp space, positions 1, 2, 3 each get a 10 dp gap on their left, so
                // space appears only between cards.
                outRect.left = space;
            }
        }
    }
}
