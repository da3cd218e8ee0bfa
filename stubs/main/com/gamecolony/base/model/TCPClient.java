package com.gamecolony.base.model;

import com.gamecolony.base.game.model.BaseGameState.GamePacketType;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host framework's TCPClient (not served by any registry). There is no game
 * server here: each packet sent is kept in order, and reconnects are counted. Packets from the
 * server reach the game as the host hands them: state.onRecieveGamePacket on the main thread.
 */
public class TCPClient {
	public enum PlayCommand {
		ABORT(3);

		public final int value;

		PlayCommand(int value) {
			this.value = value;
		}
	}

	public static class Packet {
		public final GamePacketType type;
		public final byte[] data;

		Packet(GamePacketType type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	private static final TCPClient sharedClient = new TCPClient();

	private final List<Packet> sentPackets = new ArrayList<Packet>();
	private boolean connected = true;
	private int reconnectCount;

	public static TCPClient getSharedClient() {
		return sharedClient;
	}

	public synchronized void sendCommand(GamePacketType type, byte[] data) {
		sentPackets.add(new Packet(type, data));
	}

	public synchronized void reconnect() {
		Log.i("Reconnecting");
		reconnectCount++;
		connected = true;
	}

	public synchronized void disconnect() {
		connected = false;
	}

	/**
	 * Acts as if the connection broke: it drops, and the client reconnects.
	 */
	public void testConnectionError() {
		Log.e("Connection error");
		synchronized (this) {
			connected = false;
		}
		reconnect();
	}

	/**
	 * Host side.
	 */
	public synchronized List<Packet> getSentPackets() {
		return new ArrayList<Packet>(sentPackets);
	}

	public synchronized int getReconnectCount() {
		return reconnectCount;
	}

	public synchronized boolean isConnected() {
		return connected;
	}
}
