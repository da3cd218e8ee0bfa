package com.gamecolony.base.game;

import com.gamecolony.base.game.model.BaseGameState;
import com.gamecolony.base.model.ArcadeTournament;

/**
 * Stand-in for the host framework's AbstractGameFactory (not served by any registry).
 */
public abstract class AbstractGameFactory {
	public abstract Class<? extends BaseGameActivity> getGameActivityClass();

	public abstract BaseGameState createGameState(ArcadeTournament tournament);
}
