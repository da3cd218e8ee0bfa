package com.gamecolony.base.game.model;

import android.os.SystemClock;

/**
 * Stand-in for the host framework's game clock (not served by any registry): milliseconds elapsed
 * while running, counted from the time set.
 */
public class GameClock {
	private long time;
	private long runningSince;
	private boolean running;

	public synchronized void setTime(long time) {
		this.time = time;
		runningSince = SystemClock.elapsedRealtime();
	}

	public synchronized void setRunning(boolean running) {
		if (running != this.running) {
			time = getTime();
			runningSince = SystemClock.elapsedRealtime();
			this.running = running;
		}
	}

	public synchronized long getTime() {
		return running ? time + SystemClock.elapsedRealtime() - runningSince : time;
	}
}
