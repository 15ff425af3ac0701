/*
 * Holds the cluster screen's load state and sends its network calls. ClusterLoader issues GET
 * requests for the own-cluster list, for creating a cluster and for dissolving one, and turns each
 * answer into a timestamped event dispatched on the model. Each request kind keeps one field, and
 * a new call cancels the previous request of that kind, so an older request object never matches
 * the field again. State starts at 12 and becomes 2 on a list success. A list failure moves it
 * from 12 to 13, or to 11 for error 20000001.
 */
package com.learn.touch.cluster;

import android.net.Uri;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class ClusterModel extends BaseModel {

    /**
     * Every new model starts in state 12, which onFailure checks before moving to 13.
     */
    public ClusterModel(Uri uri) {
        setState(12);
    }

    static class ClusterLoader extends BasePresenter<ClusterModel> implements RequestExecutor {

        /**
         * Latest request of each kind; onSuccess and onFailure match answers to these fields by
         * reference.
         */
        private Request createRequest;
        private Request ownRequest;
        private Request dissolveRequest;

        protected ClusterLoader(Uri uri) {
            super(new ClusterModel(uri));
        }

        protected ClusterLoader(ClusterModel clusterModel) {
            super(clusterModel);
        }

        public void loadOwnClusters(int curPage) {
            // An earlier list request is cancelled so only the newest page request gets answered.
            if (ownRequest != null) {
                LTApp.initInstance().getHttpService().cancel(ownRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/group/cluster/own";
            Map<String, Object> params = new HashMap<>();
            params.put("type", 0);
            params.put("curPage", curPage);
            // The page size is fixed at 20, and load starts curPage at 1.
            params.put("pageSize", 20);
            ownRequest = HttpRequest.newGet(url, params, ClusterBean.class);
            LTApp.initInstance().getHttpService().execute(ownRequest, this);
        }

        public void createCluster(String name, String organization, String clazz, String course, String remark) {
            if (createRequest != null) {
                LTApp.initInstance().getHttpService().cancel(createRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/group/cluster/index";
            Map<String, Object> params = new HashMap<>();
            params.put("groupName", name);
            params.put("organization", organization);
            params.put("classname", clazz);
            params.put("subject", course);
            params.put("owner", remark);
            // Only the base bean is parsed, since the handlers read just errno.
            createRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(createRequest, this);
        }

        public void dissolveCluster(long groupId) {
            if (dissolveRequest != null) {
                LTApp.initInstance().getHttpService().cancel(dissolveRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/group/cluster/dissolved";
            Map<String, Object> params = new HashMap<>();
            params.put("groupId", groupId);
            dissolveRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(dissolveRequest, this);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // A list success needs both the bean and its data; otherwise no event is sent and the
            // state is left unchanged.
            if (request == ownRequest) {
                ClusterBean bean = (ClusterBean) response.getData();
                if (bean != null && bean.data != null) {
                    getModel().setState(2);
                    getModel().dispatchEvent(new ListEvent(bean.data));
                }
            } else if (request == createRequest) {
                // Create and dissolve forward errno even on success, and the fragment reloads only
                // when it is 0.
                getModel().dispatchEvent(new CreateEvent(response.getErrno()));
            } else if (request == dissolveRequest) {
                getModel().dispatchEvent(new DissolveEvent(response.getErrno()));
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == ownRequest) {
                // Moves to 13 only from 12, so a failed later page after a success keeps state 2,
                // while 20000001 below overrides either value with 11.
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                // this error code switches the page to the logged-out state
                if (response.getErrno() == 20000001) {
                    getModel().setState(11);
                }
                // A ListEvent with null data makes ClusterListView mark the load failed.
                getModel().dispatchEvent(new ListEvent(null));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == createRequest) {
                getModel().dispatchEvent(new CreateEvent(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == dissolveRequest) {
                getModel().dispatchEvent(new DissolveEvent(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        /**
         * Always asks for page 1, which makes ClusterListView replace its rows and check the
         * approval header again.
         */
        @Override
        public void load() {
            loadOwnClusters(1);
        }

        /**
         * Cancels each of the three requests that exists; the fields keep their references
         * afterwards.
         */
        @Override
        public void release() {
            if (ownRequest != null) {
                LTApp.initInstance().getHttpService().cancel(ownRequest, this, true);
            }
            if (createRequest != null) {
                LTApp.initInstance().getHttpService().cancel(createRequest, this, true);
            }
            if (dissolveRequest != null) {
                LTApp.initInstance().getHttpService().cancel(dissolveRequest, this, true);
            }
        }

    }

    /**
     * Carries one page of list data, or null after a failed list request, stamped with the
     * creation time in milliseconds.
     */
    static class ListEvent extends TimedEvent {

        public ClusterBean.ClusterData data;

        protected ListEvent(ClusterBean.ClusterData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }

    }

    /**
     * Carries the errno of a create request; 0 makes the fragment reload page 1.
     */
    static class CreateEvent extends TimedEvent {

        public long code;

        protected CreateEvent(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }

    static class DissolveEvent extends TimedEvent {

        public long code;

        protected DissolveEvent(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }

}
