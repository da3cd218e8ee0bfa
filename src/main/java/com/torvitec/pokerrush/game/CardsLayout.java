/*
 * Abstract base for a group of CardViews inside a rectangular frame whose top has the larger y.
 * Subclasses decide each card's Position from its place in the list; replaceAll builds fresh views
 * and snaps them into place, while relayout animates every card to its computed position.
 */
package com.torvitec.pokerrush.game;

import android.graphics.PointF;
import android.graphics.RectF;

import com.torvitec.pokerrush.game.model.Card;

import java.util.LinkedList;
import java.util.List;

public abstract class CardsLayout
{
    private boolean visible;

    protected LinkedList<CardView> cards = new LinkedList<CardView>();

    protected RectF frame;

    protected CardsLayout()
    {
    }

    public RectF getFrame()
    {
        // Returns a copy, but setFrame keeps the caller's RectF, so later changes to it move the
        // frame.
        return new RectF(frame);
    }

    public void setFrame(RectF frame)
    {
        this.frame = frame;
    }

    public boolean contains(float x, float y)
    {
        return (x > frame.left && x < frame.right && y > frame.bottom && y < frame.top);
    }

    public float getCardWidth()
    {
        return CardView.DEFAULT_WIDTH;
    }

    public float getCardHeight()
    {
        return CardView.DEFAULT_HEIGHT;
    }

    public abstract int getIndex(float x, float y);

    public abstract PointF getMinimalFrameSize();

    public abstract CardView.Position getPosition(CardView card);

    public void add(CardView card)
    {
        cards.add(card);
    }

    public void replaceAll(List<Card> cards)
    {
        replaceAll(cards, false);
    }

    /**
     * Positions are computed only after the whole list is filled, since a subclass's position can
     * depend on the card count; the animate flag is not read.
     */
    public void replaceAll(List<Card> newCards, boolean animate)
    {
        cards.clear();

        for (Card card : newCards)
        {
            cards.add(new CardView(card));
        }

        for (CardView cv : cards)
        {
            cv.setPosition(getPosition(cv));
        }
    }

    /**
     * Swaps card models by index without moving any view; the two lists must have the same size.
     */
    public void updateAll(List<Card> cards)
    {
        if (this.cards.size() != cards.size())
        {
            throw new IllegalArgumentException("Cannot update my cards: " + this.cards + " in hand but recieved " + cards);
        }

        for (int i = 0; i < cards.size(); i++)
        {
            this.cards.get(i).setCard(cards.get(i));
        }
    }

    public boolean remove(CardView card)
    {
        return cards.remove(card);
    }

    /**
     * LinkedList throws NoSuchElementException on an empty list, as getLast does.
     */
    public CardView removeLast()
    {
        return cards.removeLast();
    }

    public CardView getLast()
    {
        return cards.getLast();
    }

    /**
     * An exact match wins; failing that, an open card is matched to the first unknown card in the
     * list.
     */
    public CardView find(Card c)
    {
        for (CardView cv : cards)
        {
            if (cv.getCard().equals(c))
            {
                return cv;
            }
        }

        if (c.isOpen())
        {
            for (CardView cv : cards)
            {
                if (cv.getCard().isUnknown())
                {
                    return cv;
                }
            }
        }

        return null;
    }


    public void relayout()
    {
        relayout(null);
    }

    public void relayout(AnimationListener listener)
    {
        for (CardView cv : cards)
        {
            cv.setPosition(getPosition(cv), true);
        }

        if (listener != null)
        {
            // Only the last card gets the listener; with no cards getLast throws.
            cards.getLast().setAnimationListener(listener);
        }
    }

    public LinkedList<CardView> getCards()
    {
        return cards;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

}
