/*
 * Holds the client-side state of one poker round and keeps it in step with the server. Packets
 * arrive through onRecieveGamePacket; decoded text commands (DECK, DEAL, OPEN, SCORE) are applied
 * by parseCommand, while scoreCards and dropCards change the hand locally and send SCORE or DROP
 * back. These paths share the deck, discard and hand lists, the draw and deck counters, the
 * running score and the status line, and push each change to the registered data, state and
 * position listeners. loadGame rebuilds the whole state from a server snapshot.
 */
package com.torvitec.pokerrush.game.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.gamecolony.base.BaseActivity;
import com.gamecolony.base.Messenger;
import com.gamecolony.base.game.model.BaseGameState;
import com.gamecolony.base.httpserver.User;
import com.gamecolony.base.info.TournamentInfoActivity;
import com.gamecolony.base.mainhall.MainHallActivity;
import com.gamecolony.base.model.ArcadeTournament;
import com.gamecolony.base.model.Decoder;
import com.gamecolony.base.model.TCPClient;
import com.gamecolony.base.model.TableOptions;
import com.torvitec.pokerrush.R;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class GameState extends BaseGameState {

	public interface OnDataChangeListener {
		public void onScoreChanged();
		
		public void onReshufflesCountChanged();
		
		public void onLayoutNameChanged();
		
		public void onPossibleMovesCountChanged();
		
		public void onStatusMessageChanged(String message);
		
	}
	
	public interface OnStateChangeListener {
		public void onGameStarted();
		
		public void onGameEnded();
	}

	/**
	 * Command words of the game protocol; fromString throws IllegalStateException for any word not
	 * listed.
	 */
	public enum Command {
		DECK("DECK"), DEAL("DEAL"), SCORE("SCORE"), DROP("DROP"), OPEN("OPEN");

		private String command;

		Command(String command) {
			this.command = command;
		}

		private static Command fromString(String code) {
			for (int i = 0; i < values().length; i++) {
				if (values()[i].command.equals(code))
					return values()[i];
			}
			throw new IllegalStateException("Unknown command " + code);
		}
	}

	/**
	 * Translates GEN packets to and from command text; START packets set its string base.
	 */
	private Decoder decoder = new Decoder();

	/**
	 * Running total: SCORE commands add to it, and loadGame rebuilds it from the combination
	 * scores.
	 */
	private int score = 0;

	private String statusLineMessage = "";

	private boolean gameInProgress;

	private int remainingReshuffles;

	private ArrayList<OnDataChangeListener> dataListeners = new ArrayList<OnDataChangeListener>();

	private ArrayList<OnStateChangeListener> stateListeners = new ArrayList<OnStateChangeListener>();
	
	private List<OnPositionListener> positionListeners = new LinkedList<OnPositionListener>();

	private String layoutTitle;

	/**
	 * Deck and discard hold face-down placeholders whose counts mirror the server's piles, so only
	 * their sizes carry meaning.
	 */
	private LinkedList<Card> deckCards = new LinkedList<Card>();
	private LinkedList<Card> discardCards = new LinkedList<Card>();
	private LinkedList<Card> myCards = new LinkedList<Card>();
	/**
	 * Both start at 2; DECK decrements decksLeft, DEAL resets drawsLeft to 2 and OPEN decrements
	 * it.
	 */
	private int decksLeft = 2;
	private int drawsLeft = 2;
	
	/**
	 * Combinations scored so far, in order, plus the one the server reports for the current hand.
	 */
	private LinkedList<Combination> combinations = new LinkedList<Combination>();
	private Combination currentCombination = Combination.NONE;
	
	public GameState(ArcadeTournament tournament) {
		super(tournament);
	}

	@Override
	public void onRecieveGamePacket(GamePacketType packetType, byte[] data) {
		Log.d("Recieved game packet of type " + packetType.toString());
		String message = null;
		// GEN payloads go through the decoder, so only the other packet types are read directly as
		// text.
		if (packetType != GamePacketType.GEN)
			message = new String(data);
		switch (packetType) {
		case START:
			if (message != null) {
				// START carries the tournament id, which is also set as the decoder's string base.
				tournament.setTournamentId(Integer.parseInt(message));
				decoder.setStringBase(message);
			}
			onGameStarted();
			break;
		case BREAK:
		case END:
			onGameEnded();
			// After an end or a break, the inherited reconnection budget is restored to 10.
			reconnectionsLeft = 10;
			break;
		case REPEAT:
			TCPClient.getSharedClient().reconnect();
			break;
		case GEN:
			parseCommand(decoder.decode(data));
			break;
		default:
			break;
		}
	}
	
	/**
	 * The first space-separated token picks the command and the rest are its arguments. A missing
	 * numeric argument makes nextToken throw NoSuchElementException; only a missing card argument
	 * for DEAL or OPEN ends the command silently.
	 */
	public void parseCommand(String command) {
		Log.d("Command received " + command);
		StringTokenizer tokenizer = new StringTokenizer(command.trim(), " ");
		if (tokenizer.countTokens() == 0)
			return;
		Command cmd = Command.fromString(tokenizer.nextToken());
		switch (cmd) {
		case DECK:
			statusLineMessage = getString(R.string.shuffling_new_deck);
			for (OnDataChangeListener l : dataListeners)
				l.onStatusMessageChanged(statusLineMessage);
			// Before the old deck is replaced, listeners hear how many cards it still held; an
			// empty deck sends no such notice.
			if (!deckCards.isEmpty()) {
				for (OnPositionListener l : positionListeners)
					l.onCardsLeft(deckCards.size());
			}
			deckCards = new LinkedList<Card>();
			discardCards = new LinkedList<Card>();
			// A fresh deck is 54 face-down placeholders with an empty discard pile.
			for (int i = 0; i < 56 - 2; i++)
				deckCards.add(new Card());
			decksLeft--;
			for (OnPositionListener l : positionListeners)
				l.onDeckReceived();
			break;
		case DEAL:
			if (!tokenizer.hasMoreTokens())
				return;
			// The dealt cards replace the hand, and the same number of placeholders comes off the
			// deck; removeLast throws NoSuchElementException if the deck holds fewer.
			myCards = Card.parseCards(tokenizer.nextToken());
			for (int i = 0; i < myCards.size(); i++)
				deckCards.removeLast();
			// With the deck used up no draw is possible, so the hand is locked and the status asks
			// the player to score it.
			if (deckCards.isEmpty()) {
				statusLineMessage = getString(R.string.score_hand);
				for (Card card : myCards)
					card.setClickEnabled(false);
			} else
				statusLineMessage = getString(R.string.status_mes);
			drawsLeft = 2;
			// The second argument is the server's value for the hand's combination.
			currentCombination = Combination.findByValue(Integer
					.parseInt(tokenizer.nextToken()));
			for (OnDataChangeListener l : dataListeners)
				l.onStatusMessageChanged(statusLineMessage);
			for (OnPositionListener l : positionListeners)
				l.onDealReceived();
			break;
		case OPEN:
			if (!tokenizer.hasMoreTokens())
				return;
			// Each OPEN uses one draw; the opened cards join the hand and leave the deck.
			drawsLeft--;
			List<Card> openedCards = Card.parseCards(tokenizer.nextToken());
			myCards.addAll(openedCards);
			for (int i = 0; i < openedCards.size(); i++)
				deckCards.removeLast();
			// The hand locks after the second draw or when the deck runs out: drawsLeft going from
			// 2 to 1 keeps it clickable, and going from 1 to 0 locks it.
			if (drawsLeft == 0 || deckCards.isEmpty()) {
				for (Card card : myCards)
					card.setClickEnabled(false);
				statusLineMessage = getString(R.string.score_hand);
			} else
				statusLineMessage = getString(R.string.status_mes);
			currentCombination = Combination.findByValue(Integer
					.parseInt(tokenizer.nextToken()));
			for (OnDataChangeListener l : dataListeners)
				l.onStatusMessageChanged(statusLineMessage);
			for (OnPositionListener l : positionListeners)
				l.onCardsOpen(openedCards);
			break;
		case SCORE:
			// setScore adds, so the first argument is the points for this hand and not a new
			// total; the second is appended to the combination history.
			setScore(Integer.valueOf(tokenizer.nextToken()));
			combinations.add(Combination.findByValue(Integer
					.parseInt(tokenizer.nextToken())));
			break;
		}
	}

	@Override
	public void onRecieveWin(final String statistics, int playResult) {
		Log.d("On recieve win result " + statistics + " reason " + playResult);
		// An empty statistics string shows no dialog.
		if (TextUtils.isEmpty(statistics))
			return;
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(getString(R.string.result_title));
		// An aborted play gets a plain notice. Its button returns to the main hall, clearing the
		// activities above it, and disconnects.
		if (playResult == TCPClient.PlayCommand.ABORT.value) {
			builder.setMessage(getString(R.string.result_abort));
			builder.addOption(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Context context = BaseActivity.getCurrentActivity();
					Intent intent = new Intent(context, MainHallActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					TCPClient.getSharedClient().disconnect();
				}
			});
		} else {
			int score = 0, time = 0, timeScore = 0, extScore = 0;
			// Statistics are colon-separated: score, time, time score and extra score, and a field
			// that does not parse stays 0. For "120:95:30:10" the dialog shows 120, 95, a bonus of
			// 40 and a final score of 160.
			StringTokenizer tok = new StringTokenizer(statistics.trim(), ":");
			int i = 0;
			while (tok.hasMoreTokens()) {
				switch (i) {
				case 0:
					try {
						score = Integer.parseInt(tok.nextToken());
					} catch (NumberFormatException e) {
					}
					break;
				case 1:
					try {
						time = Integer.parseInt(tok.nextToken());
					} catch (NumberFormatException e) {
					}
					break;
				case 2:
					try {
						timeScore = Integer.parseInt(tok.nextToken());						
					} catch (NumberFormatException e) {
					}
					break;
				case 3:
					try {
						extScore = Integer.parseInt(tok.nextToken());						
					} catch (NumberFormatException e) {
					}
					break;
				}
				i++;
			}

			builder.setMessage(String.format(
					getString(R.string.result_score), score)
					+ "\n"
					+ String.format(getString(R.string.result_time), time)
					+ "\n"
					+ String.format(getString(R.string.result_time_and_score), timeScore + extScore)
					+ "\n"
					+ String.format(getString(R.string.result_final_score), score + timeScore + extScore)
					+ "\n\n"
					+ getString(R.string.result_system_description));
			// Confirming opens the main hall, then this tournament's info screen on top of it, and
			// disconnects.
			builder.addOption(getString(R.string.result_ok_button), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Context context = BaseActivity.getCurrentActivity();
					Intent intent = new Intent(context, MainHallActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					Intent tournamentInfoIntent = new Intent(context, TournamentInfoActivity.class);
					tournamentInfoIntent.putExtra("tournament_id", Long.toString(tournament.getTournamentId()));
					context.startActivity(tournamentInfoIntent);
					TCPClient.getSharedClient().disconnect();					
				}
			});
		}
		Messenger.getInstance().postMessage(builder.create(), true, false);
	}

    /**
     * Starts the game clock from zero and notifies the state listeners.
     */
    private void onGameStarted() {
		gameInProgress = true;
		clock.setTime(0L);
		clock.setRunning(true);
		for (OnStateChangeListener l : stateListeners)
			l.onGameStarted();
	}
	
	/**
	 * Clears the user's current arcade tournament, stops the clock and notifies the state
	 * listeners. END and BREAK packets and finishGame all lead here.
	 */
	private void onGameEnded() {
		ArcadeTournament.setCurrentArcadeTournament(User.getCurrentUser().getUser(), null, 0L);
		gameInProgress = false;
		clock.setRunning(false);
		for (OnStateChangeListener l : stateListeners)
			l.onGameEnded();
	}
	
	@Override
	public void resetState() {
	}

	@Override
	public boolean isGameInProgress() {
		return gameInProgress;
	}

	public int getScore() {
		return score;
	}

	/**
	 * Adds to the total rather than replacing it, then notifies the data listeners.
	 */
	private void setScore(int newScore) {
		score += newScore;
		for (OnDataChangeListener listener : dataListeners)
			listener.onScoreChanged();
	}

	@Override
	public void loadGame(int moveNumber, String model) {
		Log.d("Reload model " + model);
		StringTokenizer tok = new StringTokenizer(model, ":");
		myCards.clear();
		deckCards.clear();
		discardCards.clear();
		combinations.clear();
		currentCombination = null;
		score = 0;
		myCards = Card.parseCards(tok.nextToken().trim());
		String combins = tok.nextToken().trim();
		if (combins.length() > 1) {
			String[] combArray = combins.split(" ");
			for (int i = 0; i < combArray.length; i++) {
				Combination comb = Combination.findByValue(Integer
						.parseInt(combArray[i]));
				combinations.add(comb);
				// The score is recomputed from the fixed points of each scored combination.
				score += comb.getScore();
			}
		}
		decksLeft = Integer.parseInt(tok.nextToken().trim());
		
		int deckCardsSize = Integer.parseInt(tok.nextToken().trim());
		for (int i = 0; i < deckCardsSize; i++) {
			deckCards.add(new Card());
		}
		drawsLeft = Integer.parseInt(tok.nextToken().trim());
		// As in live play, the hand is locked when no draw or no deck card remains.
		if (drawsLeft == 0 || deckCardsSize == 0) {
			for (Card card : myCards)
				card.setClickEnabled(false);
		}
		// Discards fill the rest of the 54 cards; a 5-card hand with 20 deck cards leaves 29.
		for (int i = 0; i < 54 - myCards.size() - deckCards.size(); i++)
			discardCards.add(new Card());
		currentCombination = Combination.findByValue(Integer
				.parseInt(tok.nextToken().trim()));
		for (OnPositionListener l : positionListeners)
			l.onModelReload();
		statusLineMessage = getString(R.string.status_mes);
		if (drawsLeft == 0 || deckCardsSize == 0)
			statusLineMessage = getString(R.string.score_hand);		
		for (OnDataChangeListener l : dataListeners)
			l.onStatusMessageChanged(statusLineMessage);
	}

	public void addOnDataChangeListener(OnDataChangeListener listener) {
		dataListeners.add(listener);
	}

	public void removeOnDataChangeListener(OnDataChangeListener listener) {
		dataListeners.remove(listener);
	}

	public int getMaxReshuffles() {
		return tableOptions.minPoints;
	}

	public int getRemainingReshuffles() {
		return remainingReshuffles;
	}

	public String getLayoutTitle() {
		return layoutTitle;
	}

	@Override
	public void finishGame() {
		super.finishGame();
		onGameEnded();
	}

	@Override
	public void setTableOptions(TableOptions tableOptions) {
		super.setTableOptions(tableOptions);
	}

	public void addOnStateChangeListener(OnStateChangeListener listener) {
		stateListeners.add(listener);
	}

	public void removeOnStateChangeListener(OnStateChangeListener listener) {
		stateListeners.remove(listener);
	}

	public void addOnPositionListener(OnPositionListener listener) {
		positionListeners.add(listener);
	}
	
	public void removeOnPositionListener(OnPositionListener listener) {
		positionListeners.remove(listener);
	}

	/**
	 * Returns the internal list itself, not a copy. DECK and DEAL replace some of these lists, so
	 * a reference held by the caller can go stale.
	 */
	public List<Card> getDeckCards() {
		return deckCards;
	}
	
	public List<Card> getDiscardCards() {
		return discardCards;
	}

	public List<Card> getMyCards() {
		return myCards;
	}

	public int getDecksLeft() {
		return decksLeft;
	}

	public int getDrawsLeft() {
		return drawsLeft;
	}

	/**
	 * Moves the whole hand to the discard pile as face-down cards, asks the server to score it,
	 * and shows the current combination's points, or a no-points notice for NONE. Listeners get
	 * the copy, since myCards is empty afterwards.
	 */
	public void scoreCards() {
		List<Card> currentHand = new ArrayList<Card>(5);
		currentHand.addAll(myCards);
		StringBuilder drop = new StringBuilder();
		for (Card card : currentHand) {
			myCards.remove(card);
			drop.append(Card.UNKNOWN_CARD);
		}
		discardCards.addAll(Card.parseCards(drop.toString()));
		TCPClient.getSharedClient().sendCommand(
				GamePacketType.GEN, decoder.encode(Command.SCORE.command));
		for (OnPositionListener l : positionListeners)
			l.onCardsDrop(currentHand);
		if (currentCombination.getValue() == 0)
			statusLineMessage = getString(R.string.no_points);
		else
			statusLineMessage = String.format(getString(R.string.points), 
				currentCombination.getMessage(), currentCombination.getScore());
		for (OnDataChangeListener l : dataListeners)
			l.onStatusMessageChanged(statusLineMessage);	
	}

	/**
	 * data uses the two-character card notation. Cards leave the hand by type, so their flags do
	 * not matter, and the same string is sent after DROP.
	 */
	public void dropCards(String data) {
		List<Card> toDrop = Card.parseCards(data);
		StringBuilder drop = new StringBuilder();
		for (Card card : toDrop) {
			myCards.remove(card);
			drop.append(Card.UNKNOWN_CARD);
		}
		discardCards.addAll(Card.parseCards(drop.toString()));
		TCPClient.getSharedClient().sendCommand(
				GamePacketType.GEN, decoder.encode(String.format("%s %s", Command.DROP.command, data)));
		for (OnPositionListener l : positionListeners)
			l.onCardsDrop(toDrop);
		statusLineMessage = getString(R.string.discarding_cards);
		for (OnDataChangeListener l : dataListeners)
			l.onStatusMessageChanged(statusLineMessage);
	}

	public List<Combination> getCombinationsList() {
		return combinations;
	}

	public Combination getCurrentCombination() {
		return currentCombination;
	}

	public String getStatusLineMessage() {
		return statusLineMessage;
	}
}
