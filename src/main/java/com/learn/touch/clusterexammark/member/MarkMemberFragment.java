/*
 * Hosts the member list for one exam. createPresenter gives MarkMemberListFragment as the list UI,
 * while the Uri and model overloads build a MarkMemberRequest that fetches pages.
 * onActivityCreated hides the toolbar and loads page 1. Loaded events pass through dispatchEvent,
 * which enables submit when the server reports the exam finished. Choosing a member opens the
 * groupExam screen for a result, and an OK result reloads the list from page 1.
 */
package com.learn.touch.clusterexammark.member;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.clusterexammark.ClusterExamMarkFragment;

import java.util.HashMap;
import java.util.Map;

public class MarkMemberFragment extends MarkMemberContract.MarkMemberView {

    private ClusterExamMarkFragment.SubmitListener listener;

    /**
     * Returns this so it can be chained; the listener may stay null, and dispatchEvent checks for
     * that.
     */
    public MarkMemberFragment setListener(ClusterExamMarkFragment.SubmitListener listener) {
        this.listener = listener;
        return this;
    }

    protected MarkMemberContract.MarkMemberPresenter createMarkView() {
        return new MarkMemberListFragment(this);
    }

    @Override
    public String getPageName() {
        return "cluster_exam_mark_member";
    }

    @Override
    protected MarkMemberContract.MarkMemberPresenter createPresenter() {
        return createMarkView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        getPresenter2().load();
    }

    @Override
    protected BasePresenter<MarkMemberModel> createPresenter(Uri dataUri) {
        return new MarkMemberModel.MarkMemberRequest(dataUri);
    }

    @Override
    protected BasePresenter<MarkMemberModel> createPresenter(MarkMemberModel data) {
        return new MarkMemberModel.MarkMemberRequest(data);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof MarkMemberModel.MarkMemberLoadedEvent) {
            MarkMemberBean.MarkMemberData data = ((MarkMemberModel.MarkMemberLoadedEvent) event).data;
            // Submit is enabled only when isFinished is exactly 1. The null data sent after a
            // failed load skips this.
            if (data != null && data.isFinished == 1 && listener != null) {
                listener.enableSubmit();
            }
        }
        // Every event, including other types and failed loads, still reaches the superclass after
        // the submit check.
        super.dispatchEvent(event);
    }

    /**
     * The cast holds only because both presenter factories below return MarkMemberRequest.
     */
    @Override
    public void onLoadPage(int page) {
        ((MarkMemberModel.MarkMemberRequest) getPresenter2()).loadPage(page);
    }

    @Override
    public void onMemberSelected(MarkMemberBean.MarkMember member) {
        // The exam id, member id and needMark go into the groupExam Uri. The request code 2140
        // must match the check in onActivityResult.
        Map<String, Object> map = new HashMap<>();
        map.put("id", getModel().examId);
        map.put("memberId", member.memberId);
        map.put("needMark", member.needMark);
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("groupExam", map)), 2140);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from that request reloads, starting again at page 1.
        if (requestCode == 2140 && resultCode == Activity.RESULT_OK) {
            getPresenter2().load();
        }
    }
}
