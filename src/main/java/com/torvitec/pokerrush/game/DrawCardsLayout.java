/*
 * Shows a short row of half-size cards of one cardType, anchored at a top-left corner, with a text
 * label placed just below them. refresh rebuilds the row from the anchor, and setTopLeftCorner
 * must be called before refresh, getFrame or any move, because they all read the stored corner.
 * The label's text is a format string filled with a card count.
 */
package com.torvitec.pokerrush.game;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;

import com.torvitec.pokerrush.game.model.Card;
import com.sebbia.utils.DIPConvertor;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class DrawCardsLayout
{
    private static final int TEXT_VIEW_HEIGHT = DIPConvertor.dptopx(32);

    private LinkedList<CardView> cards;
    private GLTextView textView;
    /**
     * Passed to each new Card built in refresh.
     */
    private int cardType;
    private String text, emptyListText;

    private PointF leftTopCorner;

    public DrawCardsLayout(int cardType)
    {
        this.cardType = cardType;

        cards = new LinkedList<CardView>();
        textView = new GLTextView();
        textView.getTextPaint().setColor(Color.WHITE);
        textView.getTextPaint().setFakeBoldText(true);
        textView.setAlignment(Layout.Alignment.ALIGN_NORMAL);
        textView.getTextPaint().setTextSize(DIPConvertor.dptopx(12));
    }

    public DrawCardsLayout(int cardType, float x, float y)
    {
        this(cardType);
        setTopLeftCorner(x, y);
    }

    public void setTopLeftCorner(float x, float y)
    {
        leftTopCorner = new PointF(x, y);

        float distance = DIPConvertor.dptopx(4);
        // The label starts 4 dp below the cards' lower edge at y − H/2; top > bottom because y
        // grows upward.
        textView.setFrame(new RectF(x, y - CardView.DEFAULT_HEIGHT / 2 - distance,
                x + distance + CardView.DEFAULT_WIDTH, y - CardView.DEFAULT_HEIGHT / 2 - distance - TEXT_VIEW_HEIGHT));

        // redraw cards position
        for (int index = 0; index < cards.size(); index++)
        {
            CardView cv = cards.get(index);
            // Integer divisions apply here: with a 69 px card, index 0 is centered at x + 17 and
            // index 1 at x + 4 + 17 + 34 = x + 55, so two half-size cards span about x to x + 72.
            float cvx = leftTopCorner.x + index * distance + CardView.DEFAULT_WIDTH / 4 + CardView.DEFAULT_WIDTH * index / 2;
            // With a 93 px card the center is y − 23 and the half height is 46, so the card spans
            // y − 46 to y.
            float cvy = leftTopCorner.y - CardView.DEFAULT_HEIGHT / 4;
            CardView.Position position = new CardView.Position(cvx, cvy, CardView.DEFAULT_WIDTH / 2,
                    CardView.DEFAULT_HEIGHT / 2, 0);

            cv.setPosition(position);
        }
    }

    public void setText(String text, String emptyListText)
    {
        this.text = text;
        this.emptyListText = emptyListText;
    }

    public void refresh()
    {
        refresh(2);
    }

    /**
     * Discards all current views and builds count new ones; the label uses text with count, or
     * emptyListText when count is 0.
     */
    public void refresh(int count)
    {
        cards.clear();

        float distance = DIPConvertor.dptopx(4);

        for (int index = 0; index < count; index++)
        {
            Card card = new Card(cardType);
            float cvx = leftTopCorner.x + index * distance + CardView.DEFAULT_WIDTH / 4 + CardView.DEFAULT_WIDTH * index / 2;
            float cvy = leftTopCorner.y - CardView.DEFAULT_HEIGHT / 4;
            CardView.Position position = new CardView.Position(cvx, cvy, CardView.DEFAULT_WIDTH / 2,
                    CardView.DEFAULT_HEIGHT / 2, 0);

            cards.add(new CardView(card, position));
        }

        if (!cards.isEmpty())
        {
            textView.setText(String.format(text, cards.size()));
        }
        else
        {
            textView.setText(emptyListText);
        }
    }

    /**
     * Counts one fewer card than refresh does: 3 cards show text with 2, while 0 or 1 cards show
     * emptyListText.
     */
    public void refreshText()
    {
        if (cards.isEmpty())
        {
            textView.setText(emptyListText);
        }
        else if (cards.size() == 1)
        {
            textView.setText(emptyListText);
        }
        else
        {
            textView.setText(String.format(text, cards.size() - 1));
        }
    }

    /**
     * Returns null when empty, unlike getLast, which throws.
     */
    public CardView removeLast()
    {
        if (!cards.isEmpty())
        {
            return cards.removeLast();
        }
        else return null;
    }

    public List<CardView> getCards()
    {
        // A read-only view, so later refreshes show through it.
        return Collections.unmodifiableList(cards);
    }

    public void renderTextView(GL10 gl)
    {
        textView.render(gl);
    }

    /**
     * @return full layout width (card + spacing)
     */
    public float getWidth()
    {
        // Matches the span of two half-size cards with one 4 dp gap, the default refresh count.
        return DIPConvertor.dptopx(4) + CardView.DEFAULT_WIDTH;
    }

    public float getHeight()
    {
        return DIPConvertor.dptopx(4) + TEXT_VIEW_HEIGHT + CardView.DEFAULT_HEIGHT / 2;
    }

    public CardView getLast()
    {
        return cards.getLast();
    }

    public RectF getFrame()
    {
        // Right and bottom come from the label frame, so the frame spans the cards and the label.
        return new RectF(leftTopCorner.x, leftTopCorner.y, textView.getFrame().right, textView.getFrame().bottom);
    }
}
