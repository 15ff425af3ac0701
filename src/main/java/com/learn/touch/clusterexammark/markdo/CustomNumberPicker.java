/*
 * A NumberPicker that restyles its inner EditText as NumberPicker adds it through any of the three
 * addView overloads. The text becomes non-focusable, so a value can only be picked, not typed, and
 * is drawn at size 18.
 */
package com.learn.touch.clusterexammark.markdo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {

	@Override
	public void addView(View child) {
		// The child is styled after super.addView, so the picker's own setup of the child happens
		// first.
		super.addView(child);
		styleChild(child);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		styleChild(child);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
		styleChild(child);
	}

	/**
	 * Views other than EditText pass through unchanged. setTextSize(18) uses the platform default
	 * unit, scaled pixels.
	 */
	public void styleChild(View child) {
		if (child instanceof EditText) {
			((EditText)child).setFocusable(false);
			((EditText)child).setFocusableInTouchMode(false);
			((EditText)child).setTextSize(18);
		}
	}

	public CustomNumberPicker(Context context) {
		super(context);
	}

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
