package com.gamecolony.base.game.model;

import com.gamecolony.base.BaseApplication;
import com.gamecolony.base.model.ArcadeTournament;
import com.gamecolony.base.model.TCPClient;
import com.gamecolony.base.model.TableOptions;

/**
 * Stand-in for the host framework's BaseGameState (not served by any registry): one game's
 * tournament, clock and table, and the packets the host hands on.
 */
public abstract class BaseGameState {
	public enum GamePacketType {
		START, BREAK, END, REPEAT, GEN
	}

	protected ArcadeTournament tournament;
	protected int reconnectionsLeft = 10;
	protected GameClock clock = new GameClock();
	protected TableOptions tableOptions;

	public BaseGameState(ArcadeTournament tournament) {
		this.tournament = tournament;
	}

	public GameClock getClock() {
		return clock;
	}

	public TableOptions getTableOptions() {
		return tableOptions;
	}

	public void setTableOptions(TableOptions tableOptions) {
		this.tableOptions = tableOptions;
	}

	/**
	 * Tells the server that the player leaves.
	 */
	public void finishGame() {
		TCPClient.getSharedClient().sendCommand(GamePacketType.BREAK, new byte[0]);
	}

	public String getString(int resId) {
		return BaseApplication.getInstance().getString(resId);
	}

	public abstract void onRecieveGamePacket(GamePacketType packetType, byte[] data);

	public abstract void onRecieveWin(String statistics, int playResult);

	public abstract void resetState();

	public abstract boolean isGameInProgress();

	public abstract void loadGame(int moveNumber, String model);
}
