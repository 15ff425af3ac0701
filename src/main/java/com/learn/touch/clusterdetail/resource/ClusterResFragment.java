/*
 * Drives the group resource list screen. It builds a ResListLoader from a Uri or from an existing
 * model, creates a ClusterResView as its host, and starts the first load once the activity is
 * created. Page requests from the view are forwarded to the loader. A tap on a file opens a route
 * or shows a toast, chosen by the file's type.
 */
package com.learn.touch.clusterdetail.resource;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;

import java.util.HashMap;
import java.util.Map;

public class ClusterResFragment extends ClusterResContract.ResListPresenter {
    @Override
    protected BasePresenter<ClusterResModel> createPresenter(Uri uri) {
        return new ClusterResModel.ResListLoader(uri);
    }

    @Override
    protected BasePresenter<ClusterResModel> createPresenter(ClusterResModel model) {
        return new ClusterResModel.ResListLoader(model);
    }

    @Override
    public String getPageName() {
        return "cluster_resource_list";
    }

    @Override
    public void onFileClick(ClusterResListBean.ClusterResFile file) {
        // Types 1 and 2 open a route built by buildUriWithParams, and types 0 and 3 only show a
        // toast. Any other type does nothing.
        if (file.type == 1) {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("id", file.fileId);
            params.put("title", file.fileName);
            startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("groupResource", params)));
        } else if (file.type == 2) {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("title", file.fileName);
            params.put("url", file.fileUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("web", params)));
        } else if (file.type == 0) {
            AndroidUtils.showToastById(R.string.cluster_res_type_0);
        } else if (file.type == 3) {
            AndroidUtils.showToastById(R.string.cluster_res_type_3);
        }
    }

    /**
     * The cast relies on createPresenter having built a ResListLoader. The page number from the
     * view is passed through unchanged.
     */
    @Override
    public void loadPage(int page) {
        ((ClusterResModel.ResListLoader) getPresenter2()).loadPage(page);
    }

    protected ClusterResContract.ResListHost newHost() {
        return new ClusterResView(this);
    }

    @Override
    protected ClusterResContract.ResListHost createPresenter() {
        return newHost();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        // The loader's load asks for page 1. The toolbar is hidden first.
        getPresenter2().load();
    }
}
