/*
 * Loads and updates a group's schedules over HTTP. load first fetches the group detail into
 * settings and, on success, requests page 1 of the list. loadPage, toggleStatus and deleteSchedule
 * each send their own GET. ScheduleLoader keeps the latest request of each kind in its own field
 * and routes every callback by comparing the returned request with those fields, so stale replies
 * match nothing. Results reach the view as ScheduleListResult, StatusResult or DeleteResult events
 * dispatched on the model.
 */
package com.learn.touch.clusterdetail.schedule;

import android.net.Uri;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.clustersetting.ClusterSettingBean;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class ScheduleModel extends BaseModel {
    public long groupId;
    /**
     * Filled only when the group detail request succeeds. The fragment reads the manager flag from
     * it.
     */
    public ClusterSettingBean.ClusterSettingData settings;

    /**
     * A groupId of 0 leaves state 0. Any other id starts in state 12, which onFailure turns into 13.
     */
    public ScheduleModel(Uri uri) {
        this.groupId = CommonUtils.parseLong(uri.getQueryParameter("groupId"), 0L);
        if (this.groupId == 0L) {
            setState(0);
        } else {
            setState(12);
        }
    }

    static class ScheduleLoader extends BasePresenter<ScheduleModel> implements RequestExecutor {
        /**
         * Each field holds the newest request of its kind. Each send cancels only the earlier
         * request of the same kind, so a page load does not cancel a pending status change.
         */
        private Request groupRequest;
        private Request listRequest;
        private Request statusRequest;
        private Request deleteRequest;

        protected ScheduleLoader(Uri uri) {
            super(new ScheduleModel(uri));
        }

        protected ScheduleLoader(ScheduleModel model) {
            super(model);
        }

        /**
         * Example: loadPage(2) sends groupId, curPage=2 and pageSize=20 to the task list path.
         */
        public void loadPage(int page) {
            if (listRequest != null) {
                LTApp.initInstance().getHttpService().cancel(listRequest, this, true);
            }
            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("groupId", getModel().groupId);
            params.put("curPage", page);
            params.put("pageSize", 20);
            listRequest = HttpRequest.newGet(baseUrl + "/daily/task/list", params, ScheduleListBean.class);
            LTApp.initInstance().getHttpService().execute(listRequest, this);
        }

        /**
         * The schedule object itself is not modified here; its current status only decides the
         * value sent.
         */
        public void toggleStatus(ScheduleListBean.Schedule schedule) {
            if (statusRequest != null) {
                LTApp.initInstance().getHttpService().cancel(statusRequest, this, true);
            }
            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("taskId", schedule.taskId);
            // Flip between finished and not finished
            params.put("status", schedule.status > 0 ? 0 : 1);
            // Parsed as a plain BaseNetBean, since only the error number and message of the reply
            // are used.
            statusRequest = HttpRequest.newGet(baseUrl + "/daily/task/status", params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(statusRequest, this);
        }

        public void deleteSchedule(ScheduleListBean.Schedule schedule) {
            if (deleteRequest != null) {
                LTApp.initInstance().getHttpService().cancel(deleteRequest, this, true);
            }
            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("taskId", schedule.taskId);
            deleteRequest = HttpRequest.newGet(baseUrl + "/daily/task/delete", params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(deleteRequest, this);
        }

        @Override
        public void onSuccess(Request r, Response response) {
            // Settings are stored before page 1 is requested, so the list request made by load
            // comes after settings are set.
            if (r == groupRequest) {
                ClusterSettingBean res = (ClusterSettingBean)response.getData();
                // A null body or null data ends the chain here, with no list request and no event.
                if (res != null && res.data != null) {
                    getModel().settings = res.data;
                    loadPage(1);
                }
            } else if (r == listRequest) {
                ScheduleListBean res = (ScheduleListBean)response.getData();
                if (res != null && res.data != null) {
                    getModel().setState(2);
                    getModel().dispatchEvent(new ScheduleListResult(res.data));
                }
            } else if (r == statusRequest) {
                // Status and delete successes pass the reply's error number on as it is, and the
                // event's receiver checks it.
                getModel().dispatchEvent(new StatusResult(response.getErrno()));
            } else if (r == deleteRequest) {
                getModel().dispatchEvent(new DeleteResult(response.getErrno()));
            }
        }

        @Override
        public void onFailure(Request r, Response response) {
            // A failed group detail request is reported the same way as a failed list page, with a
            // null ScheduleListResult and a toast.
            if (r == groupRequest || r == listRequest) {
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                getModel().dispatchEvent(new ScheduleListResult(null));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            } else if (r == statusRequest) {
                getModel().dispatchEvent(new StatusResult(response.getErrno()));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            } else if (r == deleteRequest) {
                getModel().dispatchEvent(new DeleteResult(response.getErrno()));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            }
        }

        @Override
        public void load() {
            // Reloading cancels a pending detail request. A list request it already led to is
            // cancelled only by the next loadPage.
            if (groupRequest != null) LTApp.initInstance().getHttpService().cancel(groupRequest, this, true);
            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("groupId", getModel().groupId);
            groupRequest = HttpRequest.newGet(baseUrl + "/group/cluster/detail", params, ClusterSettingBean.class);
            LTApp.initInstance().getHttpService().execute(groupRequest, this);
        }

        @Override
        public void release() {
            if (groupRequest != null) LTApp.initInstance().getHttpService().cancel(groupRequest, this, true);
            if (listRequest != null) LTApp.initInstance().getHttpService().cancel(listRequest, this, true);
            if (statusRequest != null) LTApp.initInstance().getHttpService().cancel(statusRequest, this, true);
            if (deleteRequest != null) LTApp.initInstance().getHttpService().cancel(deleteRequest, this, true);
        }
    }

    /**
     * Null data marks a failed load of either the group detail or a list page.
     */
    static class ScheduleListResult extends TimedEvent {
        public ScheduleListBean.ScheduleListData data;

        protected ScheduleListResult(ScheduleListBean.ScheduleListData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }

    static class StatusResult extends TimedEvent {
        /**
         * The error number from the reply, set by both the success and the failure callback.
         */
        public long code;

        protected StatusResult(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }

    static class DeleteResult extends TimedEvent {
        /**
         * Set from the reply's error number on success and failure alike.
         */
        public long code;

        protected DeleteResult(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }
}
