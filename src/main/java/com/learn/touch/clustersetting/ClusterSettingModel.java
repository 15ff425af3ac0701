/*
 * Holds the state of the group settings page, along with a loader that sends HTTP GET requests to
 * the configured base URL. The four requests are details, dissolve, quit and field edit. Each
 * reply is matched by identity to the stored request object and turned into a timed event that the
 * model dispatches to the page. Each action cancels its own earlier request before sending a new
 * one, and release cancels all of them. The model keeps the loaded details, plus the pending edit
 * key and value for the page to apply once the server accepts the change.
 */
package com.learn.touch.clustersetting;

import android.net.Uri;
import android.text.TextUtils;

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
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The groupId is fixed at construction. settingData is set only after a successful detail load.
 */
public class ClusterSettingModel extends BaseModel {
    // 群id
    public long groupId;
    // 群信息
    public ClusterSettingBean.ClusterSettingData settingData;
    // 在为编辑字段调接口的时候，存储待修改的字段/待改变的值
    public String editKey, editValue;

    public ClusterSettingModel(Uri data) {
        // A missing groupId parameter gives 0, the parser's fallback value.
        groupId = CommonUtils.parseLong(data.getQueryParameter("groupId"),0);
        // The state is 0 when there is no group id and 12 otherwise. A detail load later sets 2 on
        // success or 13 on failure.
        setState(groupId == 0 ? 0 : 12);
    }

    /**
     * 处理默认的自己的页面数据的Loader对象
     */
    static class ClusterSettingLoader extends BasePresenter<ClusterSettingModel> implements RequestExecutor {
        // 默认页面数据
        private Request detailRequest;
        // 解散群数据
        private Request dissolveRequest;
        // 退出群数据
        private Request quitRequest;
        // 编辑数据
        private Request editRequest;

        protected ClusterSettingLoader(Uri data) {
            // The URI constructor creates its own model from the query parameters.
            super(new ClusterSettingModel(data));
        }

        protected ClusterSettingLoader(ClusterSettingModel pageModel) {
            super(pageModel);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // Requests are compared by reference. A reply to a request that has since been
            // replaced matches no field and is ignored.
            if (request == detailRequest) {
                ClusterSettingBean detailBean = (ClusterSettingBean) response.getData();
                // A success reply without a bean or without data produces no event and leaves the
                // state unchanged.
                if (detailBean != null && detailBean.data != null) {
                    getModel().setState(2);
                    // The event is dispatched before settingData is assigned, so listeners must
                    // read the event's data, not the model.
                    getModel().dispatchEvent(new DetailResult(detailBean.data));
                    getModel().settingData = detailBean.data;
                }
            } else if (request == dissolveRequest) {
                // Success and failure both report through the errno. The page treats 0 as success.
                getModel().dispatchEvent(new DissolveResult(response.getErrno()));
            } else if (request == quitRequest) {
                getModel().dispatchEvent(new QuitResult(response.getErrno()));
            } else if (request == editRequest) {
                getModel().dispatchEvent(new EditResult(response.getErrno()));
            }
        }

        /**
         * 修改组织名/修改班级名/修改课程名/更换群主/修改群昵称
         * @param key 编辑的字段
         * @param value 编辑为多少值
         */
        public void editField(String key, String value) {
            // An empty key or value sends nothing and leaves the stored edit values unchanged.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                return;
            }
            // Stored before sending, so the EditResult handler knows which value to apply.
            getModel().editKey = key;
            getModel().editValue = value;

            if (editRequest != null) {
                LTApp.initInstance()
                        .getHttpService()
                        .cancel(editRequest, this, true);
            }
            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(ApiConfig.getInstance().getBaseUrl());
            // 如果是修改群昵称，则是"/group/member/nickname"接口
            if (key.equals("alias")) {
                uriBuilder.append("/group/member/nickname");
            } else {
                uriBuilder.append("/group/cluster/material");
            }
            Map<String, Object> params = new HashMap<>();
            params.put("groupId", getModel().groupId);
            // Maps UI keys to server parameters. For example, editField("course", "Math") sends a
            // GET to the material URL with groupId and subject=Math. An unrecognised key sends
            // only the groupId.
            if (key.equals("organization")) {
                params.put("organization", value);
            } else if (key.equals("class")) {
                params.put("classname", value);
            } else if (key.equals("course")) {
                params.put("subject", value);
            } else if (key.equals("owner")) {
                params.put("owner", value);
            } else if (key.equals("alias")) {
                params.put("nickName", value);
            }
            // Parsed as BaseNetBean, because only the errno is read from the reply.
            editRequest = HttpRequest.newGet(uriBuilder.toString(), params, BaseNetBean.class);
            LTApp.initInstance()
                    .getHttpService()
                    .execute(editRequest, this);
        }

        @Override
        public void onFailure(Request request, Response response) {
            // On failure, details get state 13 and a DetailResult carrying null data. Every
            // failure kind shows the server's error message as a toast.
            if (request == detailRequest) {
                getModel().setState(13);
                getModel().dispatchEvent(new DetailResult(null));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == dissolveRequest) {
                getModel().dispatchEvent(new DissolveResult(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == quitRequest) {
                getModel().dispatchEvent(new QuitResult(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == editRequest) {
                getModel().dispatchEvent(new EditResult(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {
            // Cancels the previous detail request so that only the newest reply matches
            // detailRequest.
            if (detailRequest != null) {
                LTApp.initInstance()
                        .getHttpService()
                        .cancel(detailRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/group/cluster/detail";
            Map<String, Object> params = new HashMap<>();
            params.put("groupId", getModel().groupId);
            detailRequest = HttpRequest.newGet(url, params, ClusterSettingBean.class);
            LTApp.initInstance()
                    .getHttpService()
                    .execute(detailRequest, this);
        }

        @Override
        public void release() {
            // Cancels whichever of the four requests were ever created. The fragment calls this
            // when the loading dialog is cancelled.
            if (detailRequest != null) {
                LTApp.initInstance()
                        .getHttpService()
                        .cancel(detailRequest, this, true);
            }
            if (dissolveRequest != null) {
                LTApp.initInstance()
                        .getHttpService()
                        .cancel(dissolveRequest, this, true);
            }
            if (quitRequest != null) {
                LTApp.initInstance()
                        .getHttpService()
                        .cancel(quitRequest, this, true);
            }
            if (editRequest != null) {
                LTApp.initInstance()
                        .getHttpService()
                        .cancel(editRequest, this, true);
            }
        }

        /**
         * 解散群
         */
        public void dissolveGroup() {
            // Cancels the previous dissolve request before sending a new one, as the other actions
            // do.
            if (dissolveRequest != null) {
                LTApp.initInstance()
                        .getHttpService()
                        .cancel(dissolveRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/group/cluster/dissolved";
            Map<String, Object> params = new HashMap<>();
            params.put("groupId", getModel().groupId);
            dissolveRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
            LTApp.initInstance()
                    .getHttpService()
                    .execute(dissolveRequest, this);
        }

        /**
         * 退出群
         */
        public void quitGroup() {
            if (quitRequest != null) {
                LTApp.initInstance()
                        .getHttpService()
                        .cancel(quitRequest, this, true);
            }
            // Quitting only needs the groupId.
            String url = ApiConfig.getInstance().getBaseUrl() + "/group/member/quit";
            Map<String, Object> params = new HashMap<>();
            params.put("groupId", getModel().groupId);
            quitRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
            LTApp.initInstance()
                    .getHttpService()
                    .execute(quitRequest, this);
        }
    }

    // 默认页面数据展现事件
    static class DetailResult extends TimedEvent {
        /**
         * Null when the detail request failed.
         */
        public ClusterSettingBean.ClusterSettingData data;
        protected DetailResult(ClusterSettingBean.ClusterSettingData data) {
            // Every result event is stamped with the current wall-clock time in milliseconds.
            super(System.currentTimeMillis());
            this.data = data;
        }
    }

    // 解散群事件
    static class DissolveResult extends TimedEvent {
        /**
         * The server's errno for the dissolve reply.
         */
        public long code;

        protected DissolveResult(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }

    // 退出群事件
    static class QuitResult extends TimedEvent {
        /**
         * The server's errno for the quit reply.
         */
        public long code;

        protected QuitResult(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }

    // 编辑事件
    static class EditResult extends TimedEvent {
        /**
         * The server's errno for the edit reply. Only 0 leads the page to apply the stored edit.
         */
        public long code;

        protected EditResult(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }
}
