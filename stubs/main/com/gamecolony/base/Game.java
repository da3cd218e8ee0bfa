package com.gamecolony.base;

import android.content.Context;
import android.content.Intent;

import com.gamecolony.base.game.AbstractGameFactory;
import com.gamecolony.base.game.BaseGameActivity;
import com.gamecolony.base.game.model.BaseGameState;
import com.gamecolony.base.httpserver.User;
import com.gamecolony.base.model.ArcadeTournament;
import com.gamecolony.base.model.TableOptions;

/**
 * Stand-in for the host framework's Game (not served by any registry). The host's main hall calls
 * startGame; the game's own start registers its factory.
 */
public class Game {
	private static final Game instance = new Game();

	private AbstractGameFactory gameFactory;
	private BaseGameState gameState;

	public static Game getInstance() {
		return instance;
	}

	public String getAppIdentifier() {
		return BaseApplication.getInstance().getPackageName();
	}

	public void setGameFactory(AbstractGameFactory gameFactory) {
		this.gameFactory = gameFactory;
	}

	public BaseGameState getGameState() {
		return gameState;
	}

	/**
	 * Host side: a new state for the tournament, handed to the game screen on view or to a new one.
	 */
	public void startGame(Context context, ArcadeTournament tournament, TableOptions tableOptions) {
		BaseGameState oldState = gameState;
		gameState = gameFactory.createGameState(tournament);
		gameState.setTableOptions(tableOptions);
		ArcadeTournament.setCurrentArcadeTournament(User.getCurrentUser().getUser(), tournament, System.currentTimeMillis());

		BaseActivity current = BaseActivity.getCurrentActivity();
		if (current instanceof BaseGameActivity && oldState != null) {
			((BaseGameActivity) current).onStateReset(oldState, gameState);
			return;
		}
		Intent intent = new Intent(context, gameFactory.getGameActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
