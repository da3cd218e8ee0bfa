package com.torvitec.pokerrush.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gamecolony.base.Game;
import com.torvitec.pokerrush.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest extends GameScreenTestBase {

	@Test
	public void opensForTournamentWithFactoryState() {
		openGameScreen();

		assertSame(state, Game.getInstance().getGameState());
		assertNotNull(activity.findViewById(R.id.gameBoard));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.statusLine).getVisibility());
		assertEquals("05:00", text(R.id.timeView));
		assertEquals("00000", text(R.id.scoreView));
		assertEquals("Score hand", text(R.id.scoreButton));
		assertTrue(activity.findViewById(R.id.scoreButton).isEnabled());
	}
}
