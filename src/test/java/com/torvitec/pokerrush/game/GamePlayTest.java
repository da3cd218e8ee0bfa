/*
 * Plays hands on the game board through server packets and touch events: dealing, selecting cards,
 * drawing, scoring, new decks and scrolling the score board. startAndDeal opens the screen, starts
 * a game and deals, then waits until no hand card is animating. tap sends a down and an up at a
 * card's centre. lastSent decodes the last GEN packet the client sent. Board positions are y-up
 * while touches are y-down, so each touch flips y against the board height. Private fields of the
 * board are read by reflection through field.
 */
package com.torvitec.pokerrush.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.gamecolony.base.game.model.BaseGameState.GamePacketType;
import com.gamecolony.base.model.TCPClient;
import com.torvitec.pokerrush.R;
import com.torvitec.pokerrush.game.model.Combination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest extends GameScreenTestBase {
	private GameBoard board;

	/**
	 * combination is the number that follows the cards in the DEAL text.
	 */
	private void startAndDeal(String cards, int combination) {
		openGameScreen();
		board = (GameBoard) activity.findViewById(R.id.gameBoard);
		send(GamePacketType.START, "4711");
		send(GamePacketType.GEN, "DECK");
		send(GamePacketType.GEN, "DEAL " + cards + " " + combination);
		waitForHandAtRest();
	}

	/**
	 * Cards animate on the board's drawing thread. This waits until none of the hand's views is
	 * animating, then idles 20 ms for anything posted when the animations ended.
	 */
	private void waitForHandAtRest() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (CardView cardView : board.getMyCards()) {
					if (cardView.isAnimating()) {
						return false;
					}
				}
				return true;
			}
		});
		idle(20);
	}

	private void tap(int handIndex) {
		CardView.Position position = board.getMyCards().get(handIndex).getPosition();
		float x = position.getX();
		// A card's y grows upward and a touch's y grows downward, hence the flip against the board
		// height.
		float y = board.getHeight() - position.getY();
		long now = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down, at the same point. It never leaves the touch slop, so
		// the listener reports a click.
		board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A full second also outlasts the system double-tap timeout, so two taps in a row are not
		// paired as a double click.
		idle(1000);
	}

	private String lastSent() {
		List<TCPClient.Packet> sent = TCPClient.getSharedClient().getSentPackets();
		TCPClient.Packet packet = sent.get(sent.size() - 1);
		assertEquals(GamePacketType.GEN, packet.type);
		// The client encodes what it sends; the decoder that START set up turns it back into text.
		return serverDecoder.decode(packet.data);
	}

	private void pressScoreButton() {
		activity.findViewById(R.id.scoreButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startRunsClockDownFromTableTime() {
		openGameScreen();
		send(GamePacketType.START, "4711");

		assertTrue(state.isGameInProgress());
		assertEquals("05:00", text(R.id.timeView));
		idle(1000);
		assertEquals("04:59", text(R.id.timeView));
		// Idling well past the table time leaves the clock at 00:00 rather than below it.
		idle(6 * 60 * 1000);
		assertEquals("00:00", text(R.id.timeView));
	}

	@Test
	public void dealShowsHandFromNewDeck() {
		startAndDeal("SAH0D5C9XX", 1);

		// After the first DECK one deck is left, and dealing five cards leaves 49 in the deck.
		assertEquals(1, state.getDecksLeft());
		assertEquals(49, state.getDeckCards().size());
		assertEquals(2, state.getDrawsLeft());
		assertEquals(Combination.PAIR, state.getCurrentCombination());
		assertEquals("SAH0D5C9XX", cardsOf(board.getMyCards()));
		RegularCardsLayout hand = (RegularCardsLayout) field(board, "myCards");
		// getIndex gives 0 left of the first card's left edge and 5 right of the last card's left
		// edge, one slot past the end.
		assertEquals(0, hand.getIndex(board.getMyCards().get(0).getPosition().getBottomLeftCorner().x - 1, 0));
		assertEquals(5, hand.getIndex(board.getMyCards().get(4).getPosition().getBottomLeftCorner().x + 1, 0));
		assertEquals(activity.getString(R.string.status_mes), text(R.id.statusLine));
		// With no card selected the button scores the hand; selecting a card turns it into Draw.
		assertEquals("Score hand", text(R.id.scoreButton));
		assertTrue(activity.findViewById(R.id.scoreButton).isEnabled());
	}

	@Test
	public void tapsSelectAndDeselectHandCards() {
		startAndDeal("SAH0D5C9XX", 1);

		tap(1);
		assertTrue(board.getMyCards().get(1).getCard().isSelected());
		assertEquals("Draw", text(R.id.scoreButton));
		tap(1);
		assertFalse(board.getMyCards().get(1).getCard().isSelected());
		assertEquals("Score hand", text(R.id.scoreButton));
	}

	@Test
	public void drawDropsSelectedCardsAndOpensNewOnes() {
		startAndDeal("SAH0D5C9XX", 1);

		tap(0);
		tap(2);
		pressScoreButton();
		// Hand cards 0 and 2 are dropped, and the DROP text lists them in hand order.
		assertEquals("DROP SAD5", lastSent());
		assertEquals(activity.getString(R.string.discarding_cards), text(R.id.statusLine));
		assertEquals(2, state.getDiscardCards().size());

		// The new cards are appended after the three kept ones.
		send(GamePacketType.GEN, "OPEN HKCK 2");
		waitForHandAtRest();
		assertEquals("H0C9XXHKCK", cardsOf(board.getMyCards()));
		assertEquals(1, state.getDrawsLeft());

		tap(0);
		pressScoreButton();
		send(GamePacketType.GEN, "OPEN S2 2");
		waitForHandAtRest();
		assertEquals(0, state.getDrawsLeft());
		// With no draws left a tap no longer selects, and the status asks for scoring.
		tap(0);
		assertFalse(board.getMyCards().get(0).getCard().isSelected());
		assertEquals(activity.getString(R.string.score_hand), text(R.id.statusLine));
	}

	@Test
	public void scoringSendsScoreAndAddsServerPoints() {
		startAndDeal("SAH0D5C9XX", 6);

		pressScoreButton();
		assertEquals("SCORE", lastSent());
		// The status comes from the dealt combination at once, before the server answers. The
		// score view changes only when SCORE arrives.
		assertEquals("Full house: 140 points", text(R.id.statusLine));
		assertEquals(0, board.getMyCards().size());

		send(GamePacketType.GEN, "SCORE 140 6");
		// The score is shown as five zero-padded digits.
		assertEquals("00140", text(R.id.scoreView));
	}

	@Test
	public void tapsCountOnlyInGameAndUpToDeckSize() {
		openGameScreen();
		board = (GameBoard) activity.findViewById(R.id.gameBoard);
		// The state is loaded with no game in progress, so taps must be ignored until START.
		state.loadGame(1, "SAH0D5C9XX: :1:1:2:0");
		tap(0);
		assertFalse(board.getMyCards().get(0).getCard().isSelected());

		send(GamePacketType.START, "4711");
		tap(0);
		tap(1);
		assertTrue(board.getMyCards().get(0).getCard().isSelected());
		// After START the first tap selects and the second does not, so here at most one card can
		// be selected.
		assertFalse(board.getMyCards().get(1).getCard().isSelected());
	}

	@Test
	public void scoringNoCombinationSaysNoPoints() {
		startAndDeal("SAH0D5C9XX", 0);
		pressScoreButton();
		assertEquals(activity.getString(R.string.no_points), text(R.id.statusLine));
	}

	@Test
	public void newDeckMovesOldDeckToDiscardFirst() {
		startAndDeal("SAH0D5C9XX", 1);
		pressScoreButton();
		// Scoring moves all five hand cards to the discard pile.
		CardsLayout discardView = (CardsLayout) field(board, "discardView");
		assertEquals(5, discardView.getCards().size());

		send(GamePacketType.GEN, "DECK");
		// DECK first moves the 49 cards still in the deck to the discard pile. The state then
		// holds 54 fresh cards and no decks remain.
		assertEquals(5 + 49, discardView.getCards().size());
		assertEquals(0, ((CardsLayout) field(board, "deckView")).getCards().size());
		assertEquals(54, state.getDeckCards().size());
		assertEquals(0, state.getDecksLeft());
		assertEquals(activity.getString(R.string.shuffling_new_deck), text(R.id.statusLine));

		send(GamePacketType.GEN, "DEAL D2D3D4D5D6 8");
		waitForHandAtRest();
		assertEquals("D2D3D4D5D6", cardsOf(board.getMyCards()));
	}

	@Test
	public void scoreBoardScrollsToCombinationAndByDrag() {
		startAndDeal("SAH0D5C9XX", 9);
		idle(1000);
		ScoreBoard scoreBoard = (ScoreBoard) field(board, "scoreBoard");
		// The board must scroll so that row 9's top lies at least one cell below the offset and
		// inside the visible area.
		float rowTop = 9 * scoreBoard.getCellHeight();
		float areaHeight = scoreBoard.getAreaFrame().top - scoreBoard.getAreaFrame().bottom;
		int offset = scrollOffset();
		assertTrue(offset > 0 && offset <= rowTop - scoreBoard.getCellHeight() && rowTop <= offset + areaHeight);

		RectF frame = ((BorderSprite) field(board, "borderSprite")).getFrame();
		float x = frame.centerX();
		float y = board.getHeight() - frame.centerY();
		long now = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The first move of 20 px passes the touch slop. The drag starts at the down point, so its
		// first delta covers the full 20 px, and the two moves together give 40.
		board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y - 20, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y - 40, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y - 40, 0));
		// The scroll follows the finger one to one: moving up 40 view pixels lowers the offset by
		// 40.
		assertEquals(offset - 40, scrollOffset());
	}

	private int scrollOffset() {
		// Reads the scroller's private offset by reflection.
		return (Integer) field(field(board, "scoreBoardScroller"), "offset");
	}

	/**
	 * Joins each card's toString in layout order.
	 */
	private static String cardsOf(List<CardView> views) {
		StringBuilder builder = new StringBuilder();
		for (CardView view : views) {
			builder.append(view.getCard());
		}
		return builder.toString();
	}
}
