/*
 * Represents a playing card as one int type code: jokers and the face-down card are fixed codes,
 * and every other card is encoded from a suit letter and a rank character. fromString and
 * parseCards turn the two-character server notation into cards, and toString reverses the
 * encoding. Equality and hash use only the type code, so click and selection flags never affect
 * list lookups or removal.
 */
package com.torvitec.pokerrush.game.model;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.Locale;

public class Card {

	public static final int HAND = 5;
	public static final int DISCARD = 6;
	public static final int SMALL_DECK = 7;
	public static final int ARROW_CARD = 8;

	public static final int UNKNOWN_CARD_TYPE = 0;
	public static final int JOKER_CARD_TYPEX = 3;
	public static final int JOKER_CARD_TYPEY = 4;

	public static final String UNKNOWN_CARD = "##";
	public static final String JOKERX = "XX";
	public static final String JOKERY = "YY";

	/**
	 * Rank order fixes the encoding: index 0 is the ace and '0' sits at index 9. The string
	 * length, 13, is the block size per suit.
	 */
	private static final String RANKS = "A234567890JQK";
	private static final String SUITS = "SCDH";

	private int type;
	private boolean isClickEnabled;
	private boolean  isSelected;

	
	public Card(int type) {
		this.type = type;
		this.isClickEnabled = false;
		this.isSelected = false;
	}

	public Card() {
		this(UNKNOWN_CARD_TYPE);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isOpen() {
		return type != UNKNOWN_CARD_TYPE;
	}

	/**
	 * The first character is the suit and the second the rank. Strings not exactly two characters
	 * long, and the "--" marker, yield null; every card except the face-down one starts clickable.
	 */
	public static Card fromString(String card) {
		if (card.length() != 2)
			return null;
		Card res = new Card();
		card = card.toUpperCase();
		char suit = card.charAt(0);
		char rank = card.charAt(1);
		if (suit == '#' && rank == '#') {
			res.type = UNKNOWN_CARD_TYPE;
		} else if (suit == 'X' && rank == 'X') {
			res.type = JOKER_CARD_TYPEX;
			res.isClickEnabled = true;
		} else if (suit == 'Y' && rank == 'Y') {
			res.type = JOKER_CARD_TYPEY;
			res.isClickEnabled = true;
		} else if (suit == '-' && rank == '-') {
			res = null;
		} else {
			// Each suit takes a block of 13 codes starting at 13, which keeps them clear of 0, 3
			// and 4; for example "H0" gives (3 + 1) * 13 + 9 = 61.
			res.type = (SUITS.indexOf(suit) + 1) * RANKS.length() + RANKS.indexOf(rank);
			res.isClickEnabled = true;
		}
		return res;
	}

	public boolean isUnknown() {
		return toString().equals(UNKNOWN_CARD);
	}

	
	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		if (type == UNKNOWN_CARD_TYPE) {
			return UNKNOWN_CARD;
		} else if (type == JOKER_CARD_TYPEX) {
			return JOKERX;
		} else if (type == JOKER_CARD_TYPEY) {
			return JOKERY;
		}
		// Decodes the block: 61 / 13 - 1 = 3 selects 'H' and 61 % 13 = 9 selects '0'.
		return res.append(SUITS.charAt(type / RANKS.length() - 1)).append(
				RANKS.charAt(type % RANKS.length())).toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Card other = (Card) obj;
		if (type != other.type)
			return false;
		return true;
	}

	public char getRank() {
		return toString().charAt(1);
	}

	public char getSuit() {
		return toString().charAt(0);
	}

	/**
	 * Blank input gives an empty list and odd length throws; otherwise each character pair becomes
	 * one fromString result, which is null for "--".
	 */
	public static LinkedList<Card> parseCards(String cardLine) {
		LinkedList<Card> res = new LinkedList<Card>();
		cardLine = cardLine.trim();
		if (TextUtils.isEmpty(cardLine))
			return res;
		if (cardLine.length() % 2 == 1)
			throw new IllegalArgumentException(cardLine);
		cardLine = cardLine.toUpperCase(Locale.US);
		for (int i = 0; i < cardLine.length() / 2; i++) {
			res.add(Card.fromString(cardLine.substring(i * 2, i * 2
					+ 2)));
		}
		return res;
	}

	public boolean isClickEnabled() {
		return isClickEnabled;
	}

	public void setClickEnabled(boolean clickEnabled) {
		this.isClickEnabled = clickEnabled;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

}
