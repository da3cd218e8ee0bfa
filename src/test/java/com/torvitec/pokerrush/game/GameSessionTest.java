/*
 * Tests the flow of a game session driven by the server: reloading a saved game, END and BREAK,
 * REPEAT, and the result dialog that follows onRecieveWin. The dialog tests click the positive
 * button and check which activities were started and that the shared client was disconnected. They
 * reconnect it at the end, so later tests find it connected.
 */
package com.torvitec.pokerrush.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.gamecolony.base.game.model.BaseGameState.GamePacketType;
import com.gamecolony.base.httpserver.User;
import com.gamecolony.base.info.TournamentInfoActivity;
import com.gamecolony.base.mainhall.MainHallActivity;
import com.gamecolony.base.model.ArcadeTournament;
import com.gamecolony.base.model.TCPClient;
import com.torvitec.pokerrush.R;
import com.torvitec.pokerrush.game.model.Combination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameSessionTest extends GameScreenTestBase {

	@Test
	public void reloadRebuildsHandPilesScoreAndStatus() {
		openGameScreen();
		GameBoard board = (GameBoard) activity.findViewById(R.id.gameBoard);
		// The saved text must rebuild five hand cards, a deck of 30 and a discard pile of 19, 54
		// cards in all, with a score of 150.
		state.loadGame(3, "SAH0D5C9XX:1 6:1:30:1:2");
		idle(100);

		assertEquals(5, board.getMyCards().size());
		assertEquals("XX", board.getMyCards().get(4).getCard().toString());
		assertEquals(30, ((CardsLayout) field(board, "deckView")).getCards().size());
		assertEquals(19, ((CardsLayout) field(board, "discardView")).getCards().size());
		assertEquals(1, state.getDecksLeft());
		assertEquals(1, state.getDrawsLeft());
		assertEquals(Combination.TWO_PAIRS, state.getCurrentCombination());
		assertEquals("00150", text(R.id.scoreView));
		assertEquals(activity.getString(R.string.status_mes), text(R.id.statusLine));
	}

	@Test
	public void endAndBreakStopGameAndClearTournament() {
		// END and BREAK get the same checks, each on a freshly opened screen; closeGameScreen at
		// the end of the loop lets it reopen.
		for (GamePacketType end : new GamePacketType[] { GamePacketType.END, GamePacketType.BREAK }) {
			openGameScreen();
			send(GamePacketType.START, "4711");
			idle(2000);
			String user = User.getCurrentUser().getUser();
			assertNotNull(ArcadeTournament.getCurrentArcadeTournament(user));

			send(end, "");
			assertFalse(state.isGameInProgress());
			// Either packet clears the current user's tournament.
			assertNull(ArcadeTournament.getCurrentArcadeTournament(user));
			String time = text(R.id.timeView);
			idle(5000);
			// Two seconds into the game the clock reads 04:58, and after the game ends it stays
			// frozen for five more seconds.
			assertEquals("04:58", time);
			assertEquals(time, text(R.id.timeView));
			closeGameScreen();
		}
	}

	@Test
	public void repeatReconnects() {
		openGameScreen();
		int reconnects = TCPClient.getSharedClient().getReconnectCount();
		send(GamePacketType.REPEAT, "");
		// REPEAT with empty text causes exactly one reconnect.
		assertEquals(reconnects + 1, TCPClient.getSharedClient().getReconnectCount());
	}

	@Test
	public void resultDialogOpensMainHallThenTournamentInfo() {
		openGameScreen();
		send(GamePacketType.START, "4711");
		state.onRecieveWin("120:35:10:5", 0);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// The bonus is the sum of the third and fourth fields, 10 + 5 = 15, and the final score is
		// 120 + 15 = 135.
		assertTrue(message, message.startsWith("Score: 120\nTime: 35\nTime and score bonus: 15\nFinal score: 135\n"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);

		// Robolectric hands back the latest first: the info screen lands on top of the main hall.
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(TournamentInfoActivity.class.getName(), info.getComponent().getClassName());
		// The tournament id passed on is the START text.
		assertEquals("4711", info.getStringExtra("tournament_id"));
		Intent mainHall = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainHallActivity.class.getName(), mainHall.getComponent().getClassName());
		assertFalse(TCPClient.getSharedClient().isConnected());
		// Reconnects so that later tests find the client connected.
		TCPClient.getSharedClient().reconnect();
	}

	@Test
	public void resultFieldThatIsNoNumberCountsZero() {
		openGameScreen();
		// A field that is not a number is read as 0 instead of failing the dialog.
		state.onRecieveWin("120:x:10:5", 0);
		String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("Score: 120\nTime: 0\n"));
	}

	@Test
	public void abortDialogOpensMainHall() {
		openGameScreen();
		// With ABORT the dialog shows the abort message, and only the main hall opens.
		state.onRecieveWin("0:0:0:0", TCPClient.PlayCommand.ABORT.value);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.result_abort), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(MainHallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// No second activity follows the main hall.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(TCPClient.getSharedClient().isConnected());
		TCPClient.getSharedClient().reconnect();
	}

	@Test
	public void emptyStatisticsShowNoDialog() {
		openGameScreen();
		// Empty statistics must produce no dialog at all.
		state.onRecieveWin("", 0);
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
