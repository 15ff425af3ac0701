/*
 * Holds the topic list query taken from a Uri: the list type, group, exam and question number. It
 * maps the type to a title string and an API path. TopicListController sends paged GET requests
 * for that path and reports each result as a TopicListResult event through the model. The model
 * state starts at 0 when a required parameter is missing (type 0 with no groupId, or type 5 with
 * no examId) and at 12 otherwise. A success sets it to 2, and a failure moves it from 12 to 13.
 */
package com.learn.touch.topiclist;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class TopicListParams extends BaseModel {
    // type: 0/1(问题), 2(回答), 3(我的问题), 4(我的收藏), 5(考试讲解)
    public int type;
    public long groupId;
    public String examId;
    public String questionNo;

    public TopicListParams(Uri uri) {
        // Absent query values fall back to the default passed in, 0 for both type and groupId;
        // examId and questionNo stay null when absent.
        type = CommonUtils.parseInt(uri.getQueryParameter("type"), 0);
        groupId = CommonUtils.parseLong(uri.getQueryParameter("groupId"), 0L);
        examId = uri.getQueryParameter("examId");
        questionNo = uri.getQueryParameter("questionNo");

        if (type == 0 && groupId == 0) {
            setState(0);
        } else if (type == 5 && TextUtils.isEmpty(examId)) {
            setState(0);
        } else {
            setState(12);
        }
    }

    /**
     * Type 0 and any unlisted type fall back to the question title.
     */
    public int getTitleResId() {
        int resId = R.string.topic_list_question;

        if (type == 1) {
            resId = R.string.topic_list_question;
        } else if (type == 2) {
            resId = R.string.topic_list_answer;
        } else if (type == 3) {
            resId = R.string.topic_list_my_question;
        } else if (type == 4) {
            resId = R.string.topic_list_my_collection;
        } else if (type == 5) {
            resId = R.string.topic_list_explanation;
        }

        return resId;
    }

    public String getApiPath() {
        // Types 0, 1 and any unlisted type share the question list path.
        return type == 0 ? "/topic/questionList/index" : type == 1 ? "/topic/questionList/index" :
                type == 2 ? "/topic/answerList/index" : type == 3 ? "/topic/myquestion/index" :
                type == 4 ? "/topic/collection/list" : type == 5 ? "/group/examexplain/list" : "/topic/questionList/index";
    }

    /**
     * Result event stamped with its creation time; null data marks a failed load.
     */
    static class TopicListResult extends TimedEvent {
        public TopicListBean.TopicListData data;

        protected TopicListResult(TopicListBean.TopicListData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }

    static class TopicListController extends BasePresenter<TopicListParams> implements RequestExecutor {
        /**
         * The latest request sent. Responses to any other request are ignored, and release cancels
         * this one.
         */
        private Request request;

        protected TopicListController(TopicListParams model) {
            super(model);
        }

        protected TopicListController(Uri uri) {
            super(new TopicListParams(uri));
        }

        /**
         * Cancels the previous request first, so only the newest page can land. Type 5 sends
         * examId and questionNo, and every other type sends groupId; all send curPage and a fixed
         * pageSize of 20.
         */
        public void loadPage(int pageNum) {
            if (request != null) {
                LTApp.initInstance().getHttpService().cancel(request, this, true);
            }

            String url = ApiConfig.getInstance().getBaseUrl() + getModel().getApiPath();
            Map<String, Object> params = new HashMap<String, Object>();
            if (getModel().type == 5) {
                params.put("examId", getModel().examId);
                params.put("questionNo", getModel().questionNo);
            } else {
                params.put("groupId", getModel().groupId);
            }
            params.put("curPage", pageNum);
            params.put("pageSize", 20);

            request = HttpRequest.newGet(url, params, TopicListBean.class);
            LTApp.initInstance().getHttpService().execute(request, this);
        }

        @Override
        public void load() {
            // The first load is always page 1, which the presenter treats as a full replace.
            loadPage(1);
        }

        @Override
        public void release() {
            // Cancels the outstanding request, if any.
            if (request != null) {
                LTApp.initInstance().getHttpService().cancel(request, this, true);
            }
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // The identity check drops responses from cancelled or replaced requests. A success
            // without a bean or data dispatches nothing and leaves the state unchanged.
            if (request == this.request) {
                TopicListBean bean = (TopicListBean) response.getData();
                if (bean != null && bean.data != null) {
                    getModel().setState(2);
                    getModel().dispatchEvent(new TopicListResult(bean.data));
                }
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == this.request) {
                // Only the initial state 12 moves to 13. The null result still reaches the
                // presenter, so the list shows a failed load, and the server's error message is
                // toasted.
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                getModel().dispatchEvent(new TopicListResult(null));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }
    }
}
