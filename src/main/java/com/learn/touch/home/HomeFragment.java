/*
 * Builds the home tab: a city label in its own toolbar and a two-page ViewPager (QuestFragment at
 * 0, AnswerFragment at 1) with matching tab labels and a sliding indicator. Tab clicks move the
 * pager; pager changes come back through onPageSelected, which updates the tab states and tells
 * the PageListener (HomeActivity). The city label starts the city picker with request code 7261,
 * and onActivityResult shows the picked name.
 */
package com.learn.touch.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.LTApp;
import com.learn.touch.city.CitySelectionStore;
import com.learn.touch.city.model.City;
import com.learn.touch.home.answer.AnswerFragment;
import com.learn.touch.home.quest.QuestFragment;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	private ImageView indicator;
	private TextView cityView;
	private ViewPager viewPager;
	/**
	 * Index matches the pager position: 0 is tab_quest, 1 is tab_answer.
	 */
	private List<TextView> tabViews = new ArrayList<TextView>();

	public static interface PageListener {
		void onPageSelected2(int index);
	}

	private PageListener pageListener;

	/**
	 * The two pages are built once in the constructor, and getItem returns those same instances by
	 * position.
	 */
	private class PagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> pages = new ArrayList<>();

		private PagerAdapter(FragmentManager fm) {
			super(fm);
			pages.add(new QuestFragment());
			pages.add(new AnswerFragment());
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Fragment getItem(int position) {
			return pages.get(position);
		}
	}

	/**
	 * The selected tab is made non-clickable so tapping it again does not reset the pager; the
	 * others stay clickable.
	 */
	private void selectTab(int index) {
		for (int i = 0; i < tabViews.size(); i++) {
			if (i == index) {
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
	protected View createContentView(LayoutInflater inflater,
									 ViewGroup container, Bundle savedInstanceState) {
		// The base toolbar is hidden because this layout carries its own city label.
		getToolbar().setVisibility(View.GONE);
		View view = inflater.inflate(R.layout.home_fragment, container, false);
		cityView = (TextView) view.findViewById(R.id.toolbar_city);
		cityView.setText(CitySelectionStore.getInstance().getCityName());
		cityView.setOnClickListener(this);
		tabViews.add((TextView) view.findViewById(R.id.tab_quest));
		tabViews.add((TextView) view.findViewById(R.id.tab_answer));
		indicator = (ImageView) view.findViewById(R.id.tab_indicator);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// The child fragment manager is used because the pages live inside this fragment.
		viewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));
		viewPager.setOnPageChangeListener(this);
		// Marks tab 0 because the pager starts on page 0 and the listener has not reported a page
		// yet.
		selectTab(0);
		return view;
	}

	@Override
	public String getPageName() {
		return "home_container";
	}

	public void setPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 7261 && resultCode == Activity.RESULT_OK
				&& data != null) {
			City city = (City) data.getSerializableExtra("city");
			if (city != null && cityView != null) {
				AndroidUtils.showToast(LTApp.initInstance().getString(R.string.home_city_select,
						city.name));
				cityView.setText(city.name);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toolbar_city) {
			// The 7261 here must match the check in onActivityResult.
			startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUri("cityselect")),
					7261);
		} else if (v.getId() == R.id.tab_quest) {
			viewPager.setCurrentItem(0);
		} else if (v.getId() == R.id.tab_answer) {
			viewPager.setCurrentItem(1);
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// the indicator moves between a 20dp margin on each side of the screen
		int maxScrollX = getHostActivity().getWindowManager().getDefaultDisplay().getWidth()
				- indicator.getWidth() - AndroidUtils.dipToPx(40);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) indicator
				.getLayoutParams();
		layoutParams.leftMargin = (AndroidUtils.dipToPx(20) + maxScrollX * position)
				+ (int) (maxScrollX * positionOffset);
		indicator.setLayoutParams(layoutParams);
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab labels in step with swipes as well as tab clicks.
		selectTab(position);
		if (pageListener != null) {
			pageListener.onPageSelected2(position);
		}
	}
}
