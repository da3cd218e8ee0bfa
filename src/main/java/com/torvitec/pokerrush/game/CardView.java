/*
 * Holds one card's state on the table: the card model, a hidden flag, the target Position and an
 * optional Animation that moves the drawn card toward that target. setPosition stores the new
 * target at once and, when animated, builds an Animation that starts from wherever the card is
 * drawn right now. getDrawPosition is meant to be polled each frame: it returns the interpolated
 * Position and, once the animation has ended, drops it and calls the listener. Position keeps a
 * center, a size and an angle in degrees plus four rotated corner points that each mutator
 * recomputes, and hit tests and bounding boxes are built from those corners.
 */
package com.torvitec.pokerrush.game;

import android.graphics.PointF;
import android.graphics.RectF;

import com.torvitec.pokerrush.game.model.Card;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

/**
 * The CardView Class describes representation of card on table
 */
public class CardView
{

    /** Standart Card width (px) */
    public static final int DEFAULT_WIDTH;
    /** Standart Card height (px) */
    public static final int DEFAULT_HEIGHT;

    /**
     * toString dereferences this, so a null card makes toString throw.
     */
    private Card card;
    /** If hidden, do not render card */
    private boolean hidden;

    /** Current position: may be animated */
    private Position position;

    /** Animation finish listener */
    private AnimationListener animationListener;

    /** Animation, if exists */
    private Animation animation;

    static
    {
        // Card size is scaled up on large screens; on LARGE screens the scale
        // is limited by the game zone height.
        float scale = 1.0f;

        switch (UIDimensions.screenSize)
        {
        case LARGE:
            // Cast to float so the division is not integer; e.g. a 600 px game zone over 3 × 93 px
            // (at one px per dp) gives 2.15, which the next line caps at 1.2.
            scale = (float) UIDimensions.gameZoneHeight / (DIPConvertor.dptopx(93) * 3);
            scale = Math.min(scale, 1.2f);
            break;
        case XLARGE:
            scale = 1.3f;
            break;
        default:
            break;
        }

        Log.d("Using cards scale: " + scale);

        // The dp value is rounded before conversion, e.g. scale 1.2 gives round(82.8) = 83 dp wide
        // and round(111.6) = 112 dp tall.
        DEFAULT_WIDTH = DIPConvertor.dptopx(Math.round(69 * scale));
        DEFAULT_HEIGHT = DIPConvertor.dptopx(Math.round(93 * scale));
    }

    CardView(Card card)
    {
        this.card = card;
    }
    
    CardView(Card card, float startX, float startY, float angle)
    {
        this.card = card;
        position = new Position(startX, startY, angle);
    }

    CardView(Card card, Position position)
    {
        this.card = card;
        this.position = position;
    }

    public void setPosition(Position newPosition)
    {
        setPosition(newPosition, false, Animation.STANDART_DURATION, 0);
    }

    public void setPosition(Position newPosition, boolean isAnimated)
    {
        setPosition(newPosition, isAnimated, Animation.STANDART_DURATION, 0);
    }

    /**
     * duration and deltaT are in milliseconds; deltaT delays the start of the motion, not its end.
     */
    public void setPosition(Position newPosition, boolean isAnimated, long duration, long deltaT)
    {
        if (isAnimated)
        {
            // When no animation is running, motion starts from the last target, which is null if
            // the card was built with only a Card.
            Position start = position;

            if (animation != null)
            {
                // Starting from the currently drawn point keeps the card from jumping when a move
                // is interrupted; the old animation is replaced below, so this snapshot no longer
                // changes.
                start = animation.getCurrentPosition();
                // If the running animation has not started yet, its remaining wait in ms is added,
                // e.g. 200 ms left plus deltaT 0 makes the new move wait 200 ms.
                deltaT += Math.max(0, animation.startTime - System.nanoTime()) / 1000000; // add hold time of current animation

            }

            animation = new Animation(start, newPosition, duration, deltaT);
        }

        // The target is set at once even while animating, so getPosition reports where the card
        // will end up and getDrawPosition where it is now.
        position = newPosition;
    }

    public boolean isAnimating()
    {
        return animation != null;
    }

    public Position getDrawPosition()
    {
        if (animation != null)
        {
            // Read before the finished check so the final frame returns the clamped end position.
            Position curr = animation.getCurrentPosition();
            if (animation.isFinished())
            {
                // Cleared before the listener runs; the listener stays attached and fires again
                // when any later animation ends.
                animation = null;
                if (animationListener != null)
                {
                    animationListener.onAnimationEnd();
                }
            }
            return curr;
        }
        else
        {
            return position;
        }
    }

    public Position getPosition()
    {
        return position;
    }

    public void setCard(Card card)
    {
        this.card = card;
    }

    public Card getCard()
    {
        return card;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public AnimationListener getAnimationListener()
    {
        return animationListener;
    }

    public void setAnimationListener(AnimationListener animationListener)
    {
        this.animationListener = animationListener;
    }

    @Override
    public String toString()
    {
        return "view:" + card.toString();
    }

    /**
     * This class keeps card position at specific time.
     */
    public static class Position
    {
        /**
         * x and y are the card center, angle is in degrees; the corner points must be recomputed
         * after any of these change.
         */
        private float x, y, w, h, angle;
        private PointF bl, br, tl, tr;

        public Position(float x, float y, float angle)
        {
            this.x = x;
            this.y = y;
            this.w = DEFAULT_WIDTH;
            this.h = DEFAULT_HEIGHT;
            this.angle = angle;
            calculateCorners();
        }

        public Position(float x, float y, float w, float h, float angle)
        {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.angle = angle;
            calculateCorners();
        }

        public float getX()
        {
            return x;
        }


        public float getY()
        {
            return y;
        }


        public float getW()
        {
            return w;
        }


        public float getH()
        {
            return h;
        }

        public float getAngle()
        {
            return angle;
        }

        public void move(float dx, float dy)
        {
            this.x += dx;
            this.y += dy;
            calculateCorners();
        }

        public void setPosition(float x, float y, float angle)
        {
            this.x = x;
            this.y = y;
            this.angle = angle;
            calculateCorners();
        }

        public void setPosition(float x, float y, float angle, float w, float h)
        {
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.w = w;
            this.h = h;
            calculateCorners();
        }

        /**
         * Brings the angle into [0, 360), e.g. -370 becomes 350; corners are not recomputed since
         * whole turns leave them unchanged.
         */
        public void normalizeAngle()
        {
            while (angle < 0)
            {
                angle = angle + 360;
            }

            while (angle >= 360)
            {
                angle = angle - 360;
            }
        }

        /**
         * Rotates each corner offset (±w/2, ±h/2) about the center by the angle: x' = dx·cos −
         * dy·sin + x, y' = dx·sin + dy·cos + y.
         */
        private void calculateCorners()
        {
            float sina = (float) Math.sin(Math.toRadians(getAngle()));
            float cosa = (float) Math.cos(Math.toRadians(getAngle()));

            // At angle 0 this corner is (x − w/2, y + h/2); at 90 degrees the same offset maps to
            // (x − h/2, y − w/2).
            bl = new PointF((x - getW() / 2 - x) * cosa - (y + getH() / 2 - y) * sina + x, (x - getW() / 2 - x) * sina + (y + getH() / 2 - y) * cosa + y);
            tl = new PointF((x - getW() / 2 - x) * cosa - (y - getH() / 2 - y) * sina + x, (x - getW() / 2 - x) * sina + (y - getH() / 2 - y) * cosa + y);
            tr = new PointF((x + getW() / 2 - x) * cosa - (y - getH() / 2 - y) * sina + x, (x + getW() / 2 - x) * sina + (y - getH() / 2 - y) * cosa + y);
            br = new PointF((x + getW() / 2 - x) * cosa - (y + getH() / 2 - y) * sina + x, (x + getW() / 2 - x) * sina + (y + getH() / 2 - y) * cosa + y);
        }

        public PointF getBottomLeftCorner()
        {
            return bl;
        }

        public PointF getBottomRightCorner()
        {
            return br;
        }

        public PointF getTopLeftCorner()
        {
            return tl;
        }

        public PointF getTopRightCorner()
        {
            return tr;
        }

        /**
         * Throws on no arguments; starting from Float.MAX_VALUE makes the first argument always
         * win.
         */
        private float min(float ...args)
        {
            if (args.length == 0)
            {
                throw new IllegalArgumentException();
            }

            float result = Float.MAX_VALUE;

            for (int i = 0; i < args.length; i++)
            {
                if (args[i] < result)
                {
                    result = args[i];
                }
            }

            return result;
        }

        private float max(float ...args)
        {
            if (args.length == 0)
            {
                throw new IllegalArgumentException();
            }

            float result = -Float.MAX_VALUE;

            for (int i = 0; i < args.length; i++)
            {
                if (args[i] > result)
                {
                    result = args[i];
                }
            }

            return result;
        }

        /**
         * Tests against the axis-aligned box around the rotated corners, with strict bounds so
         * edges miss; for a card at 45 degrees the box is larger than the card itself.
         */
        public boolean containsPoint(float x, float y)
        {
            return (x > min(bl.x, br.x, tl.x, tr.x) && x < max(bl.x, br.x, tl.x, tr.x) &&
                    y < max(bl.y, br.y, tl.y, tr.y) && y > min(bl.y, br.y, tl.y, tr.y));
        }

        public boolean containsPoint(PointF pt)
        {
            return containsPoint(pt.x, pt.y);
        }

        /***
         * Return bounding rectangle, based on corners coordinates.
         */
        public RectF getBoundingRect()
        {
            RectF boundingRect = new RectF();
            boundingRect.left = min(bl.x, br.x, tl.x, tr.x);
            boundingRect.right = max(bl.x, br.x, tl.x, tr.x);
            // top takes the larger y, matching the layouts where y grows upward and frame.top >
            // frame.bottom.
            boundingRect.top = max(bl.y, br.y, tl.y, tr.y);
            boundingRect.bottom = min(bl.y, br.y, tl.y, tr.y);
            return boundingRect;
        }

        /***
         * Return center of the bounding rectangle.
         */
        public PointF getCenter()
        {
            // The corners are symmetric about (x, y), so this returns the center up to float
            // rounding.
            RectF boundingRect = getBoundingRect();
            return new PointF((boundingRect.left + boundingRect.right) / 2, (boundingRect.top + boundingRect.bottom) / 2);
        }

        @Override
        public String toString()
        {
            return "Position [x=" + getX() + ", y=" + getY() + ", w=" + getW() + ", h=" + getH() + ", angle=" + getAngle()
                    + ", bl=" + bl.x + ", " + bl.y + ", br=" + br.x + ", " + br.y + ", tl=" + tl.x + ", " + tl.y
                    + ", tr=" + tr.x + ", " + tr.y + "]";
        }

    }

    /**
     * This class hold information about current animation.
     */
    private static class Animation
    {
        /**
         * Used as the default by CardView.setPosition and by the two-argument constructor.
         */
        public static final long STANDART_DURATION = 450; // in ms

        private final Position startPosition;
        private final Position endPosition;

        /**
         * startTime and endTime are System.nanoTime values; durations given in ms are multiplied
         * by 1,000,000.
         */
        private final long startTime;
        private final long endTime;

        /**
         * One object is reused and mutated on each getCurrentPosition call, so callers holding it
         * see it change.
         */
        private final Position currentPosition;
        private float angleChange;

        public Animation(Position start, Position end)
        {
            this(start, end, STANDART_DURATION, 0);
        }

        /***
         * Creates Animation. Intermediate positions are calculated on the fly
         * in getCurrentPosition().
         *
         * @param start start position
         * @param end end position
         * @param duration duration in ms
         * @param deltaT delay before start in ms
         */
        public Animation(Position start, Position end, long duration, long deltaT)
        {
            this.startPosition = start;
            this.endPosition = end;
            this.startTime = System.nanoTime() + deltaT * 1000000;
            this.endTime = this.startTime + duration * 1000000;

            // The copy's width and height are defaults here and are overwritten by the first
            // getCurrentPosition call.
            currentPosition = new Position(start.x, start.y, start.angle);
            currentPosition.normalizeAngle();
            // This normalizes the caller's target Position in place.
            end.normalizeAngle();
            // Picks the shorter turn, e.g. 350 to 10 gives −340, which becomes +20.
            angleChange = end.angle - currentPosition.angle;
            if (angleChange > 180)
            {
                angleChange -= 360;
            }
            if (angleChange < -180)
            {
                angleChange += 360;
            }
        }

        public Position getCurrentPosition()
        {
            long nanos = System.nanoTime();
            // Fraction of time elapsed, clamped to [0, 1], e.g. 225 ms into a 450 ms move gives
            // 0.5, halfway between start and end.
            float scale = ((float) (nanos - startTime)) / (endTime - startTime);

            if (scale < 0)
            {
                scale = 0;
            }
            if (scale > 1)
            {
                scale = 1;
            }

            currentPosition.x = endPosition.x * scale + startPosition.x * (1 - scale);
            currentPosition.y = endPosition.y * scale + startPosition.y * (1 - scale);
            currentPosition.w = endPosition.w * scale + startPosition.w * (1 - scale);
            currentPosition.h = endPosition.h * scale + startPosition.h * (1 - scale);
            // Starts from the start position's own angle, not the normalized copy; with a start of
            // −10 and a change of +20 the card ends at 10.
            currentPosition.angle = startPosition.angle + scale * angleChange;
            currentPosition.calculateCorners();

            return currentPosition;
        }

        /**
         * Return true if current time is after end time
        * @return true when animation is finished
         */
        public boolean isFinished()
        {
            // Compared with the same clock as getCurrentPosition, so by the time this is true
            // scale has reached 1.
            return (System.nanoTime() > endTime);
        }

    }

}
