/*
 * Runs the app's main screen with three bottom tabs (home, cluster, mine) and a separate quest
 * button. onCreate first sends a user with no chosen city to the city page, then binds the tab
 * views, recovers fragments after recreation and selects a starting tab. onTabSelected creates
 * each tab fragment lazily, and switchFragment swaps it into R.id.tabcontent, tagged by class name
 * so findFragmentByTag can find it again later. HomeFragment reports its pager position through
 * onPageSelected2, which sets the quest button's icon and tag; a click on that button then opens a
 * "question" or "response" page. The red marker on the mine tab is set in onResume from the user
 * info and by MineFragment through mineVisibilityListener.
 */
package com.learn.touch.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.lib.app.BaseActivity;
import com.learn.touch.city.CitySelectionStore;
import com.learn.touch.cluster.ClusterFragment;
import com.learn.touch.mine.MineFragment;
import com.learn.touch.mine.UserInfoBean;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.mine.update.ApkUpdateManager;

import java.util.Collections;

public class HomeActivity extends BaseActivity implements View.OnClickListener, HomeFragment.PageListener {

	private TextView tabHome;
	private TextView tabCluster;
	private TextView tabMine;
	/**
	 * Red marker on the mine tab, shown when the user info has isSetName == 0 or when MineFragment
	 * reports it through mineVisibilityListener.
	 */
	private ImageView tabMineRed;

	private HomeFragment homeFragment;
	private ClusterFragment clusterFragment;
	private MineFragment mineFragment;

	/**
	 * Its tag holds "question" or "response", written by onPageSelected2 and read when the button
	 * is clicked.
	 */
	private ImageView tabCanvasQuest;

	/**
	 * The fragment now attached in R.id.tabcontent; switchFragment detaches it before showing the
	 * next tab, and onNewIntent forwards intents to it.
	 */
	private Fragment currentFragment;

	public static interface VisibilityListener {
		void onVisibilityChanged(boolean visible);
	}

	/**
	 * Given to MineFragment so it can show or hide the red marker; the null check skips the change
	 * while the view field is still unset.
	 */
	private VisibilityListener mineVisibilityListener = new VisibilityListener() {
		@Override
		public void onVisibilityChanged(boolean visible) {
			if (tabMineRed != null) {
				tabMineRed.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	};

	/**
	 * Detach keeps the fragment in the manager but tears down its view, so a tab created once is
	 * later only re-attached (isAdd false). The class-name tag is what onCreate looks up after
	 * recreation.
	 */
	private void switchFragment(Fragment fragment, boolean isAdd) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (currentFragment != null) {
			transaction.detach(currentFragment);
		}
		if (isAdd) {
			transaction.add(R.id.tabcontent, fragment, fragment.getClass().getName());
		} else {
			transaction.attach(fragment);
		}
		// commitAllowingStateLoss does not throw if the activity state was already saved, and
		// executePendingTransactions applies the swap at once so currentFragment matches what is
		// attached.
		transaction.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		currentFragment = fragment;
	}

	/**
	 * Each tab branch runs only when that tab is not already selected, so a second tap on the
	 * current tab does nothing. The three selected flags are kept so that exactly one tab is
	 * selected. The quest button never changes tabs.
	 */
	private void onTabSelected(View v) {
		if (v == tabHome && !v.isSelected()) {
			tabHome.setSelected(true);
			tabCluster.setSelected(false);
			tabMine.setSelected(false);
			if (homeFragment == null) {
				homeFragment = (HomeFragment) Fragment.instantiate(HomeActivity.this, HomeFragment.class
						.getName());
				// The listener is set before the add so that page changes reach onPageSelected2.
				homeFragment.setPageListener(this);
				switchFragment(homeFragment, true);
			} else {
				switchFragment(homeFragment, false);
			}
		} else if (v == tabCluster && !v.isSelected()) {
			tabHome.setSelected(false);
			tabCluster.setSelected(true);
			tabMine.setSelected(false);
			if (clusterFragment == null) {
				clusterFragment = (ClusterFragment) Fragment.instantiate(HomeActivity.this,
						ClusterFragment.class.getName());
				switchFragment(clusterFragment, true);
			} else {
				switchFragment(clusterFragment, false);
			}
		} else if (v == tabMine && !v.isSelected()) {
			tabHome.setSelected(false);
			tabCluster.setSelected(false);
			tabMine.setSelected(true);
			if (mineFragment == null) {
				mineFragment = (MineFragment) Fragment
						.instantiate(HomeActivity.this, MineFragment.class.getName());
				mineFragment.setNameListener(mineVisibilityListener);
				switchFragment(mineFragment, true);
			} else {
				switchFragment(mineFragment, false);
			}
		} else if(v == tabCanvasQuest) {
			// A "response" tag opens the response page; any other tag, including none, opens the
			// question page.
			if("response".equals(v.getTag())) {
				startActivity(new Intent(Intent.ACTION_VIEW, buildUri("response")));
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, buildUri("question")));
			}
		}
	}

	@Override
	public void onPageSelected2(int index) {
		if (index == 0) {
			tabCanvasQuest.setImageResource(R.drawable.navi_quest);
			tabCanvasQuest.setTag("question");
		} else {
			tabCanvasQuest.setImageResource(R.drawable.navi_go);
			tabCanvasQuest.setTag("response");
		}
	}

	/**
	 * Starting at 0 makes the first press always fall outside the window and only show the toast.
	 */
	private long lastBackPressTime = 0;

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// Exit needs two presses within 2000 ms: a press at 10000 sets the mark, a press at 11500
		// (gap 1500) exits, while one at 12500 (gap 2500) shows the toast again and moves the
		// mark.
		if (now - lastBackPressTime > 2000) {
			lastBackPressTime = now;
			AndroidUtils.showToastById(R.string.want_exit_app_tips);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		onTabSelected(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No city chosen yet: the first-launch city page saves the pick and opens home.
		if (CitySelectionStore.getInstance().getSelectedCity() == null) {
			startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("citysplash",
					Collections.<String, Object>singletonMap("firstLaunch", 1))));
			// Finishing and returning keeps the tab setup from running for this instance.
			finish();
			return;
		}

		ApkUpdateManager.getInstance().checkForUpdate(this, true);
		setContentView(R.layout.home_activity);

		tabHome = (TextView) findViewById(R.id.tab_home);
		tabHome.setOnClickListener(this);
		tabCluster = (TextView) findViewById(R.id.tab_cluster);
		tabCluster.setOnClickListener(this);
		tabMine = (TextView) findViewById(R.id.tab_mine);
		tabMine.setOnClickListener(this);
		tabMineRed = (ImageView) findViewById(R.id.tab_mine_red);

		tabCanvasQuest = (ImageView)findViewById(R.id.tab_canvas_quest);
		tabCanvasQuest.setOnClickListener(this);

		// After recreation the manager has restored the tab fragments, so they are reused.
		if (savedInstanceState != null) {
			homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
			if (homeFragment != null) {
				homeFragment.setPageListener(this);
			}
			clusterFragment = (ClusterFragment) getSupportFragmentManager().findFragmentByTag(ClusterFragment.class.getName());
			mineFragment = (MineFragment) getSupportFragmentManager().findFragmentByTag(MineFragment.class.getName());
			if (mineFragment != null) {
				mineFragment.setNameListener(mineVisibilityListener);
			}
			// The restored fragment in the container becomes currentFragment so the next
			// switchFragment detaches it.
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.tabcontent);
		}

		// The layout decides the starting tab: home when its tab is visible, otherwise cluster.
		if (tabHome.getVisibility() == View.VISIBLE) {

			onTabSelected(tabHome);
		} else {

			onTabSelected(tabCluster);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// this message code asks for a non-forced update check
		if (intent.getLongExtra("code", 0L) == 10000005L) {
			ApkUpdateManager.getInstance().checkForUpdate(this, false);
		}
		// Only the attached fragment gets the intent, and only if it implements IntentListener.
		if (currentFragment != null && (currentFragment instanceof IntentListener))
			((IntentListener) currentFragment).onIntent(intent);
	}

	public interface IntentListener {
		void onIntent(Intent intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final UserInfoManager uim = UserInfoManager.getInstance();
		UserInfoBean.UserInfoData userInfo = uim.getUserInfo();
		if (userInfo != null && userInfo.isSetName == 0) {
			tabMineRed.setVisibility(View.VISIBLE);
		} else {
			tabMineRed.setVisibility(View.GONE);
		}
	}
}
