/*
 * Walks the detail page of the seeded group as its owner. Opening the group from the list records
 * its name in ClusterHistory. Each tab's rows lead either to a toast or to a route, which
 * TestApp.opened reports as a name with its query parameters. The second test opens the page by
 * its route alone and checks that the name is fetched and stored the same way.
 */
package com.learn.touch.cluster;

import android.app.Activity;

import com.learn.touch.AppTestRunner;
import com.learn.touch.TestApp;
import com.learn.touch.tools.ClusterHistory;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.learn.touch.cluster.Screens.*;
import static com.learn.touch.TestApp.opened;
import static org.junit.Assert.assertEquals;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.tapInDialog;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class ClusterDetailTest {
    /** Jobs 3 and 6: an active group opens its detail page; its tabs list files, exams and tasks. */
    @Test
    public void openedClusterShowsItsTabs() {
        TestApp.signIn(TEACHER);
        Activity home = clusterTab();
        tap(home, "初二数学互助圈");
        // The name is recorded at the tap, before the detail activity is followed.
        assertEquals("初二数学互助圈", ClusterHistory.getName(CLASS_GROUP));
        Activity detail = TestApp.follow(home);

        tap(detail, "资料");
        tap(detail, "课堂录音");
        // These three resource rows cover the outcomes: not viewable, only on a computer, and a
        // web page on the test server.
        toasts("该资料暂不支持查看");
        tap(detail, "期中试卷源文件");
        toasts("该资料请在电脑上查看");
        tap(detail, "函数图像演示");
        assertEquals("web{title=函数图像演示, url=" + TestApp.server().url() + "/files/help.html}", opened(detail));
        tap(detail, "函数复习讲义");
        // This row opens the groupResource route with its id and title, which ClusterResourceTest
        // opens directly.
        assertEquals("groupResource{id=301, title=函数复习讲义}", opened(detail));

        tap(detail, "考试");
        tap(detail, "第二单元测验");
        assertEquals("groupExam{id=402, title=第二单元测验}", opened(detail));

        tap(detail, "任务");
        tap(detail, "完成练习册第三章");
        // Marking the task done changes its row to show 已完成.
        tapInDialog("标为已完成");
        shows(detail, "已完成");
        tap(detail, "完成练习册第三章");
        // The first 删除 is the task's menu entry and the second is the confirmation.
        tapInDialog("删除");
        tapInDialog("删除");
        TestApp.await(() -> !TestApp.texts(detail).contains("完成练习册第三章"));
        // Deleting this one task leaves none, so the seed holds only this task.
        assertEquals(0, clusters().group(CLASS_GROUP).tasks.size());
        tap(detail, "新建任务");
        // manager=1 is passed because the signed-in teacher owns the group.
        assertEquals("schedulecreate{groupId=20001, manager=1}", opened(detail));
        tap(detail, "设置");
        assertEquals("clustersetting{groupId=20001}", opened(detail));
    }

    /** Opened by its route alone (a link, a finished task), the page fetches and keeps the group's name. */
    @Test
    public void unknownClusterNameIsFetched() {
        TestApp.signIn(STUDENT);
        shows(TestApp.open("tutorly://clusterdetail?groupId=20001"), "初二数学互助圈");
        assertEquals("初二数学互助圈", ClusterHistory.getName(CLASS_GROUP));
    }
}
