/*
 * Robolectric tests of the game screen's controls: the exit button and the back key with their
 * confirmation dialog, the sound toggle, two menu items, pausing, and a new tournament started
 * while the screen is open. Each test opens the screen through GameScreenTestBase and drives it by
 * sending server packets or clicking views. It then checks view text, activity state and the
 * packets the shared client recorded.
 */
package com.torvitec.pokerrush.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;

import com.gamecolony.base.Game;
import com.gamecolony.base.SoundEngine;
import com.gamecolony.base.game.model.BaseGameState.GamePacketType;
import com.gamecolony.base.model.ArcadeTournament;
import com.gamecolony.base.model.TCPClient;
import com.gamecolony.base.model.TableOptions;
import com.sebbia.utils.Log;
import com.torvitec.pokerrush.R;
import com.torvitec.pokerrush.game.model.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameControlsTest extends GameScreenTestBase {

	/**
	 * The latest dialog must be showing. The click's follow-up work is posted, so the main looper
	 * runs once before the caller asserts.
	 */
	private void answerExitDialog(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		idle(0);
	}

	private void pressExitButton() {
		ArrayList<View> found = new ArrayList<View>();
		// The exit control is found by its visible text inside the UI panel, and exactly one match
		// is required.
		activity.findViewById(R.id.uiPanel).findViewsWithText(found, "Exit", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	@Test
	public void exitButtonAsksThenLeavesGame() {
		openGameScreen();
		// The START text also becomes the server decoder's base in send.
		send(GamePacketType.START, "4711");
		pressExitButton();
		// The first, negative answer must keep the activity, and the second attempt confirms the
		// exit.
		answerExitDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		pressExitButton();
		answerExitDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(state.isGameInProgress());
		List<TCPClient.Packet> sent = TCPClient.getSharedClient().getSentPackets();
		// Leaving mid-game must end with BREAK as the last packet sent.
		assertEquals(GamePacketType.BREAK, sent.get(sent.size() - 1).type);
	}

	@Test
	public void backAsksDuringGameAndClosesAfterIt() {
		openGameScreen();
		send(GamePacketType.START, "4711");
		// During a game, back asks through the same dialog. After END, back closes the screen
		// without asking.
		activity.onBackPressed();
		answerExitDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		send(GamePacketType.END, "");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void soundButtonTogglesSoundAndImage() {
		openGameScreen();
		ImageButton soundButton = (ImageButton) activity.findViewById(R.id.soundButton);
		assertTrue(SoundEngine.getInstance().isSoundEnabled());

		// The image shows what the next click will do: volume_on while sound is off, volume_off
		// while it is on.
		soundButton.performClick();
		assertFalse(SoundEngine.getInstance().isSoundEnabled());
		assertEquals(R.drawable.volume_on, shadowOf(soundButton.getDrawable()).getCreatedFromResId());
		soundButton.performClick();
		assertTrue(SoundEngine.getInstance().isSoundEnabled());
		assertEquals(R.drawable.volume_off, shadowOf(soundButton.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void sendLogsCopiesLogAndOpensMail() throws Exception {
		openGameScreen();
		Log.d("a line to send");
		if (activity.getApplicationInfo().targetSdkVersion >= 24) {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
		}
		// clickMenuItem returns true only if the activity handled item 101.
		assertTrue(shadowOf(activity).clickMenuItem(101));

		String toast = ShadowToast.getTextOfLatestToast();
		// The toast holds the copy's path followed by " saved.", so cutting that suffix off gives
		// the file.
		File copy = new File(toast.substring(0, toast.length() - " saved.".length()));
		assertEquals(activity.getExternalFilesDir(null), copy.getParentFile());
		// Only lengths are compared, so the copy must hold the whole log, including the line just
		// written.
		assertEquals(Log.getLogFile().length(), copy.length());
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail attachment must point at the copy itself, not at the live log.
		assertEquals(Uri.parse("file://" + copy.getAbsolutePath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void simulatedConnectionProblemReconnects() {
		openGameScreen();
		int reconnects = TCPClient.getSharedClient().getReconnectCount();
		// Menu item 102 must cause exactly one reconnect and leave the client connected.
		assertTrue(shadowOf(activity).clickMenuItem(102));
		assertEquals(reconnects + 1, TCPClient.getSharedClient().getReconnectCount());
		assertTrue(TCPClient.getSharedClient().isConnected());
	}

	@Test
	public void pausedScreenIgnoresStateUntilResumed() {
		openGameScreen();
		send(GamePacketType.START, "4711");
		// While paused, neither the clock nor the status line may change, even after three seconds
		// and a DECK packet.
		controller.pause();
		String time = text(R.id.timeView);
		send(GamePacketType.GEN, "DECK");
		idle(3000);
		assertEquals(time, text(R.id.timeView));
		assertEquals("", text(R.id.statusLine));

		controller.resume();
		idle(300);
		// The clock kept running while paused. About 3.3 s off 05:00 reads 04:56, and the DECK
		// status sent during the pause is shown now.
		assertEquals("04:56", text(R.id.timeView));
		assertEquals(activity.getString(R.string.shuffling_new_deck), text(R.id.statusLine));
	}

	@Test
	public void newTournamentOnOpenScreenResetsState() {
		openGameScreen();
		GameState oldState = state;
		TableOptions options = new TableOptions();
		options.timeGame = 3;
		// The new tournament replaces the state the screen started with. The 03:00 clock shows the
		// screen now follows the new state.
		Game.getInstance().startGame(activity, new ArcadeTournament(), options);
		state = (GameState) Game.getInstance().getGameState();
		assertNotSame(oldState, state);
		idle(300);
		assertEquals("03:00", text(R.id.timeView));

		// A command given to the old state must no longer reach the screen.
		oldState.parseCommand("DECK");
		assertEquals("", text(R.id.statusLine));
		// A new START resets the decoder base, so the following GEN is encoded with "42".
		send(GamePacketType.START, "42");
		send(GamePacketType.GEN, "DECK");
		assertEquals(activity.getString(R.string.shuffling_new_deck), text(R.id.statusLine));
	}
}
