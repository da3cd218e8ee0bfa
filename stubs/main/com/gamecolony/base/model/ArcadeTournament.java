package com.gamecolony.base.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host framework's ArcadeTournament (not served by any registry): a tournament's
 * id, and each user's current tournament.
 */
public class ArcadeTournament {
	private static final Map<String, ArcadeTournament> currentTournaments = new HashMap<String, ArcadeTournament>();

	private long tournamentId;

	public void setTournamentId(int tournamentId) {
		this.tournamentId = tournamentId;
	}

	public long getTournamentId() {
		return tournamentId;
	}

	/**
	 * The host keeps time as the moment the user entered; nothing here reads it.
	 */
	public static synchronized void setCurrentArcadeTournament(String user, ArcadeTournament tournament, long time) {
		currentTournaments.put(user, tournament);
	}

	/**
	 * Host side.
	 */
	public static synchronized ArcadeTournament getCurrentArcadeTournament(String user) {
		return currentTournaments.get(user);
	}
}
