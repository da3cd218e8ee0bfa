/*
 * Lays out every card at the same spot in the frame, shifting the lowest one or two diagonally so
 * that a stack shows depth.
 */
package com.torvitec.pokerrush.game;

import android.graphics.PointF;

import com.sebbia.utils.DIPConvertor;

public class StackedCardsLayout extends CardsLayout {

	protected StackedCardsLayout() {
	}

	public CardView.Position getPosition(CardView card) {
		int offset = 0;
		int index = cards.indexOf(card);
		if (index == -1) {
			throw new IllegalArgumentException(card.getCard().toString() + " not found in " + cards.toString()); 
		}
		// With three or more cards, index 0 gets offset 2 and index 1 gets 1; with two cards,
		// index 0 gets 1; all others get 0. After negation each step moves the centre 2 dp right
		// and 2 dp down, so index 0 of three sits at +4 dp, -4 dp.
		if (index == 0 && cards.size() >= 3) {
			offset = 2;
		}
		else if (index == 0 && cards.size() == 2 || index == 1 && cards.size() >= 3) {
			offset = 1;
		}
		else {
			offset = 0;
		}
		
		offset *= -1;
		
		return new CardView.Position(frame.left - offset * DIPConvertor.dptopx(2) + getCardWidth() / 2.0f, 
									 frame.bottom + offset * DIPConvertor.dptopx(2) + getCardHeight() / 2.0f,
								     getCardWidth(), 
								     getCardHeight(), 
								     0);
	}
	
	public PointF getMinimalFrameSize() {
		// The extra 4 dp covers the largest shift of 2 × 2 dp.
		return new PointF(getCardWidth() + DIPConvertor.dptopx(4), getCardHeight() + DIPConvertor.dptopx(4));
	}
	
	public int getIndex(float x, float y) {
		return cards.size();
	}
}
