/*
 * Displays a single image item as one gallery page. newInstance stores the item in the fragment
 * arguments, onCreate reads it back, and createContentView loads its URL into the image view; this
 * page's own toolbar is hidden.
 */
package com.learn.touch.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.learn.lib.glide.GlideImageView;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.topic.TopicMedia;

public class AlbumPageFragment extends BaseFragment {
    private TopicMedia media = null;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.album_page_fragment, container, false);
        GlideImageView imageView = (GlideImageView) root.findViewById(R.id.album_image);
        imageView.loadUrl(media.url);
        return root;
    }

    /**
     * Passing the item through arguments rather than a field lets the framework recreate the
     * fragment with the same item.
     */
    public static AlbumPageFragment newInstance(TopicMedia media) {
        AlbumPageFragment fragment = new AlbumPageFragment();
        Bundle args = new Bundle();
        args.putSerializable("media", media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getPageName() {
        return "album_page";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, or no media item in them, the page closes itself and media stays
        // null.
        if (args == null) {
            closePage();
        } else {
            media = (TopicMedia) args.getSerializable("media");
            if (media == null) {
                closePage();
            }
        }
    }
}
