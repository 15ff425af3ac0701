/*
 * Hosts two swipeable tabs for one exam: a statistics web page and a list of member scores.
 * createContentView collects the two tab labels in order, gives the ViewPager a TabsAdapter and
 * selects tab 0. Tapping a label moves the pager, a page change then updates which label is
 * selected, and scrolling slides the indicator image under the labels. The statistics tab sends
 * its page title back through setTitle.
 */
package com.learn.touch.clusterexamanalyze;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.clusterexamanalyze.statistics.StatisticsFragment;
import com.learn.touch.clusterexamanalyze.scores.ScoresFragment;

import java.util.ArrayList;
import java.util.List;

public class ClusterExamAnalyzeFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, StatisticsFragment.TitleCallback {

    private ViewPager viewPager;
    /**
     * Tab labels in page order; index i must match pager page i, because selectTab and
     * onPageScrolled index by position.
     */
    private List<TextView> tabs = new ArrayList<TextView>();
    private ImageView indicator;

    /**
     * Marks only the label at index as selected and makes it non-clickable, so tapping the current
     * tab does nothing; every label keeps this fragment as its click listener.
     */
    private void selectTab(int index){
        for(int i = 0; i < tabs.size(); i++){
            if(i == index){
                tabs.get(i).setClickable(false);
                tabs.get(i).setSelected(true);
                tabs.get(i).setOnClickListener(this);
            }else{
                tabs.get(i).setClickable(true);
                tabs.get(i).setSelected(false);
                tabs.get(i).setOnClickListener(this);
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.cluster_exam_analyze_fragment, container, false);
        tabs.add((TextView) ret.findViewById(R.id.tab_statistics));
        tabs.add((TextView) ret.findViewById(R.id.tab_scores));
        indicator = (ImageView) ret.findViewById(R.id.tab_indicator);

        viewPager = (ViewPager) ret.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabsAdapter(getChildFragmentManager()));
        viewPager.setOnPageChangeListener(this);

        selectTab(0);
        return ret;
    }

    @Override
    public String getPageName() {
        return "cluster_exam_analyze";
    }

    /**
     * Called by StatisticsFragment after its request succeeds; a null or empty title is ignored,
     * so the current title stays.
     */
    @Override
    public void setTitle(String title) {
        if(TextUtils.isEmpty(title)){
            return;
        }
        getTitleView().setText(title);
    }

    /**
     * Moving the pager leads to onPageSelected, which updates the labels, so no tab state is set
     * here.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tab_statistics){
            viewPager.setCurrentItem(0);
        }else if(v.getId() == R.id.tab_scores){
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // tabs are separated by 1dp dividers
        int ridge = AndroidUtils.dipToPx(1.0F);
        // With a 1080px screen, two tabs and a 3px ridge, the width is (1080 - 3) / 2 = 538 by
        // integer division.
        int indicatorWidth = (AndroidUtils.getScreenWidth() - ridge * (tabs.size() - 1)) / tabs.size();
        FrameLayout.LayoutParams layoutp = (FrameLayout.LayoutParams) indicator.getLayoutParams();
        // Full steps of tab plus ridge, then the dragged fraction of one tab: position 0 at offset
        // 0.5 gives 269, and position 1 at offset 0 gives 541.
        layoutp.leftMargin = (indicatorWidth + ridge) * position + (int) (indicatorWidth * positionOffset);
        layoutp.width = indicatorWidth;
        indicator.setLayoutParams(layoutp);
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    /**
     * Both pages are created up front. Page 0 is the statistics tab, with this fragment as its
     * title listener, and page 1 is the scores tab, matching the label order and the indices in
     * onClick.
     */
    private class TabsAdapter extends FragmentPagerAdapter{
        private List<Fragment> fragments = new ArrayList<Fragment>();

        private TabsAdapter(FragmentManager fm) {
            super(fm);
            StatisticsFragment statisticsFragment = new StatisticsFragment();
            statisticsFragment.setTitleListener(ClusterExamAnalyzeFragment.this);
            fragments.add(statisticsFragment);
            fragments.add(new ScoresFragment());
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the manager hands back its restored page, which has no listener yet.
            Object item = super.instantiateItem(container, position);
            if (item instanceof StatisticsFragment) {
                ((StatisticsFragment) item).setTitleListener(ClusterExamAnalyzeFragment.this);
            }
            return item;
        }
    }
}
