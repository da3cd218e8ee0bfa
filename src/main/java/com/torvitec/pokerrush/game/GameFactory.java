/*
 * Tells the shared framework which activity class runs this game and creates a fresh GameState for
 * each tournament it is given.
 */
package com.torvitec.pokerrush.game;

import com.gamecolony.base.game.AbstractGameFactory;
import com.gamecolony.base.game.BaseGameActivity;
import com.gamecolony.base.game.model.BaseGameState;
import com.gamecolony.base.model.ArcadeTournament;
import com.torvitec.pokerrush.game.model.GameState;

public class GameFactory extends AbstractGameFactory {
	@Override
	public Class<? extends BaseGameActivity> getGameActivityClass() {
		return GameActivity.class;
	}

	@Override
	public BaseGameState createGameState(ArcadeTournament tournament) {
		return new GameState(tournament);
	}

}
