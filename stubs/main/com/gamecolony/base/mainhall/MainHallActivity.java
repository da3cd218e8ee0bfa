package com.gamecolony.base.mainhall;

import android.app.Activity;

/**
 * Stand-in for the host's main hall screen (not served by any registry): a plain activity.
 */
public class MainHallActivity extends Activity {
}
