/*
 * Lays the cards out in one horizontal row, centered in the frame both ways. Cards are spaced at
 * most one card width plus 4 dp apart, and the step shrinks so that they overlap once the row
 * would be wider than the frame.
 */
package com.torvitec.pokerrush.game;

import android.graphics.PointF;

import com.sebbia.utils.DIPConvertor;

public class RegularCardsLayout extends CardsLayout
{
    protected RegularCardsLayout()
    {
    }


    private float getMaxDistanceBetweenCards()
    {
        return getCardWidth() + DIPConvertor.dptopx(4);
    }

    public CardView.Position getPosition(int n)
    {

        int nCards = cards.size();

        // For 5 cards 69 px wide the natural width is 73 × 4 + 69 = 361, so a 400 px frame keeps
        // 361 and a 300 px frame caps it at 300.
        float myWidth = Math.min(Math.round(frame.width()), getMaxDistanceBetweenCards() * (nCards - 1) + getCardWidth());

        float dx = (Math.round(frame.width()) - myWidth) / 2;
        // max(1, …) keeps one card from dividing by zero; with 7 cards in a 400 px frame the step
        // is (400 − 69) / 6 ≈ 55.2.
        float xStep = Math.min(getMaxDistanceBetweenCards(), (myWidth - getCardWidth()) / Math.max(1, (nCards - 1)));
        // Half the spare height, so the center ends up at the frame's vertical midpoint.
        float dy = (float) ((frame.top - frame.bottom - getCardHeight()) / 2.0);

        return new CardView.Position(frame.left + dx + n * xStep + getCardWidth() / 2, frame.top - getCardHeight() / 2 - dy,
                getCardWidth(), getCardHeight(), 0);
    }

    @Override
    public CardView.Position getPosition(CardView card)
    {
        // CardView does not override equals, so this looks up the same object.
        int n = cards.indexOf(card);
        if (n == -1)
        {
            throw new IllegalArgumentException(card.getCard().toString() + " not found in " + cards.toString());
        }

        return getPosition(n);
    }

    @Override
    public PointF getMinimalFrameSize()
    {
        return new PointF(5 * getCardWidth(), getCardHeight());
    }

    @Override
    public int getIndex(float x, float y)
    {
        // Scans from the right and returns the slot after the rightmost card whose left edge lies
        // left of x, or the first slot when there is none.
        int i = cards.size() - 1;
        while (i >= 0)
        {
            // At angle 0 this corner's x is the card's left edge.
            if (getPosition(i).getBottomLeftCorner().x < x)
            {
                return i + 1;
            }
            i--;
        }

        return 0;
    }

    public void render(CardPainter renderer)
    {
    }

}
