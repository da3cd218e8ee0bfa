package com.gamecolony.base.info;

import android.app.Activity;

/**
 * Stand-in for the host's tournament info screen (not served by any registry): a plain activity.
 */
public class TournamentInfoActivity extends Activity {
}
