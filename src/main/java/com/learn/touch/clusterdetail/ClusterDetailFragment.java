/*
 * Shows one cluster as four swipeable tabs under a toolbar titled with the cluster name. onCreate
 * reads groupId from the hosting activity's intent URI and fetches the detail only when
 * ClusterHistory has no stored name for it. onSuccess then stores the fetched name and puts it in
 * the title. Tab taps move the ViewPager through onClick, and the pager reports back through
 * onPageSelected and onPageScrolled, which keep the tab highlight and the sliding indicator in
 * step. The one pending request lives in the request field and is cancelled before a new one
 * starts and when the fragment is destroyed.
 */
package com.learn.touch.clusterdetail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.LTApp;
import com.learn.touch.clusterdetail.discuss.DiscussListFragment;
import com.learn.touch.clusterdetail.exam.ClusterExamListFragment;
import com.learn.touch.clusterdetail.resource.ClusterResFragment;
import com.learn.touch.clusterdetail.schedule.ScheduleFragment;
import com.learn.touch.clustersetting.ClusterSettingBean;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.tools.ClusterHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterDetailFragment extends BaseFragment implements ViewPager.OnPageChangeListener, Toolbar.OnMenuItemClickListener, View.OnClickListener, RequestExecutor {
    /**
     * The one fetch this fragment has in flight; the callbacks compare against it, so replies to
     * older requests are dropped.
     */
    private Request request;
    /**
     * Tab labels in page order: index i matches ViewPager page i and the adapter's i-th fragment,
     * and onClick, selectTab and the indicator math all rely on this order.
     */
    private List<TextView> tabViews = new ArrayList<>();
    /**
     * Stays 0 when the activity's intent has no URI.
     */
    private long groupId;
    private ViewPager viewPager;
    private ImageView tabIndicator;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cluster_detail_fragment, container, false);
        tabViews.add(((TextView) v.findViewById(R.id.tab_discuss)));
        tabViews.add(((TextView) v.findViewById(R.id.tab_resource)));
        tabViews.add(((TextView) v.findViewById(R.id.tab_exam)));
        tabViews.add(((TextView) v.findViewById(R.id.tab_schedule)));
        tabIndicator = (ImageView) v.findViewById(R.id.tab_indicator);
        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        viewPager.setOnPageChangeListener(this);
        // Keeps up to two pages on each side of the current one alive, so of the four pages only
        // the one three steps away can be torn down.
        viewPager.setOffscreenPageLimit(2);
        // The pager does not report its first page through onPageSelected, so the first tab is
        // marked here.
        selectTab(0);
        return v;
    }

    /**
     * Marks only the tab at position as selected and non-clickable, so tapping the current tab
     * does nothing; every other tab stays clickable and routes through onClick.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabViews.size(); ++i) {
            if (i == position) {
                tabViews.get(i).setClickable(false);
                tabViews.get(i).setSelected(true);
                tabViews.get(i).setOnClickListener(this);
            } else {
                tabViews.get(i).setClickable(true);
                tabViews.get(i).setSelected(false);
                tabViews.get(i).setOnClickListener(this);
            }
        }
    }

    @Override
    public String getPageName() {
        return "cluster_detail";
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Only the latest request counts; a reply to one already replaced by loadDetail is
        // ignored.
        if (request == this.request) {
            ClusterSettingBean bean = (ClusterSettingBean) response.getData();
            if (bean != null && bean.data != null) {
                // Stores the name so a later visit with the same groupId skips the fetch in
                // onCreate.
                ClusterHistory.save(groupId, bean.data.groupName);
                getTitleView().setText(bean.data.groupName);
            }
        }
    }

    //集群设置
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Opens cluster settings through an ACTION_VIEW intent whose URI buildUriWithParams makes
        // from "clustersetting" and the groupId.
        if (item.getItemId() == R.id.action_cluster_setting) {
            Map<String, Object> params = new HashMap<>();
            params.put("groupId", groupId);
            startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("clustersetting", params)));
        }
        // Returns true for every item, so any menu click counts as handled.
        return true;
    }

    @Override
    public void onFailure(Request request, Response response) {
        // Failures are only logged; the title keeps whatever ClusterHistory held for this groupId.
        if (request == this.request) {
            AndroidUtils.debugPrint(response.getErrmsg());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().inflateMenu(R.menu.menu_cluster_detail);
        getToolbar().setOnMenuItemClickListener(this);
        // Shows the stored name at once. onSuccess replaces it when a fetch completes.
        getTitleView().setText(ClusterHistory.getName(groupId));
    }

    @Override
    public void onClick(View v) {
        // Maps each tab view to its pager page; the pager then calls onPageSelected, which updates
        // the tab states.
        if (v.getId() == R.id.tab_discuss) {
            viewPager.setCurrentItem(0);
        } else if (v.getId() == R.id.tab_resource) {
            viewPager.setCurrentItem(1);
        } else if (v.getId() == R.id.tab_exam) {
            viewPager.setCurrentItem(2);
        } else if (v.getId() == R.id.tab_schedule) {
            viewPager.setCurrentItem(3);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The groupId comes from the hosting activity's intent, not from fragment arguments.
        Uri uri = getActivity().getIntent().getData();
        if (uri != null) {
            groupId = CommonUtils.parseLong(uri.getQueryParameter("groupId"), 0);
            // A stored name lets the title show without a network call, so the fetch is skipped.
            if (TextUtils.isEmpty(ClusterHistory.getName(groupId))) {
                loadDetail(groupId);
            }
        }
    }

    private void loadDetail(long groupId) {
        // Cancels the earlier request first, so at most one detail fetch is pending and
        // this.request always names it.
        if (this.request != null) {
            LTApp.initInstance().getHttpService().cancel(this.request, this, true);
        }
        String url = ApiConfig.getInstance().getBaseUrl() + "/group/cluster/detail";
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", groupId);
        this.request = HttpRequest.newGet(url, params, ClusterSettingBean.class);
        LTApp.initInstance().getHttpService().execute(this.request, this);
    }

    @Override
    public void onDestroy() {
        // Cancels any pending detail fetch before the fragment goes away.
        if (request != null) {
            LTApp.initInstance().getHttpService().cancel(this.request, this, true);
        }
        super.onDestroy();
    }

    //指示条跟随页面滑动
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Tabs are split by 1dp gaps, and the rest of the screen width is shared equally. Example
        // at 3px per dp on a 1080px screen: the gaps total 9px and tabWidth is (1080-9)/4 = 267.
        // At position 1 with offset 0.5, leftMargin = (3+267)*1 + (int)(267*0.5) = 270+133 = 403.
        int tabSpace = AndroidUtils.dipToPx(1.0f) * (tabViews.size() - 1);
        int tabWidth = (AndroidUtils.getScreenWidth() - tabSpace) / tabViews.size();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabIndicator.getLayoutParams();
        params.leftMargin = (AndroidUtils.dipToPx(1.0f) + tabWidth) * position + (int) (tabWidth * positionOffset);
        params.width = tabWidth;
        tabIndicator.setLayoutParams(params);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Called when the pager picks a new page, whether from a swipe or from setCurrentItem,
        // keeping the highlighted tab in step.
        selectTab(position);
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * All four fragments are created up front in tab order, and getItem hands back these same
         * instances.
         */
        private List<Fragment> fragments = new ArrayList<>();

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new DiscussListFragment());
            fragments.add(new ClusterResFragment());
            fragments.add(new ClusterExamListFragment());
            fragments.add(new ScheduleFragment());
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
