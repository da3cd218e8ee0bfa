package com.gamecolony.base.httpserver;

/**
 * Stand-in for the host framework's User (not served by any registry). Sign-in is not rebuilt:
 * there is one local user.
 */
public class User {
	private static final User currentUser = new User("player");

	private final String user;

	private User(String user) {
		this.user = user;
	}

	public static User getCurrentUser() {
		return currentUser;
	}

	public String getUser() {
		return user;
	}
}
