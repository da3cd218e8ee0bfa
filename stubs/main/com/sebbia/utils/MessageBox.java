package com.sebbia.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the utility library's MessageBox (not served by any registry): a dialog with an OK
 * button.
 */
public class MessageBox {
	public static void show(Context context, int titleId, String message) {
		new AlertDialog.Builder(context).setTitle(titleId).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
