/*
 * Lists the scoring poker hands in ascending order, each with a localized name, a value code that
 * the server sends and that matches the constant's position, and the points it awards. Names are
 * read from resources when the enum first loads, so the application instance must exist by then.
 */
package com.torvitec.pokerrush.game.model;

import com.gamecolony.base.BaseApplication;
import com.torvitec.pokerrush.R;

public enum Combination {
	NONE(R.string.none, 0, 0),
	PAIR(R.string.pair, 1, 10),
	TWO_PAIRS(R.string.two_pair, 2, 20),
	THREE_OF_A_KIND(R.string.three_of_a_kind, 3, 40),
	STRAIGHT(R.string.straight, 4, 80),
	FLUSH(R.string.flush, 5, 120),
	FULL_HOUSE(R.string.full_house, 6, 140),
	FOUR_OF_A_KIND(R.string.four_of_a_kind, 7, 200),
	STRAIGHT_FLUSH(R.string.straight_flush, 8, 300),
	FIVE_OF_A_KIND(R.string.five_of_a_kind, 9, 400),
	JOKER_ROYAL_FLUSH(R.string.joker_royal_flush, 10, 500),
	NATURAL_ROYAL_FLUSH(R.string.natural_royal_flush, 11, 600);
	
	private String message;
	private int value;
	private int score;
	
	Combination(int resId, int value, int score) {
		this.message = BaseApplication.getInstance().getString(resId);
		this.value = value;
		this.score = score;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getValue() {
		return value;
	}
	
	public int getScore() {
		return score;
	}
	
	/**
	 * Linear search by value code; an unknown code throws IllegalArgumentException.
	 */
	public static Combination findByValue(int value) {
		for (int i = 0; i < values().length; i++) {
			if (values()[i].getValue() == value)
				return values()[i];
		}
		throw new IllegalArgumentException("Unknown value " + value);
	}
	
	public boolean hasPoints() {
		return value != 0;
	}


}
