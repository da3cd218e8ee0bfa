package com.gamecolony.base;

import android.app.Application;

import com.sebbia.utils.Log;

/**
 * Stand-in for the host framework's BaseApplication (not served by any registry): keeps the running
 * application.
 */
public class BaseApplication extends Application {
	private static BaseApplication instance;

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public boolean isLogEnabled() {
		return Log.LOG_ENABLED;
	}
}
