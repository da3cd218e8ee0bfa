/*
 * Receives card-movement events from GameState: new deck, deal, opened and dropped cards, cards
 * left, and model reload.
 */
package com.torvitec.pokerrush.game.model;

import java.util.List;

public interface OnPositionListener {
	
	public void onDeckReceived();
	
	public void onDealReceived();
	
	public void onCardsOpen(List<Card> cards);

	public void onCardsDrop(List<Card> cards);
	
	public void onCardsLeft(int size);
	
	public void onModelReload();
	
	
}
