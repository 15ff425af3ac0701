/*
 * Shows a swipeable gallery of the media items passed in the hosting activity's intent, with an
 * optional audio track that can be played underneath. onCreate reads the intent extras, turns the
 * album start position into a page position and creates the player. createContentView builds the
 * pager over the image and document items only and, when a record path is present, wires the play
 * button and seek bar to the player. While the fragment is resumed, a handler re-posts
 * progressUpdater every 200 ms to copy playback time into the labels and bar; onPause removes
 * those callbacks and pauses playback, and onDestroy releases the player.
 */
package com.learn.touch.album;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.tools.AudioPlayer;
import com.learn.touch.topic.TopicMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlbumGalleryFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        SeekBar.OnSeekBarChangeListener, AudioPlayer.PlaybackListener {
    private String recordPath;
    private ImageView voiceButton;
    private SeekBar progressBar;
    private TextView startTimeView;
    private TextView endTimeView;
    private TopicMedia[] albums;
    private int startPosition;
    private AudioPlayer player;
    private Handler handler = new Handler();
    /**
     * Posted only when a record path exists, so the time views and seek bar it touches have
     * already been looked up. Progress is a percentage: at 30000 ms of 120000 ms the bar gets 25.
     * It stops rescheduling itself once the player has been set to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                int time = player.getCurrentPosition();
                int duration = player.getDuration();
                startTimeView.setText(formatTime(time / 1000));
                endTimeView.setText(formatTime(duration / 1000));
                // The duration check avoids dividing by zero while the length is not yet known.
                progressBar.setProgress(duration > 0 ? time * 100 / duration : 0);
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.album_gallery_fragment, container, false);
        ViewPager pager = (ViewPager) root.findViewById(R.id.viewpager);
        pager.setAdapter(new MediaPagerAdapter(getChildFragmentManager()));
        pager.setOnPageChangeListener(this);
        // startPosition already holds a page index (converted in onCreate), so it selects the
        // right page even when earlier items have no page.
        pager.setCurrentItem(startPosition);
        View audioLayout = root.findViewById(R.id.voice_play_area);
        // With no record path the audio area stays hidden and its views are never looked up, so
        // voiceButton, progressBar and both time views remain null.
        if (TextUtils.isEmpty(recordPath)) {
            audioLayout.setVisibility(View.GONE);
        } else {
            audioLayout.setVisibility(View.VISIBLE);
            voiceButton = (ImageView) root.findViewById(R.id.voice_play);
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles playback; the icon shows the action the next tap will perform.
                    if (player.isPlaying()) {
                        voiceButton.setImageResource(R.drawable.ic_canvas_play);
                        player.pause();
                    } else {
                        voiceButton.setImageResource(R.drawable.ic_canvas_pause);
                        player.start();
                    }
                }
            });
            startTimeView = (TextView) root.findViewById(R.id.voice_start_time);
            endTimeView = (TextView) root.findViewById(R.id.voice_end_time);
            progressBar = (SeekBar) root.findViewById(R.id.voice_progress);
            progressBar.setOnSeekBarChangeListener(this);
            // The player is prepared only here, so playback and the onPrepared end time exist only
            // when a record path was given.
            player.prepare(recordPath);
        }
        return root;
    }

    private String formatPageLabel(int pagePos) {
        // One-based label: page 0 of 5 pages reads "1/5". With no pages it is empty.
        int pageCount = toPageIndex(albums.length);
        // pageCount counts the shown pages across the whole array, so a list with three items of
        // which two are shown reads "1/2" to "2/2".
        return pageCount > 0 ? (pagePos + 1) + "/" + pageCount : "";
    }

    /**
     * Takes whole seconds: 125 gives "02:05". Minutes do not wrap into hours, so 3725 gives
     * "62:05".
     */
    private String formatTime(int time) {
        return String.format(Locale.getDefault(), "%02d:%02d", time / 60, time % 60);
    }

    private int toPageIndex(int albumPos) {
        // Counts only the types the adapter shows, so album positions map to page positions.
        int page = 0;
        // Example: types [1, 3, 2] with albumPos 2 gives 1, because the type 3 item has no page.
        // Positions past the end are clamped to the array length.
        for (int i = 0; i < albumPos && i < albums.length; i++) {
            if (albums[i].type == 1 || albums[i].type == 2) {
                page++;
            }
        }
        return page;
    }

    @Override
    public String getPageName() {
        return "album_gallery";
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Fills in the full length as soon as it is known instead of waiting for the next
        // progressUpdater tick.
        endTimeView.setText(formatTime(player.getDuration() / 1000));
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returns false, reporting the error as not handled here.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView title = getTitleView();
        // Sets the initial "n/total" title for the start page; onPageSelected keeps it current
        // afterwards.
        title.setText(formatPageLabel(startPosition));
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Puts the play icon back when the track ends, matching the next tap, which starts
        // playback because isPlaying is then false.
        voiceButton.setImageResource(R.drawable.ic_canvas_play);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "position" indexes the albums array, "albums" holds the TopicMedia array and "record"
        // the audio path.
        startPosition = getActivity().getIntent().getIntExtra("position", 0);
        albums = (TopicMedia[]) getActivity().getIntent().getSerializableExtra("albums");
        recordPath = getActivity().getIntent().getStringExtra("record");
        player = new AudioPlayer(this);
        // A missing array becomes empty, so the adapter has zero pages and the title label is
        // empty.
        if (albums == null) {
            albums = new TopicMedia[0];
        }
        // Must run after the null check because toPageIndex reads albums.
        startPosition = toPageIndex(startPosition);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageSelected(int i) {
        TextView title = getTitleView();
        title.setText(formatPageLabel(i));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing every callback stops the progressUpdater loop that onResume started under the
        // same condition.
        if (!TextUtils.isEmpty(recordPath)) {
            handler.removeCallbacksAndMessages(null);
        }
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (b && player != null) {
            // Seeks only on user drags (the last argument is true), so updates from
            // progressUpdater do not feed back into seeking. Maps the percentage back to
            // milliseconds: 25 of 120000 gives 30000.
            player.seekTo(player.getDuration() * i / 100);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(recordPath)) {
            // Starts the progress loop again each time the fragment resumes.
            handler.post(progressUpdater);
        }
        if (player != null) {
            player.resume();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Creates one page fragment for every type 1 or type 2 item, in album order, when the adapter
     * is built; other types get no page, matching the counting in toPageIndex.
     */
    private class MediaPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> pages = new ArrayList<>();

        private MediaPagerAdapter(FragmentManager fm) {
            super(fm);
            // type 1 is shown as an image page, type 2 as a PDF document page
            for (TopicMedia media : albums) {
                if (media.type == 1) {
                    pages.add(AlbumPageFragment.newInstance(media));
                } else if (media.type == 2) {
                    pages.add(DocsPageFragment.newInstance(media));
                }
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }
    }
}
