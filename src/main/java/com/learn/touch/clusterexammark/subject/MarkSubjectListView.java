/*
 * Shows exam subjects in a pull-to-refresh list. A refresh asks the presenter for a page. Each
 * MarkSubjectLoaded event fills the adapter, replacing rows when curPage is 1 and appending them
 * otherwise, and then tells the list whether more pages remain. A row click hands the subject
 * stored in the row's tag back to the presenter.
 */
package com.learn.touch.clusterexammark.subject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.views.PTRListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkSubjectListView extends MarkSubjectContract.MarkSubjectViewBase implements
		PTRListView.OnRefreshListener {

	private PTRListView listView;
	private MarkSubjectAdapter adapter;

	public MarkSubjectListView(MarkSubjectContract.MarkSubjectPresenter presenter) {
		super(presenter);
	}

	@Override
	public View createView(LayoutInflater inflater) {
		View root = inflater.inflate(R.layout.cluster_exam_mark_tab_fragment, null);
		// The adapter inflates rows with the activity's context, so the presenter must already be
		// attached to an activity when createView runs.
		adapter = new MarkSubjectAdapter(getPresenter().getActivity());

		listView = (PTRListView) root.findViewById(R.id.cluster_exam_mark_list);
		listView.setOnRefreshListener(this);
		listView.setAdapter(adapter);

		return root;
	}

	@Override
	public void hideSoftKeyboard() {
	}

	@Override
	public void onRefresh(int pageIndex) {
		// The list supplies the page index, and the presenter forwards it to the loader's
		// loadPage.
		getPresenter().loadPage(pageIndex);
	}

	@Override
	public void dispatchEvent(BaseModel.TimedEvent event) {
		if (event instanceof MarkSubjectModel.MarkSubjectLoaded) {
			MarkSubjectBean.MarkSubjectData data = ((MarkSubjectModel.MarkSubjectLoaded) event).data;
			// A failure event has null data, and a success missing its list or page is treated the
			// same way. Both mark the load as failed in the list.
			if (data != null && data.list != null && data.page != null) {
				adapter.updateSubjects(data.list, data.page.curPage == 1);
				// For example, curPage 2 with totalPage 2 calls onLoadFinished, so no more pages
				// are requested. curPage 1 with totalPage 3 calls onLoadComplete, so the list can
				// ask for page 2.
				if (data.page.curPage >= data.page.totalPage) {
					listView.onLoadFinished();
				} else {
					listView.onLoadComplete();
				}
			} else {
				listView.onLoadFailed();
			}
		}
	}

	private class MarkSubjectAdapter extends BaseAdapter implements View.OnClickListener {

		private List<MarkSubjectBean.MarkSubject> subjects = new ArrayList<MarkSubjectBean.MarkSubject>();
		private LayoutInflater inflater;
		/**
		 * A single holder field is reassigned on every getView call, either to a new holder or to
		 * the one stored in the row's tag.
		 */
		private MarkSubjectViewHolder holder;

		private MarkSubjectAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * The caller has already checked subs for null, so it is added without a check. reset
		 * clears earlier pages first, so page 1 replaces the list while later pages append.
		 */
		private void updateSubjects(MarkSubjectBean.MarkSubject[] subs, boolean reset) {
			if (reset) {
				subjects.clear();
			}
			Collections.addAll(subjects, subs);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return subjects.size();
		}

		@Override
		public Object getItem(int position) {
			return subjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.cluster_exam_mark_list_item, null);
				holder = new MarkSubjectViewHolder();
				holder.itemView = convertView.findViewById(R.id.cluster_exam_mark_list_item);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.mark_item_title);
				holder.subtitleView = (TextView) convertView
						.findViewById(R.id.mark_item_subtitle);
				convertView.setTag(holder);
			} else {
				holder = (MarkSubjectViewHolder) convertView.getTag();
			}

			MarkSubjectBean.MarkSubject subject = subjects.get(position);
			if (subject != null) {
				// The subject is stored in the clickable view's tag so onClick can recover it
				// without a position lookup.
				holder.itemView.setOnClickListener(this);
				holder.itemView.setTag(subject);
				holder.titleView.setText(subject.title);
				holder.subtitleView.setText(subject.subtitle);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The id check and the type check ensure that only a list item carrying a subject
			// triggers openSubject.
			if (v.getId() == R.id.cluster_exam_mark_list_item && v.getTag() != null &&
					(v.getTag() instanceof MarkSubjectBean.MarkSubject)) {
				getPresenter().openSubject((MarkSubjectBean.MarkSubject) v.getTag());
			}
		}

		private class MarkSubjectViewHolder {
			private View itemView;
			private TextView titleView;
			private TextView subtitleView;

		}
	}
}
