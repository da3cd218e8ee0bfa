package com.sebbia.utils;

import com.gamecolony.base.BaseApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the utility library's Log (not served by any registry): each line goes to
 * android.util.Log and is appended to the log file.
 */
public class Log {
	public static final boolean LOG_ENABLED = true;
	private static final String TAG = "game";

	public static void d(String message) {
		android.util.Log.d(TAG, message);
		append("D", message);
	}

	public static void i(String message) {
		android.util.Log.i(TAG, message);
		append("I", message);
	}

	public static void e(String message) {
		android.util.Log.e(TAG, message);
		append("E", message);
	}

	public static File getLogFile() {
		return new File(BaseApplication.getInstance().getFilesDir(), "game.log");
	}

	private static synchronized void append(String level, String message) {
		if (BaseApplication.getInstance() == null) {
			return;
		}
		try {
			FileWriter writer = new FileWriter(getLogFile(), true);
			writer.write(level + " " + message + "\n");
			writer.close();
		} catch (IOException e) {
			android.util.Log.e(TAG, "Cannot write the log file", e);
		}
	}
}
