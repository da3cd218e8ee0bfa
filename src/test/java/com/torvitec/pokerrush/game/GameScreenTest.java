/*
 * Checks what the screen shows right after opening, and that the card painter uploads a full
 * mipmap chain. The second test replaces GLUtils with a shadow that records each uploaded level.
 * It hands CardPainter a GL10 proxy whose methods do nothing and return null.
 */
package com.torvitec.pokerrush.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.view.View;

import com.gamecolony.base.Game;
import com.torvitec.pokerrush.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest extends GameScreenTestBase {

	@Test
	public void opensForTournamentWithFactoryState() {
		openGameScreen();

		assertSame(state, Game.getInstance().getGameState());
		assertNotNull(activity.findViewById(R.id.gameBoard));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.statusLine).getVisibility());
		// openGameScreen sets the table time to 5 minutes.
		assertEquals("05:00", text(R.id.timeView));
		assertEquals("00000", text(R.id.scoreView));
		assertEquals("Score hand", text(R.id.scoreButton));
		assertTrue(activity.findViewById(R.id.scoreButton).isEnabled());
		// A positive width shows that the board has laid out its score list.
		assertTrue(((GameBoard) activity.findViewById(R.id.gameBoard)).getScoreListWidth() > 0);
	}

	/** Records the size of each texture level uploaded. */
	@Implements(GLUtils.class)
	public static class ShadowGLUtils {
		/**
		 * The list is static so the test can read what the shadow collected. It outlives a single
		 * test, so the test clears it first.
		 */
		static final List<String> levels = new ArrayList<String>();

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			levels.add(level + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}
	}

	@Test
	@Config(shadows = ShadowGLUtils.class)
	public void cardAtlasGetsWholeMipChainWithoutGl11() {
		// The proxy implements GL10 alone, so the painter sees no GL11 interface.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				return null;
			}
		});
		ShadowGLUtils.levels.clear();

		new CardPainter(gl);

		List<String> levels = ShadowGLUtils.levels;
		// The last uploaded level must be 1x1. The whole list is the failure message.
		assertTrue(levels.toString(), levels.get(levels.size() - 1).endsWith(" 1x1"));
	}
}
