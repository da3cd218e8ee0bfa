/*
 * Hosts a poker-hand game screen. It binds the layout's views, attaches itself and the GL game
 * board as listeners to the current GameState while resumed, and reflects state changes in the
 * status line, score display, countdown clock and score/draw button. Listener registration mirrors
 * across onResume, onPause and onStateReset so that the views follow only the current state. UI
 * updates triggered by model callbacks are posted to the main thread, and a repeating runnable
 * refreshes the clock every 250 ms while the activity is resumed. A debug menu, shown only when
 * logging is enabled, can copy the log file and hand it to a mail app.
 */
package com.torvitec.pokerrush.game;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gamecolony.base.Game;
import com.gamecolony.base.SoundEngine;
import com.gamecolony.base.game.BaseGameActivity;
import com.gamecolony.base.game.model.BaseGameState;
import com.gamecolony.base.model.TCPClient;
import com.torvitec.pokerrush.R;
import com.torvitec.pokerrush.game.model.Card;
import com.torvitec.pokerrush.game.model.Combination;
import com.torvitec.pokerrush.game.model.GameState;
import com.torvitec.pokerrush.game.model.OnButtonStateListener;
import com.torvitec.pokerrush.game.model.OnPositionListener;
import com.sebbia.utils.ButtonPlus;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GameActivity extends BaseGameActivity implements OnPositionListener, GameBoard.OnInitializedListener, GameState.OnDataChangeListener, OnButtonStateListener {
	/**
	 * Base sizes in pixels, multiplied later by the board's text scale once OpenGL has
	 * initialized.
	 */
	private static final int DEFAULT_TEXT_SIZE = DIPConvertor.dptopx(12);
	private static final int DEFAULT_TIME_SCORE_LABEL_SIZE = DIPConvertor.dptopx(10);
	private GameBoard gameBoard;
	private TextView statusLine;
	/**
	 * This handler is static and bound to the main looper, so the clock runnable always runs on
	 * the UI thread; onPause removes the runnable so the loop stops.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private TextView screenView;
	private LinearLayout uiPanelLayout;
	private GreenView timeView, scoreView;
	private ButtonPlus scoreButton;
	private final int MENU_SENDLOGS = 101;
	private final int MENU_SIM_PROBLEMS = 102;
	private final int MENU_SIM_ERROR = 103;
	private final int MENU_CHEAT = 104;
	private final int MENU_AUTOSOLVE = 105;
	private ImageButton soundButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_activity);

		scoreButton = findViewById(R.id.scoreButton);
		gameBoard = findViewById(R.id.gameBoard);
		timeView = findViewById(R.id.timeView);
		scoreView = findViewById(R.id.scoreView);
		uiPanelLayout = findViewById(R.id.uiPanel);
		soundButton = findViewById(R.id.soundButton);

		statusLine = findViewById(R.id.statusLine);
		screenView = findViewById(R.id.screen);
	}

	private GameState getState() {
		return (GameState) state;
	}

	/**
	 * Walks the enum from its last constant to its first and keeps those with points, so the list
	 * comes out in reverse declaration order.
	 */
	private static List<Combination> getAllCombinations() {
		List<Combination> result = new ArrayList<Combination>(Combination.values().length - 1);
		for (int i = Combination.values().length - 1; i >= 0; --i) {
			if (Combination.values()[i].hasPoints()) {
				result.add(Combination.values()[i]);
			}
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// No state attached yet, nothing to bind.
		if (getState() == null) {
			return;
		}

		// Pushes the current message first, since changes made while paused had no listener
		// attached.
		onStatusMessageChanged(getState().getStatusLineMessage());
		gameBoard.setState(getState());
		gameBoard.onResume();
		getState().addOnDataChangeListener(this);
		getState().addOnStateChangeListener(gameBoard);
		getState().addOnPositionListener(gameBoard);
		getState().addOnPositionListener(this);

		// The board may already be initialized; otherwise wait for its callback.
		if (gameBoard.isInitialized()) {
			onOpenglFinishedInitialization();
		} else {
			gameBoard.setOnInitializedListener(this);
		}

		gameBoard.addOnButtonStateListener(this);
		onScoreChanged();

		// Starts the clock loop; because of the null-state guard above, no loop starts while no
		// state is attached.
		handler.post(checkTime);
	}

	@Override
	public void onStateReset(BaseGameState oldState, BaseGameState newState) {
		super.onStateReset(oldState, newState);

		((GameState) oldState).removeOnDataChangeListener(this);
		((GameState) oldState).removeOnStateChangeListener(gameBoard);
		((GameState) oldState).removeOnPositionListener(gameBoard);
		((GameState) oldState).removeOnPositionListener(this);

		gameBoard.setState((GameState) newState);
		((GameState) newState).addOnDataChangeListener(this);
		((GameState) newState).addOnPositionListener(this);
		((GameState) newState).addOnStateChangeListener(gameBoard);
		((GameState) newState).addOnPositionListener(gameBoard);
	}

	private Runnable checkTime = new Runnable() {

		@Override
		public void run() {
			if (state != null && state.getTableOptions() != null) {
				// Remaining time is the limit in minutes converted to milliseconds, minus the
				// elapsed clock time; for a 5-minute game after 61,500 ms this leaves 238,500 ms,
				// which formatTime renders as 03:58.
				long timeLimit = state.getTableOptions().timeGame * 60 * 1000;
				timeView.setText(formatTime(timeLimit - state.getClock().getTime()));
			}

			// Reschedules itself unconditionally, so it keeps polling even before table options
			// arrive.
			handler.postDelayed(this, 250);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (getState() == null) {
			return;
		}

		gameBoard.onPause();
		gameBoard.onDragCancelled();
		// Detaches the same set of listeners that onResume attached, so a paused activity receives
		// no model callbacks.
		getState().removeOnDataChangeListener(this);
		getState().removeOnStateChangeListener(gameBoard);
		getState().removeOnPositionListener(gameBoard);
		getState().removeOnPositionListener(this);
		gameBoard.removeOnButtonStateListener(this);

		handler.removeCallbacks(checkTime);
	}

	@Override
	public void onBackPressed() {
		// While a game is in progress the base class handles Back; otherwise the activity simply
		// closes.
		if (getState().isGameInProgress()) {
			super.onBackPressed();
		} else {
			finish();
		}
	}

	public void undo(View view) {
	}

	private String formatTime(long timeMillis) {
		// Negative remaining time is clamped, so the clock stops at 00:00; minutes are not capped,
		// so 6,000 s or more shows three minute digits.
		if (timeMillis < 0) timeMillis = 0;
		int seconds = (int) (timeMillis / 1000);
		int minutes = seconds / 60;
		seconds %= 60;

		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	@Override
	public void onOpenglFinishedInitialization() {
		// Posted to the main thread so that the view changes happen on the UI thread, whatever
		// thread calls this.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statusLine.getLayoutParams();
				// Sizes the status line from the board's measurements and scales each text size by
				// the board's text scale; at scale 1.5, for example, the 12 dp base becomes 18 dp
				// worth of pixels.
				layoutParams.height = gameBoard.getStatusLineHeight();
				statusLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, DEFAULT_TEXT_SIZE * gameBoard.getTextScale());
				statusLine.setHeight((int) (GameBoard.MIN_STATUS_LINE_HEIGHT * gameBoard.getTextScale()));

				scoreButton.setEnabled(true);

				TextView scoreLabelView = findViewById(R.id.scoreLabelView);
				TextView timeLabelView = findViewById(R.id.timeLabelView);
				scoreLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DEFAULT_TIME_SCORE_LABEL_SIZE * gameBoard.getTextScale());
				timeLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DEFAULT_TIME_SCORE_LABEL_SIZE * gameBoard.getTextScale());

				screenView.setVisibility(View.GONE);
			}
		};
		mainThreadHandler.postDelayed(task, 10);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Debug items are added only when logging is enabled; returning true shows the menu either
		// way.
		if (Log.LOG_ENABLED) {
			menu.add(Menu.NONE, MENU_SENDLOGS, 0, "Send logs");
			menu.add(Menu.NONE, MENU_SIM_PROBLEMS, 0, "Simulate conn. problems");
			menu.add(Menu.NONE, MENU_SIM_ERROR, 0, "Simulate conn. error");
			menu.add(Menu.NONE, MENU_CHEAT, 0, "Highlight avail. moves");
			menu.add(Menu.NONE, MENU_AUTOSOLVE, 0, "Attempt to solve automatically");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		// Each item ID is checked in turn; every path returns true, marking the selection as
		// handled.
		if (mi.getItemId() == MENU_SENDLOGS) {
			sendLog("logs@mail.example", Game.getInstance().getAppIdentifier() + " logs", "");
		}

		if (mi.getItemId() == MENU_SIM_PROBLEMS) {
			TCPClient.getSharedClient().testConnectionError();
		}
		if (mi.getItemId() == MENU_SIM_ERROR) {
		}
		if (mi.getItemId() == MENU_CHEAT) {
			return true;
		}

		if (mi.getItemId() == MENU_AUTOSOLVE) {
		}

		return true;
	}

	/**
	 * Creates the destination if it is missing, then copies the whole source through channels;
	 * opening a FileOutputStream truncates an existing destination first. Both channels are closed
	 * in the finally block even when the transfer throws.
	 */
	private static void copyFile(File sourceFile, File destFile) throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	private void sendLog(String recipient, String subject, String body) {

		File originalLog = Log.getLogFile();
		File logToSend = null;

		try {

			File storage = getExternalFilesDir(null);

			// kk is the 1-24 hour field, so a copy made just after midnight gets hour 24 in its
			// name.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
			String date = dateFormat.format(new Date());
			String fileName = date + ".log";

			logToSend = new File(storage, fileName);
			copyFile(originalLog, logToSend);
			Toast.makeText(this, logToSend.getAbsolutePath() + " saved.", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			MessageBox.show(this, R.string.error, "Cannot save logs to file. " + e.getMessage());
			Log.e("Cannot save log to file!");
			e.printStackTrace();
			// If the copy fails, no mail intent is sent, since there is no file to attach.
			return;
		}

		try {
			Intent i = new Intent(Intent.ACTION_SEND);

			String[] emails = new String[] { recipient };

			i.putExtra(Intent.EXTRA_EMAIL, emails);
			i.putExtra(Intent.EXTRA_SUBJECT, subject);

			// Attaches the copy by a file: URI built from its absolute path.
			Uri attachmentUri = Uri.parse("file://" + logToSend.getAbsolutePath());

			i.putExtra(Intent.EXTRA_STREAM, attachmentUri);
			i.setType("text/plain");
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			MessageBox.show(this, R.string.error, "No mail application found. Cannot send logs.");
			Log.e("Cannot send log by mail!");
			e.printStackTrace();
		}
	}

	@Override
	public void onDealReceived() {
	}

	@Override
	public void onCardsLeft(int count) {
	}

	@Override
	public void onCardsOpen(List<Card> cards) {
		onDealReceived();
	}

	@Override
	public void onCardsDrop(List<Card> cards) {
	}

	@Override
	public void onDeckReceived() {
	}

	@Override
	public void onPossibleMovesCountChanged() {
	}

	@Override
	public void onLayoutNameChanged() {
	}

	@Override
	public void onReshufflesCountChanged() {

	}

	@Override
	public void onStatusMessageChanged(String message) {
		// The message is parsed as HTML, so any markup in it is rendered rather than shown
		// literally.
		statusLine.setText(Html.fromHtml(message));
	}

	@Override
	public void onScoreChanged() {
		// Zero-padded to five digits, so a score of 42 shows as 00042.
		scoreView.setText(String.format(Locale.US, "%05d", getState().getScore()));
	}

	@Override
	public void onModelReload() {
		// Refreshes the parts of the UI that derive from the model after a reload.
		onDealReceived();
		onButtonStateChange();
		onScoreChanged();
	}

	public void finishGame(View v) {
		showExitDialog();
	}

	public void toggleSound(View v) {
		SoundEngine engine = SoundEngine.getInstance();
		engine.setSoundEnabled(!engine.isSoundEnabled());

		// The icon is chosen after toggling: with sound now on it shows volume_off, and with sound
		// off it shows volume_on.
		if (engine.isSoundEnabled()) {
			soundButton.setImageResource(R.drawable.volume_off);
		} else {
			soundButton.setImageResource(R.drawable.volume_on);
		}
	}

	@Override
	public void onButtonStateChange() {
		// Posted to the main thread with a 10 ms delay; it sets the draw label when any of the
		// player's cards is selected and the scoreHand label otherwise, then re-enables the
		// button.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				boolean anySelected = false;
				for (Card card : getState().getMyCards()) {
					// ORs over every card instead of stopping early; an empty hand leaves it
					// false.
					anySelected |= card.isSelected();
				}

				if (anySelected) {
					scoreButton.setText(R.string.draw);
				} else {
					scoreButton.setText(R.string.scoreHand);
				}

				if (!scoreButton.isEnabled()) {
					scoreButton.setEnabled(true);
				}
			}
		};
		mainThreadHandler.postDelayed(task, 10);
	}

	public void scoreButtonClick(View v) {
		// Concatenates the toString of each selected card in hand order; an empty result means
		// nothing is selected.
		StringBuilder cardStringBuilder = new StringBuilder();
		for (Card card : getState().getMyCards()) {
			if (card.isSelected()) cardStringBuilder.append(card.toString());
		}

		// Clears the animation listeners on the board's card views before the action is sent.
		for (CardView cardView : gameBoard.getMyCards()) {
			cardView.setAnimationListener(null);
		}

		String cardString = cardStringBuilder.toString();

		// With no selection the current hand is scored; otherwise the selected cards' string is
		// passed to dropCards.
		if (cardString.length() == 0) {
			getState().scoreCards();
		} else {
			getState().dropCards(cardString);
		}

		// The button stays disabled until the next onButtonStateChange re-enables it, which keeps
		// repeated taps from sending the action twice.
		if (scoreButton.isEnabled()) {
			scoreButton.setEnabled(false);
		}
	}
}
