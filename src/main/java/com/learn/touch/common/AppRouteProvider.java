/*
 * Declares the app's route table. Each entry ties a route name to a fragment class, a host
 * activity class and two boolean flags, and the table is returned with LTLoaderActivity inside a
 * ClassBinding. Entries are first collected in a list and then indexed by their lowercase name in
 * a HashMap, so list order only matters when two names collide. getScheme picks the URL scheme
 * from the configured server environment, and the online environment gets a scheme of its own.
 */
package com.learn.touch.common;

import com.learn.lib.app.RouteConfig;
import com.learn.lib.app.binding.ClassBinding;
import com.learn.lib.app.binding.FieldBinding;
import com.learn.touch.app.LTLoaderActivity;
import com.learn.touch.app.LTPopupActivity;
import com.learn.touch.canvaspanel.CanvasPanelActivity;
import com.learn.touch.canvaspanel.CanvasPanelFragment;
import com.learn.touch.canvassimple.CanvasSimpleFragment;
import com.learn.touch.canvasmedia.CanvasMediaFragment;
import com.learn.touch.clusterdetail.ClusterDetailActivity;
import com.learn.touch.clusterdetail.ClusterDetailFragment;
import com.learn.touch.clusterexam2.ClusterExamExplainFragment;
import com.learn.touch.clusterselect.ClusterSelectFragment;
import com.learn.touch.clusteruser.ClusterUserFragment;
import com.learn.touch.home.HomeActivity;
import com.learn.touch.login.LoginActivity;
import com.learn.touch.login.LoginPopupActivity;
import com.learn.touch.login.LoginHomeFragment;
import com.learn.touch.login.captcha.CaptchaFragment;
import com.learn.touch.login.password.LoginPasswordFragment;
import com.learn.touch.login.partner.auth.AuthFragment;
import com.learn.touch.login.partner.list.PartnerListFragment;
import com.learn.touch.qrcode.QRCodeActivity;
import com.learn.touch.schedule.ScheduleCreateActivity;
import com.learn.touch.schedule.ScheduleCreateFragment;
import com.learn.touch.schedule.ScheduleSubmitFragment;
import com.learn.touch.search.SearchFragment;
import com.learn.touch.web.WebActivity;
import com.learn.touch.web.WebFragment;
import com.learn.touch.city.CitySelectFragment;
import com.learn.touch.question.QuestionEditorFragment;
import com.learn.touch.question.docsupload.DocsUploadFragment;
import com.learn.touch.topiclist.TopicListFragment;
import com.learn.touch.topicdetail.TopicDetailFragment;
import com.learn.touch.clusterapproval.ClusterApprovalFragment;
import com.learn.touch.clusterexam.ClusterExamFragment;
import com.learn.touch.clusterexamanalyze.ClusterExamAnalyzeFragment;
import com.learn.touch.clusterexammark.ClusterExamMarkFragment;
import com.learn.touch.clusterexammark.markdo.MarkDoFragment;
import com.learn.touch.clusterresource.ClusterResourceFragment;
import com.learn.touch.clustersetting.ClusterSettingFragment;
import com.learn.touch.clustersetting.QrCodeFragment;
import com.learn.touch.clustermember.ClusterMemberFragment;
import com.learn.touch.mine.suggestion.SuggestionFragment;
import com.learn.touch.mine.validate.ValidateFragment;
import com.learn.touch.mine.setting.SettingFragment;
import com.learn.touch.mine.setting.password.PasswordFirstFragment;
import com.learn.touch.mine.setting.password.PasswordSecondFragment;
import com.learn.touch.mine.setting.password.SetPasswordFragment;
import com.learn.touch.mine.setting.password.PasswordCaptchaFragment;
import com.learn.touch.input.TextInputFragment;
import com.learn.touch.mine.debug.DebugFragment;
import com.learn.touch.rongcloud.CallReceiveFragment;
import com.learn.touch.rongcloud.callcanvas.CallCanvasFragment;
import com.learn.touch.album.AlbumGalleryFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 路由管理
 */

public class AppRouteProvider extends RouteConfig {

    /**
     * A new table is built on each call; nothing is cached here.
     */
    @Override
    protected ClassBinding createRouteTable() {
        // 单独处理 Schema模式URL对位页面
        List<FieldBinding> fieldBindings = new ArrayList<>();
        // 首页
        fieldBindings.add(new FieldBinding("home", null, HomeActivity.class, false, false));
        // 城市选择页
        fieldBindings.add(new FieldBinding("cityselect", CitySelectFragment.class, LTPopupActivity.class, false, true));
        // 城市闪屏页
        fieldBindings.add(new FieldBinding("citysplash", CitySelectFragment.class, null, false, false));
        // 提问编辑页
        fieldBindings.add(new FieldBinding("question", QuestionEditorFragment.class, LTPopupActivity.class, false, true));
        // 回答编辑页
        fieldBindings.add(new FieldBinding("answer", QuestionEditorFragment.class, LTPopupActivity.class, true, true));
        // Same fragment, host and flags as the answer entry, so two names lead to one identical
        // page setup.
        fieldBindings.add(new FieldBinding("response", QuestionEditorFragment.class, LTPopupActivity.class, true, true));
        // 文件上传页
        fieldBindings.add(new FieldBinding("docsUpload", DocsUploadFragment.class, LTPopupActivity.class, false, true));
        // 话题列表页
        fieldBindings.add(new FieldBinding("topiclist", TopicListFragment.class, null, false, false));
        // 话题详情页
        fieldBindings.add(new FieldBinding("topicDetail", TopicDetailFragment.class, null, false, false));
        // 画布编辑相关
        fieldBindings.add(new FieldBinding("canvasmedia", CanvasMediaFragment.class, LTPopupActivity.class, false, true));
        // The three canvas variants all name CanvasPanelActivity as host with flags false, true,
        // while canvasmedia above uses LTPopupActivity with the same flags.
        fieldBindings.add(new FieldBinding("canvas", CanvasPanelFragment.class, CanvasPanelActivity.class, false, true));
        fieldBindings.add(new FieldBinding("simpleCanvas", CanvasSimpleFragment.class, CanvasPanelActivity.class, false, true));
        fieldBindings.add(new FieldBinding("callCanvas", CallCanvasFragment.class, CanvasPanelActivity.class, false, true));
        // 登录注册
        fieldBindings.add(new FieldBinding("login", LoginHomeFragment.class, LoginPopupActivity.class, false, true));
        // Later login steps name LoginActivity as host with both flags false. loginPartnerList
        // passes a null host, and only the login entry uses LoginPopupActivity with the second
        // flag true.
        fieldBindings.add(new FieldBinding("loginCaptcha", CaptchaFragment.class, LoginActivity.class, false, false));
        fieldBindings.add(new FieldBinding("loginPassword", LoginPasswordFragment.class, LoginActivity.class, false, false));
        fieldBindings.add(new FieldBinding("loginPartnerList", PartnerListFragment.class, null, false, false));
        fieldBindings.add(new FieldBinding("loginPartnerAuth", AuthFragment.class, LoginActivity.class, false, false));
        // 班群审批
        fieldBindings.add(new FieldBinding("clusterapproval", ClusterApprovalFragment.class, null, false, false));
        // 班群详情页
        fieldBindings.add(new FieldBinding("clusterdetail", ClusterDetailFragment.class, ClusterDetailActivity.class, false, false));
        // 班群测验
        fieldBindings.add(new FieldBinding("groupExam", ClusterExamFragment.class, null, true, false));
        // Every exam route passes a null host and sets the first flag true, unlike the approval
        // and detail routes above.
        fieldBindings.add(new FieldBinding("groupExamAnalyze", ClusterExamAnalyzeFragment.class, null, true, false));
        fieldBindings.add(new FieldBinding("groupExamMark", ClusterExamMarkFragment.class, null, true, false));
        fieldBindings.add(new FieldBinding("groupExamMarkDo", MarkDoFragment.class, null, true, false));
        fieldBindings.add(new FieldBinding("groupExamExplain", ClusterExamExplainFragment.class, null, true, false));
        // 班群资源
        fieldBindings.add(new FieldBinding("groupResource", ClusterResourceFragment.class, null, true, false));
        // 班群设置
        fieldBindings.add(new FieldBinding("clustersetting", ClusterSettingFragment.class, null, false, false));
        // These pass a null host with both flags false; clusterselect below is the only cluster
        // route with LTPopupActivity and both flags true.
        fieldBindings.add(new FieldBinding("clusterqrcode", QrCodeFragment.class, null, false, false));
        fieldBindings.add(new FieldBinding("clustermember", ClusterMemberFragment.class, null, false, false));
        fieldBindings.add(new FieldBinding("clusteruser", ClusterUserFragment.class, null, false, false));
        fieldBindings.add(new FieldBinding("clusterselect", ClusterSelectFragment.class, LTPopupActivity.class, true, true));
        // 创建日程
        fieldBindings.add(new FieldBinding("schedulecreate", ScheduleCreateFragment.class, ScheduleCreateActivity.class, false, false));
        // The second schedule step passes a null host, unlike schedulecreate, which names
        // ScheduleCreateActivity.
        fieldBindings.add(new FieldBinding("schedulesubmit", ScheduleSubmitFragment.class, null, false, false));
        // 搜索页
        fieldBindings.add(new FieldBinding("search", SearchFragment.class, LTPopupActivity.class, false, true));
        // Web页
        fieldBindings.add(new FieldBinding("web", WebFragment.class, WebActivity.class, false, false));
        // 意见反馈
        fieldBindings.add(new FieldBinding("feedback", SuggestionFragment.class, null, true, false));
        // 认证学生、老师
        fieldBindings.add(new FieldBinding("validate", ValidateFragment.class, null, true, false));
        // 设置
        fieldBindings.add(new FieldBinding("setting", SettingFragment.class, null, true, false));
        // 更换密码
        fieldBindings.add(new FieldBinding("passwordFirst", PasswordFirstFragment.class, LoginPopupActivity.class, false, true));
        // The password flow starts in LoginPopupActivity with the second flag true; its later
        // steps, including passwordCaptcha, name LoginActivity with both flags false.
        fieldBindings.add(new FieldBinding("passwordSecond", PasswordSecondFragment.class, LoginActivity.class, false, false));
        fieldBindings.add(new FieldBinding("passwordThird", SetPasswordFragment.class, LoginActivity.class, false, false));
        fieldBindings.add(new FieldBinding("passwordCaptcha", PasswordCaptchaFragment.class, LoginActivity.class, false, false));

        // 扫二维码
        fieldBindings.add(new FieldBinding("qrcode", null, QRCodeActivity.class, false, false));
        // 文字输入
        fieldBindings.add(new FieldBinding("textInput", TextInputFragment.class, null, false, false));
        // 调试界面
        fieldBindings.add(new FieldBinding("debug", DebugFragment.class, null, false, false));
        // 呼叫接收
        fieldBindings.add(new FieldBinding("callReceive", CallReceiveFragment.class, null, false, false));
        // 相册选择
        fieldBindings.add(new FieldBinding("albumGallery", AlbumGalleryFragment.class, null, false, false));
        // Keys are lowercased here, so loginCaptcha is stored as logincaptcha. A name that equals
        // another when case is ignored replaces the earlier entry, because put keeps the last
        // value.
        HashMap<String, FieldBinding> binding = new HashMap<>();
        for(FieldBinding field :fieldBindings) {
            // Only the map key is lowercased; the FieldBinding itself keeps its mixed-case name.
            binding.put(field.name.toLowerCase(), field);
        }

        // The finished map is passed together with LTLoaderActivity as the table's activity class.
        return new ClassBinding(LTLoaderActivity.class, binding);
    }

    @Override
    protected String getScheme() {
        // Only ONLINE is checked, so TEST and any other environment get the second scheme; the
        // result follows whatever ApiConfig reports at call time.
        return ApiConfig.getInstance().getEnv() == ServerEnv.ONLINE ? "tutorly" : "tutorlydev";
    }
}
