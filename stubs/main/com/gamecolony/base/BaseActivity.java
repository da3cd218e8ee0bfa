package com.gamecolony.base;

import android.app.Activity;

/**
 * Stand-in for the host framework's BaseActivity (not served by any registry): keeps the resumed
 * activity.
 */
public class BaseActivity extends Activity {
	private static BaseActivity currentActivity;

	public static BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (currentActivity == this) {
			currentActivity = null;
		}
	}
}
