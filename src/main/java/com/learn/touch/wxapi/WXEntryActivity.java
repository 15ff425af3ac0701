/*
 * Activity that only inherits the library WXEntryActivity, adding no behaviour of its own.
 */
package com.learn.touch.wxapi;

import android.os.Bundle;

public class WXEntryActivity extends com.learn.lib.third.wxapi.WXEntryActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
