/*
 * Runs a text entry screen with a live count of trimmed characters and a toolbar submit item that
 * shows only while the trimmed text is non-empty. Submitting puts the text in the "text" extra,
 * sets RESULT_OK on the host activity and finishes it. The menu is inflated in onActivityCreated,
 * and afterTextChanged toggles its first item. The soft keyboard is requested shortly after each
 * resume.
 */
package com.learn.touch.input;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.LTApp;

public class TextInputFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, TextWatcher {

	private EditText editText;
	private TextView countView;

	@Override
	protected View createContentView(LayoutInflater inflater,
									 ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.text_input_fragment, container, false);

		editText = (EditText) view.findViewById(R.id.text_input_edit);
		editText.addTextChangedListener(this);
		countView = (TextView) view.findViewById(R.id.text_input_edit_count);
		// The count starts at 0 to match the empty field.
		countView.setText(LTApp.initInstance().getString(
				R.string.text_input_submit_count, 0));
		return view;
	}

	@Override
	public String getPageName() {
		return "text_input";
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.action_text_input_submit) {
			Intent intent = new Intent();
			// The submitted text is not trimmed, though the count is: "  ab " shows a count of 2
			// but returns "  ab ".
			intent.putExtra("text", editText.getText().toString());
			// The result is set only while the host activity is alive.
			if (AndroidUtils.isActivityAlive(getActivity())) {
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		}
		// Returns true for every item, marking the click handled.
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// The editText check skips changes that arrive before createContentView has assigned the
		// field.
		if (s != null && editText != null) {
			String str = s.toString().trim();
			int len = str.length();
			countView.setText(LTApp.initInstance().getString(
					R.string.text_input_submit_count, len));
			// the submit item is only shown when there is text to submit
			getToolbar().getMenu().getItem(0).setVisible(len > 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getToolbar().inflateMenu(R.menu.menu_text_input);
		// Hidden at first because the field starts empty; afterTextChanged later toggles item 0,
		// which assumes submit is the first item in menu_text_input.
		getToolbar().getMenu().getItem(0).setVisible(false);
		getToolbar().setOnMenuItemClickListener(this);
		getTitleView().setText(R.string.text_input_title);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted on the EditText's queue with a 100 ms delay, so the keyboard request runs after
		// onResume has returned rather than inside it.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				showSoftKeyboard(editText);
			}
		}, 100);
	}
}
