/*
 * Hosts the marking screen for one exam: a two-page pager with tab labels, a sliding indicator
 * under the tabs, and a submit button. Both child pages share one listener that turns the submit
 * button on. Tapping submit opens a confirmation dialog. Confirming shows a loading dialog and
 * sends a GET with the examId taken from the launching intent's URI. On success the activity
 * finishes with RESULT_OK, and cancelling the loading dialog cancels the pending request.
 */
package com.learn.touch.clusterexammark;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.LTApp;
import com.learn.touch.clusterexammark.member.MarkMemberFragment;
import com.learn.touch.clusterexammark.subject.MarkSubjectFragment;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.tools.LoadingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for the loading dialog's cancel, pager page changes, tab and
 * button clicks, and the HTTP callbacks, so all of these share the fields below.
 */
public class ClusterExamMarkFragment extends BaseFragment implements DialogInterface.OnCancelListener, ViewPager.OnPageChangeListener, View.OnClickListener, RequestExecutor {

	/**
	 * Set in onCreate from the intent URI's query. It stays null if there is no URI or no examId
	 * parameter, and is then sent as null.
	 */
	private String examId;

	/**
	 * List order must match pager positions: index 0 is the subject tab and index 1 is the member
	 * tab. onPageScrolled and selectTab both rely on that.
	 */
	private List<TextView> tabViews = new ArrayList<>();
	private ViewPager viewPager;

	private ImageView indicatorView;
	private TextView submitButton;

	/**
	 * Holds the latest submit request. The callbacks compare against it by identity, so responses
	 * to an earlier, cancelled request are ignored.
	 */
	private Request request;

	/**
	 * Passed to both child pages. The null check covers a call that arrives before
	 * createContentView has assigned the button.
	 */
	private SubmitListener submitListener = new SubmitListener() {
		@Override
		public void enableSubmit() {
			if (submitButton != null) {
				submitButton.setEnabled(true);
			}
		}
	};

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cluster_exam_mark_fragment, container, false);

		tabViews.add((TextView) view.findViewById(R.id.tab_subject));
		tabViews.add((TextView) view.findViewById(R.id.tab_member));

		indicatorView = (ImageView) view.findViewById(R.id.tab_indicator);
		submitButton = (TextView) view.findViewById(R.id.mark_submit);
		submitButton.setOnClickListener(this);

		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// Child fragment manager, because the pages are nested inside this fragment.
		viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
		viewPager.setOnPageChangeListener(this);

		// Sets the initial tab state, since onPageSelected does not report the page the pager
		// starts on.
		selectTab(0);

		return view;
	}

	@Override
	public String getPageName() {
		return "cluster_exam_mark";
	}

	/**
	 * Marks only the tab at index as selected and all others as unselected. index should be a
	 * valid pager position.
	 */
	private void selectTab(int index) {
		for (int i = 0; i < tabViews.size(); i ++) {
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

	/**
	 * The positive button passes this fragment to LoadingHelper as its cancel listener, so
	 * cancelling the loading dialog reaches onCancel and aborts the request.
	 */
	private void showSubmitConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.cluster_exam_mark_confirm_message);
		builder.setPositiveButton(R.string.cluster_exam_mark_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LoadingHelper.show(getActivity(), ClusterExamMarkFragment.this);
				submitMark();
			}
		});
		builder.setNegativeButton(R.string.cluster_exam_mark_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		// A touch outside the dialog does not dismiss it, so it closes only through one of its two
		// buttons or back.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Cancels any submission still pending before building a new one, so at most one submit
	 * request is tracked.
	 */
	private void submitMark() {
		if (request != null) {
			LTApp.initInstance().getHttpService().cancel(request, this, true);
		}

		String baseUrl = ApiConfig.getInstance().getBaseUrl();

		Map<String, Object> params = new HashMap<>();
		params.put("examId", examId);
		request = HttpRequest.newGet(baseUrl + "/group/mark/public", params, BaseNetBean.class);
		LTApp.initInstance().getHttpService().execute(request, this);
	}

	@Override
	public void onSuccess(Request request, Response response) {
		// Toast, dismiss and finish happen only for the current request. Stale callbacks are
		// dropped.
		if (request == this.request) {
			AndroidUtils.showToastById(R.string.cluster_exam_mark_success);

			LoadingHelper.dismiss();

			// The response can arrive after the activity is gone, so the result is set only while
			// it is alive.
			if (AndroidUtils.isActivityAlive(getActivity())) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		}
	}

	@Override
	public void onFailure(Request request, Response response) {
		if (request == this.request) {
			AndroidUtils.showToast(response.getErrmsg());

			LoadingHelper.dismiss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getTitleView().setText(R.string.cluster_exam_mark_title);
	}

	/**
	 * Called when the user cancels the loading dialog shown in showSubmitConfirm.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (request != null) {
			LTApp.initInstance().getHttpService().cancel(request, this, true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tab_subject) {
			viewPager.setCurrentItem(0);

		} else if (v.getId() == R.id.tab_member) {
			viewPager.setCurrentItem(1);

		} else if (v.getId() == R.id.mark_submit) {
			showSubmitConfirm();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The exam id comes from the hosting activity's intent data, not from fragment arguments.
		Uri uri = getActivity().getIntent().getData();
		if (uri != null) {
			examId = uri.getQueryParameter("examId");
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Each tab's width is the screen width minus the 1dp separators between tabs, divided
		// evenly. For example, with a 1080px screen, 1dp = 3px and 2 tabs: lineWidth = 3 and
		// realWidth = 1077 / 2 = 538. At position 0 with offset 0.5, leftMargin = 269; at position
		// 1 with offset 0, leftMargin = 3 + 538 = 541.
		int lineWidth = AndroidUtils.dipToPx(1f) * (tabViews.size() - 1);
		int realWidth = (AndroidUtils.getScreenWidth() - lineWidth) / tabViews.size();

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicatorView.getLayoutParams();
		params.leftMargin =
				AndroidUtils.dipToPx(1f) * position +
				realWidth * position +
				(int) (realWidth * positionOffset);
		params.width = realWidth;
		indicatorView.setLayoutParams(params);
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Child pages call this to switch on the parent's submit button.
	 */
	public interface SubmitListener {
		void enableSubmit();
	}

	/**
	 * Both pages are built once in the constructor with the shared submit listener.
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> fragments = new ArrayList<>();

		private TabPagerAdapter(FragmentManager fm) {
			super(fm);

			fragments.add(new MarkSubjectFragment().setListener(submitListener));
			fragments.add(new MarkMemberFragment().setListener(submitListener));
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
			// FragmentPagerAdapter can return a fragment it finds already attached under its tag
			// without calling getItem, for instance after the fragment is recreated. Setting the
			// listener here gives such instances the current submitListener too.
			Object item = super.instantiateItem(container, position);
			if (item instanceof MarkSubjectFragment) {
				((MarkSubjectFragment) item).setListener(submitListener);
			} else if (item instanceof MarkMemberFragment) {
				((MarkMemberFragment) item).setListener(submitListener);
			}
			return item;
		}
	}
}
