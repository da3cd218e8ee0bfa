package com.gamecolony.base.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.gamecolony.base.BaseActivity;
import com.gamecolony.base.Game;
import com.gamecolony.base.game.model.BaseGameState;

/**
 * Stand-in for the host framework's BaseGameActivity (not served by any registry): the game screen
 * holds the host's current state and asks before leaving.
 */
public class BaseGameActivity extends BaseActivity {
	protected BaseGameState state;
	protected Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		state = Game.getInstance().getGameState();
	}

	public void onStateReset(BaseGameState oldState, BaseGameState newState) {
		state = newState;
	}

	public void showExitDialog() {
		new AlertDialog.Builder(this).setMessage("Leave the game?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						state.finishGame();
						finish();
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}
}
