package com.learn.touch.clusterresource;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

/**
 * Pairs the fragment page with the delegate that draws its body; the fragment creates the delegate
 * in createPresenter.
 */
public class ClusterResourceContract {

    abstract static class ResourceView extends PresenterActivity<ResourcePresenter, ClusterResourceArgs> {

        public abstract String getResourceId();

        public abstract void showImage(String path);

    }

    abstract static class ResourcePresenter extends BaseView<ResourceView> {

        public ResourcePresenter(ResourceView fragment) {
            super(fragment);
        }

    }

}
