package com.torvitec.pokerrush;

import com.gamecolony.base.BaseApplication;
import com.gamecolony.base.Game;
import com.torvitec.pokerrush.game.GameFactory;

/**
 * The app's start: registers this game with the host, which then creates its states and screen.
 */
public class GameApplication extends BaseApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		Game.getInstance().setGameFactory(new GameFactory());
	}
}
