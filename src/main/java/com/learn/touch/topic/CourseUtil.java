/*
 * Keeps one shared copy of the course list, loaded from a local store and refreshed from the
 * server. register asks the store to load the copy saved under "COURSE_DTA", and onLoaded keeps it
 * or calls fetchCourse when nothing usable was stored. fetchCourse sends the current hash.
 * onSuccess keeps and persists a reply only when its hash differs from the one held. Both network
 * callbacks then tell every listener whether any course data is held.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.CacheStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class CourseUtil implements RequestExecutor, CacheStore.LoadCallback {

    private static CourseUtil instance = null;

    private CourseData courseData = null;
    private Request requestHandle = null;

    private List<CourseListener> listeners = new ArrayList<CourseListener>();

    private CourseUtil() {
    }


    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static CourseUtil getInstance() {
        if (instance == null) {
            synchronized (CourseUtil.class) {
                if (instance == null) {
                    instance = new CourseUtil();
                }
            }
        }
        return instance;
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // A reply to any request other than the latest handle is not stored, though listeners are
        // still notified below.
        if (request == this.requestHandle) {
            if (response != null) {
                CourseDataBean customerBean = (CourseDataBean) response.getData();
                if (customerBean != null && customerBean.data != null && customerBean.data.hash != null) {
                    // Replace and persist only when nothing is held yet or the hash changed; an
                    // equal hash leaves the stored JSON untouched.
                    if ((this.courseData != null && !customerBean.data.hash.equals(this.courseData.hash))
                            || this.courseData == null) {
                        LTApp.resetConfiguration().putString("COURSE_DTA", new Gson().toJson(customerBean.data));
                        this.courseData = customerBean.data;
                    }
                }
            }
        }
        synchronized ("COURSE_DTA") {
            for (CourseUtil.CourseListener listener : listeners) {
                // Passes true whenever some data is held, even if this reply brought nothing new.
                listener.onChanged(courseData != null);
            }
        }
    }

    @Override
    public void onFailure(Request request, Response response) {
        synchronized ("COURSE_DTA") {
            for (CourseUtil.CourseListener listener : listeners) {
                // A failed request still reports true if an earlier or cached copy is held.
                listener.onChanged(this.courseData != null);
            }
        }
    }

    @Override
    public void onLoaded(Object data) {
        // Anything that is not a CourseData, null included, leads to a network fetch instead.
        if (data != null && data instanceof CourseData) {
            this.courseData = (CourseData) data;
        } else {
            this.fetchCourse();
        }
    }

    /**
     * 更新课程配置信息
     */
    public void fetchCourse() {
        // Cancels the earlier request so that onSuccess only matches the newest handle.
        if (this.requestHandle != null) {
            LTApp.initInstance().getHttpService().cancel(this.requestHandle, this, true);
        }
        StringBuilder builder = new StringBuilder();
        builder.append(ApiConfig.getInstance().getBaseUrl()).append("/common/course/index");
        Map<String, Object> params = new HashMap<String, Object>();
        if (this.courseData != null) {
            // With no data held, the request goes out without a hash.
            params.put("hash", this.courseData.hash);
        }
        this.requestHandle = HttpRequest.newGet(builder.toString(), params, CourseUtil.CourseDataBean.class);
        LTApp.initInstance().getHttpService().execute(this.requestHandle, this);
    }

    /**
     * 从缓存加载课程配置信息
     */
    public void register() {
        LTApp.resetConfiguration().loadObject("COURSE_DTA", CourseData.class, this);
    }

    /**
     * 课程配置改变通知
     */
    public interface CourseListener {
        /**
         * 课程变化回调
         *
         * @param isSuccess 是否已有课程数据
         */
        void onChanged(boolean isSuccess);
    }

    /**
     * 课程请求返回实体类
     */
    private class CourseDataBean extends BaseNetBean {
        public CourseData data;
    }
}
