package com.sebbia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the utility library's ButtonPlus (not served by any registry): a plain Button.
 */
public class ButtonPlus extends Button {
	public ButtonPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
