package com.gamecolony.base.model;

/**
 * Stand-in for the host framework's TableOptions (not served by any registry).
 */
public class TableOptions {
	/** Game time in minutes. */
	public int timeGame;
	public int minPoints;
}
