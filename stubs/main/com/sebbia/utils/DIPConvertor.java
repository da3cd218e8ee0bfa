package com.sebbia.utils;

import android.content.res.Resources;

/**
 * Stand-in for the utility library's DIPConvertor (not served by any registry): dp and px by the
 * display density.
 */
public class DIPConvertor {
	private static float density() {
		return Resources.getSystem().getDisplayMetrics().density;
	}

	public static int dptopx(int dp) {
		return Math.round(dp * density());
	}

	public static int pxtodp(int px) {
		return Math.round(px / density());
	}
}
