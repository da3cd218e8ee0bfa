/*
 * Shared setup for the game screen tests: it opens the screen the way the host does, feeds server
 * packets into the game state, and reads views and private fields. openGameScreen must run first,
 * because it sets controller, activity and state, which send and text use. Each START sent through
 * send sets the server decoder's base, and GEN texts are encoded with that base. closeGameScreen
 * runs after every test, and a test may also call it to open the screen again.
 */
package com.torvitec.pokerrush.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gamecolony.base.Game;
import com.gamecolony.base.game.model.BaseGameState.GamePacketType;
import com.gamecolony.base.model.ArcadeTournament;
import com.gamecolony.base.model.Decoder;
import com.gamecolony.base.model.TableOptions;
import com.torvitec.pokerrush.R;
import com.torvitec.pokerrush.game.model.GameState;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Opens the game screen as the host does, and plays the server's side.
 */
public abstract class GameScreenTestBase {
	protected ActivityController<GameActivity> controller;
	protected GameActivity activity;
	protected GameState state;
	protected Decoder serverDecoder = new Decoder();

	/** The host's main hall: a new state through the app's factory, and the screen it opens. */
	protected GameActivity openGameScreen() {
		Application app = RuntimeEnvironment.getApplication();
		TableOptions options = new TableOptions();
		options.timeGame = 5;
		// startGame starts the activity itself. The intent is taken from the shadow and built into
		// a controller, so the activity gets the host's extras.
		Game.getInstance().startGame(app, new ArcadeTournament(), options);
		Intent intent = shadowOf(app).getNextStartedActivity();
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
		// Read after setup, so the test holds the state the screen is bound to.
		state = (GameState) Game.getInstance().getGameState();
		final GameBoard board = (GameBoard) activity.findViewById(R.id.gameBoard);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the board is initialized and the loading screen is gone.
				return board.isInitialized() && activity.findViewById(R.id.screen).getVisibility() == View.GONE;
			}
		});
		return activity;
	}

	@After
	public void closeGameScreen() {
		if (controller != null) {
			// A full lifecycle teardown. Nulling the controller makes a second call a no-op and
			// lets a loop reopen the screen.
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	protected void send(GamePacketType type, String text) {
		if (type == GamePacketType.START) {
			serverDecoder.setStringBase(text);
		}
		// Only GEN payloads are encoded; other packet types carry the text's plain bytes.
		state.onRecieveGamePacket(type, type == GamePacketType.GEN ? serverDecoder.encode(text) : text.getBytes());
		// Runs the UI updates the packet posted, so assertions can see them.
		ShadowLooper.idleMainLooper();
	}

	protected String text(int id) {
		View view = activity.findViewById(id);
		// A GreenView supplies its own text; any other view is read as a TextView.
		return view instanceof GreenView ? ((GreenView) view).getText() : ((TextView) view).getText().toString();
	}

	protected static Object field(Object owner, String name) {
		// getDeclaredField looks only in the object's own class, not in its superclasses.
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Lets the board's thread draw, and the main looper run what it posts, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) {
		// A ten-second wall-clock limit. The board draws on a real thread, so the loop sleeps for
		// real as well as idling the looper.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(20);
				idle(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
