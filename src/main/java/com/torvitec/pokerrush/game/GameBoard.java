/*
 * Draws a card-game board with OpenGL ES 1.0 and turns touches and game-state callbacks into card
 * moves and animations. The inner Renderer creates layouts and labels in onSurfaceCreated, then
 * computes scale, frames, the score board, the card painter and the border sprites in
 * onSurfaceChanged. Each frame draws the border, the score board clipped by a stencil mask, the
 * pile placeholders, every card view in one painter batch, and the labels. Outer callbacks change
 * the layouts only while holding the renderer's drawLock, which onDrawFrame holds for the whole
 * frame. Two volatile flags, set by animation listeners, make onDeckReceived and onDealReceived
 * wait for earlier animations, and ScoreBoardScroller keeps the board's vertical scroll offset.
 */
package com.torvitec.pokerrush.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.Scroller;

import com.gamecolony.base.BaseApplication;
import com.gamecolony.base.SoundEngine;
import com.torvitec.pokerrush.R;
import com.torvitec.pokerrush.game.model.Card;
import com.torvitec.pokerrush.game.model.Combination;
import com.torvitec.pokerrush.game.model.GameState;
import com.torvitec.pokerrush.game.model.OnButtonStateListener;
import com.torvitec.pokerrush.game.model.OnPositionListener;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** OpenGL view that renders the game board: the player's cards, the deck, the discard pile,
 * the draws/decks counters and the scrollable score board.
 * */
public class GameBoard extends GLSurfaceView implements PinchZoomListener.OnGesturesListener, GameState.OnStateChangeListener, OnPositionListener {

    /**
     * Runs on the GL thread and owns the per-frame scratch list, the card painter and two text
     * labels. The outer class reads viewWidth and viewHeight to flip touch coordinates and to
     * report initialization.
     */
    private class Renderer implements GLSurfaceView.Renderer {
        /**
         * Fair lock, so the longest-waiting thread gets it next. onDrawFrame holds it for a whole
         * frame and every outer method that changes layouts takes it first. It is reentrant, so
         * onDealReceived can call refresh and refreshOpenGlLabels, which lock again, while it
         * already holds the lock.
         */
        private ReentrantLock drawLock = new ReentrantLock(true);

        /** This is just temporary container to prevent object allocation in onDrawFrame */
        private ArrayList<CardView> cards = new ArrayList<CardView>(5 + 4 + 52 + 2);

        /**
         * Created in onSurfaceChanged. onDrawFrame queues every card with addCard and then draws
         * them with one renderCards call. Its texture folder also decides where the placeholder
         * border images are loaded from.
         */
        private CardPainter cardPainter;
        /** This is text view for value that displayed at center of the deck placeholder.
         * It shows how many cards are in the deck left */
        private GLTextView cardsLeft;

        /** Label shown over the discard pile */
        private GLTextView discardTextView;

        /**
         * Set true in onSurfaceChanged after the first layout. refresh and refreshOpenGlLabels
         * return early while it is false, so state callbacks that arrive before the surface exists
         * leave the frames alone.
         */
        private boolean initialized = false;

        /**
         * Surface size in pixels, set in onSurfaceChanged and zero until then. isInitialized
         * checks it, and touch handlers use viewHeight to turn top-down touch y into bottom-up GL
         * y.
         */
        private int viewWidth;
        private int viewHeight;

        /**
         * Nothing is built here; every member is created later in onSurfaceCreated and
         * onSurfaceChanged.
         */
        public Renderer() {
        }

        /**
         * Draws one red point of the given pixel size at (x, y) in view coordinates. Texturing and
         * the texture and color arrays are switched off first, then switched back on with the
         * color reset to white. Only the first two floats of the buffer are filled and one vertex
         * is drawn.
         */
        public void drawDot(GL10 gl, float x, float y, float size) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glPointSize(size);
            gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);

            // GL reads vertex data from native memory, so the buffer is direct and in native byte
            // order.
            FloatBuffer buf = ByteBuffer.allocateDirect(4*2*8).order(ByteOrder.nativeOrder()).asFloatBuffer();

            buf.put(x);
            buf.put(y);

            buf.rewind();

            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buf);
            gl.glDrawArrays(GL10.GL_POINTS, 0, 1);

            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);

        }

        /**
         * Same as drawDot, but the point is blue.
         */
        public void drawDotBlue(GL10 gl, float x, float y, float size) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

            gl.glPointSize(size);
            gl.glColor4f(0.0f, 0.0f, 1.0f, 1.0f);

            FloatBuffer buf = ByteBuffer.allocateDirect(4*2*8).order(ByteOrder.nativeOrder()).asFloatBuffer();

            buf.put(x);
            buf.put(y);

            buf.rewind();

            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buf);
            gl.glDrawArrays(GL10.GL_POINTS, 0, 1);

            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);

        }

        /**
         * Fills a rectangle with one solid color using two triangles and a per-vertex color array,
         * with texturing off. Channels are scaled from 0..255 to 0..1, so argb(119,25,104,45)
         * gives an alpha of 119/255 ≈ 0.47. On return the color array is off and texturing and
         * texture coordinates are on.
         */
        private void drawRect(GL10 gl, RectF f, int color) {
            gl.glDisable(GL10.GL_TEXTURE_2D);

            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

            // The frame is expected in y-up form with top > bottom. Both triangles,
            // (l,t)(l,b)(r,t) and (r,b)(r,t)(l,b), are then counter-clockwise, which is the front
            // face set in onSurfaceCreated. A rectangle with top < bottom would be wound clockwise
            // and removed by back-face culling.
            float[] coords = new float[]{
                    f.left, f.top,
                    f.left, f.bottom,
                    f.right, f.top,
                    f.right, f.bottom,
                    f.right, f.top,
                    f.left, f.bottom,
            };

            // Direct and in native order because GL reads it from native memory.
            FloatBuffer buffer = ByteBuffer.allocateDirect(4*coords.length * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(coords);

            // The same RGBA is repeated for each of the six vertices, which makes the fill flat.
            float[] colors = new float[4 * 6];

            for (int i = 0; i < 6; ++i) {
                colors[i * 4 + 0] = Color.red(color) / 255f;
                colors[i * 4 + 1] = Color.green(color) / 255f;
                colors[i * 4 + 2] = Color.blue(color) / 255f;
                colors[i * 4 + 3] = Color.alpha(color) / 255f;
            }

            FloatBuffer colorBuffer = ByteBuffer.allocateDirect(4*colors.length * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
            colorBuffer.put(colors);

            buffer.rewind();
            colorBuffer.rewind();
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buffer);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 12);

            buffer.rewind();
            colorBuffer.rewind();

            // Restores the client state set up in onSurfaceCreated: vertex and texture-coordinate
            // arrays on, color array off.
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);

        }

        /**
         * Builds a stencil mask for frame. The stencil is cleared to 0, then frame is drawn with
         * color and depth writes off and REPLACE with reference 1, so every covered pixel becomes
         * 1. Afterwards the test is switched to EQUAL 1, so later drawing shows only inside frame.
         * The caller must enable GL_STENCIL_TEST, and the EGL config asks for an 8-bit stencil
         * buffer.
         */
        private void setDrawingSurface(GL10 gl, RectF frame) {
                gl.glClearStencil(0);
                gl.glClear(GL10.GL_STENCIL_BUFFER_BIT);

                gl.glColorMask(false, false, false, false); // don't draw into the framebuffer
                gl.glDepthMask(false);  // don't update the depth buffer

                // With GL_ALWAYS every fragment passes, so each pixel of the frame writes the
                // reference value 1.
                gl.glStencilFunc(GL10.GL_ALWAYS, 1, 1);
            // set the stencil of every drawn pixel to 1
                gl.glStencilOp(GL10.GL_REPLACE, GL10.GL_REPLACE, GL10.GL_REPLACE);

            // The color has no effect because color writes are masked off; only the covered area
            // matters.
            drawRect(gl, frame, Color.BLACK);

            gl.glColorMask(true, true, true, true); // update the framebuffer
            gl.glDepthMask(true);

            // draw only where the stencil value is 1
            gl.glStencilFunc(GL10.GL_EQUAL, 1, 1);
            // KEEP leaves the mask unchanged while the clipped content is drawn.
            gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_KEEP);
        }

        /**
         * Draws the score board clipped to its area frame and shifted by (viewX, viewY). The mask
         * is built before the push and translate, so the clip stays fixed while the content moves.
         * onDrawFrame passes (0, -offset), which in y-up coordinates moves the content down by
         * offset pixels.
         */
        private void drawUsingStencil(GL10 gl, ScoreBoard board, float viewX, float viewY) {
            gl.glEnable(GL10.GL_STENCIL_TEST);

            setDrawingSurface(gl, board.getAreaFrame());

            gl.glPushMatrix();
            gl.glTranslatef(viewX, viewY, 0);

            board.render(gl);
            // When the current combination scores, a translucent green band one cell tall is drawn
            // over its row. Example: sprite bottom 100, cell height 20, value 3 gives bottom 140
            // and top 160, the third row above the sprite's bottom edge. The band is inside the
            // push and translate, so it scrolls with the board and is clipped by the mask.
            if (getState().getCurrentCombination().hasPoints()) {
                Combination c = getState().getCurrentCombination();
                // Built as a new RectF, so the edits below change only this rectangle and not the
                // one getSpriteFrame returns.
                RectF r = new RectF(board.getSpriteFrame().left, board.getSpriteFrame().top, board.getSpriteFrame().right, board.getSpriteFrame().bottom);
                r.bottom += scoreBoard.getCellHeight() * (c.getValue() - 1);
                r.top = r.bottom + scoreBoard.getCellHeight();
                drawRect(gl, r, Color.argb(119,25,104,45));
            }
            gl.glPopMatrix();

            // Turned off so everything drawn afterwards in the frame is not clipped.
            gl.glDisable(GL10.GL_STENCIL_TEST);
        }


        /**
         * Draw order sets the layering: the border, the clipped board and the placeholders first,
         * then all cards in one batch, then the labels. The render mode is RENDERMODE_WHEN_DIRTY,
         * so a frame is drawn only after requestRender. The frame re-requests itself while any
         * card is animating.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            drawLock.lock();
            // Clear Screen And Stencil Buffer
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            // The stencil is cleared here as well, although setDrawingSurface clears it again
            // before building the mask.
            gl.glClear(GL10.GL_STENCIL_BUFFER_BIT);

            // The border goes first, so it lies under the board and the cards.
            borderSprite.render(gl);

            drawUsingStencil(gl, scoreBoard, 0, -scoreBoardScroller.offset);

            // An empty pile shows an outline one card wide, centered on the pile's frame. The same
            // placeholder sprite serves both piles because its frame is reset before each render.
            if (getState().getDiscardCards().isEmpty()) {
                RectF f = discardView.getFrame();
                cardsPlaceholder.setFrame(new RectF(f.centerX() - discardView.getCardWidth() / 2f, f.top, f.centerX() + discardView.getCardWidth() / 2f, f.bottom));
                cardsPlaceholder.render(gl);
            }


            if (getState().getDeckCards().isEmpty()) {
                RectF f = deckView.getFrame();
                // The deck outline also takes its width from discardView.
                cardsPlaceholder.setFrame(new RectF(f.centerX() - discardView.getCardWidth() / 2f, f.top, f.centerX() + discardView.getCardWidth() / 2f, f.bottom));
                cardsPlaceholder.render(gl);
            }
            // When the discard pile is empty its label is drawn under the cards. Otherwise it is
            // drawn after the cards, below, so it stays visible over the stack.
            if (getState().getDiscardCards().isEmpty()) {
                discardTextView.render(gl);
            }

            // The scratch list is cleared and refilled every frame, reusing its fixed capacity of
            // 5 + 4 + 52 + 2 = 63.
            cards.clear();

            cards.addAll(draws.getCards());

            cards.addAll(decks.getCards());

            draws.renderTextView(gl);
            decks.renderTextView(gl);

            for (CardView cardView : deckView.getCards()) {
                cards.add(cardView);
            }
            for (CardView cardView : discardView.getCards()) {
                cards.add(cardView);
            }

            for (CardView cardView : myCards.getCards()) {
                cards.add(cardView);
            }

            // Counts the animating cards already moved to the tail. The loop bound shrinks by this
            // count, so a moved card is not checked again.
            int animlen = 0;

            // move animating cards to the end so they are drawn on top
            for (int i = 0; i < cards.size() - animlen; ++i) {
                CardView cw = cards.get(i);
                if (cw.isAnimating()) {
                    // Example: [A, B*, C, D*] with * for animating. At i=1, B moves to the end,
                    // giving [A, C, D*, B*]; i goes back so C is checked. Then D* at i=2 moves,
                    // giving [A, C, B*, D*], and the bound 4-2=2 ends the loop. Animating cards
                    // keep their relative order.
                    cards.remove(i);
                    cards.add(cw);
                    i--;
                    animlen++;
                }
            }

            // Cards are queued in list order and drawn together by the single renderCards call
            // below.
            for (CardView cardView : cards) {
                cardPainter.addCard(cardView);
            }

            cardPainter.renderCards(gl);

            cardsLeft.render(gl);
            if (!getState().getDiscardCards().isEmpty()) {
                discardTextView.render(gl);
            }

            // Asking for a new frame from inside onDrawFrame keeps animations running. Once no
            // card is animating, drawing stops until some other requestRender.
            if (animlen > 0) {
                requestRender();
            }

            drawLock.unlock();
        }


        /**
         * Runs on every surface size change. Sets up an orthographic projection in pixels with the
         * origin at the bottom-left and y pointing up. It then recomputes the scale, rebuilds the
         * score board, the card painter and the sprites, lays everything out, and loads the border
         * bitmaps.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
                // Sets the current view port to the new size.
            gl.glViewport(0, 0, width, height);
                // Select the projection matrix
            gl.glMatrixMode(GL10.GL_PROJECTION);
                // Reset the projection matrix
            gl.glLoadIdentity();
                // Orthographic projection in pixel coordinates
            gl.glOrthof(0.0f, width, 0.0f, height, -1.0f, 1.0f);
                // Select the modelview matrix
            gl.glMatrixMode(GL10.GL_MODELVIEW);

                // Reset the modelview matrix
            gl.glLoadIdentity();

            viewWidth = width;
            viewHeight = height;

            int borderMargin = DIPConvertor.dptopx(4);

            // Height left over after two card rows, the UI strip and 13 margins. Example: height
            // 1280, margin 8, card height 200 and UI 106 give 1280-56-200-106-200-48 = 670.
            float freeSpace = height - 7 * borderMargin - CardView.DEFAULT_HEIGHT - UI_HEIGHT - CardView.DEFAULT_HEIGHT - 6 * borderMargin;

            float desiredSpace = ScoreBoard.MIN_HEIGHT + MIN_STATUS_LINE_HEIGHT + BorderSprite.getBorderWidth();

            // Example: free 670 and desired 335 give 2.0, which is capped at 1.5, and the status
            // line becomes 1.5 times its minimum. If free space is not larger, scale and
            // statusLineHeight keep whatever an earlier call or the field initializer left.
            if (freeSpace > desiredSpace) {
                scale = freeSpace / desiredSpace;
                scale = Math.min(MAX_SCALE, scale);
                statusLineHeight = MIN_STATUS_LINE_HEIGHT * scale;
            }
            Log.d("Scale: " + scale);

            // Rebuilt at the current scale; refreshCardsLayout below reads its width and height.
            scoreBoard = new ScoreBoard(gl, scale);

            refreshCardsLayout(width, height);
            // Set before refresh, which returns early while this flag is false.
            initialized = true;

            // Fills the layouts from GameState; setState must already have been called or refresh
            // throws NullPointerException.
            refresh();
            refreshOpenGlLabels();
            RectF cardsLeftFrame = deckView.getFrame();
            // Lowering the top by two thirds of a card height leaves the label rectangle over the
            // bottom third of the deck.
            cardsLeftFrame.top -= deckView.getCardHeight() / 3f * 2;
            cardsLeft.setFrame(cardsLeftFrame);

            // Created before the border images are loaded because their folder comes from its
            // texture. The initialization listener is notified before those images load.
            cardPainter = new CardPainter(gl);
            if (onInitializedListener != null) {
                onInitializedListener.onOpenglFinishedInitialization();
            }

            // Loads two placeholder border images from the texture folder and one board border
            // chosen by density: 2 or more pixels per dp selects the high-quality file. Any
            // failure becomes a RuntimeException whose message names only the first file.
            try {
                Bitmap borderFirst;
                Bitmap borderSecond;
                InputStream stream = getResources().getAssets().open(cardPainter.getTexture().folder + "/" + "border.png");
                borderFirst = BitmapFactory.decodeStream(stream);
                stream.close();
                stream = getResources().getAssets().open(cardPainter.getTexture().folder +"/" + "border_2.png");
                borderSecond = BitmapFactory.decodeStream(stream);
                stream.close();

                String boardBorderFile;

                if (DIPConvertor.dptopx(1) >= 2) {
                    boardBorderFile = "border-hq.png";
                } else {
                    boardBorderFile = "border.png";
                }

                stream = getResources().getAssets().open(boardBorderFile);
                Bitmap boardBorder = BitmapFactory.decodeStream(stream);
                stream.close();

                cardsPlaceholder = new PlaceholderSprite(gl, borderFirst, borderSecond);
                borderSprite = new BorderSprite(gl, boardBorder);
                // The score board area grown by the border width on every side. Top gets +width
                // and bottom gets -width because top is the larger y.
                borderSprite.setFrame(new RectF(scoreBoard.getAreaFrame().left - BorderSprite.getBorderWidth(),
                        scoreBoard.getAreaFrame().top + BorderSprite.getBorderWidth(),
                        scoreBoard.getAreaFrame().right + BorderSprite.getBorderWidth(),
                        scoreBoard.getAreaFrame().bottom - BorderSprite.getBorderWidth()));

            } catch (Exception e) {
                throw new RuntimeException("Cannot load " + cardPainter.getTexture().folder + "/" +  "border.png", e);
            }
        }

        /**
         * Sets GL state once per context: a green clear color, blending as src + dst·(1 −
         * srcAlpha), vertex and texture-coordinate arrays, and culling of clockwise back faces. It
         * also recreates the layouts and labels, so a new context starts from empty layouts until
         * refresh fills them from state.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glClearColor(0.23137f, 0.47843f, 0.1686f, 1.0f);
            gl.glClearStencil(0);

            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);


            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            // With back faces culled, geometry has to be wound counter-clockwise in y-up
            // coordinates (see drawRect).
            gl.glFrontFace(GL10.GL_CCW);
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glCullFace(GL10.GL_BACK);

            myCards = new RegularCardsLayout();
            deckView = new StackedCardsLayout();
            discardView = new StackedCardsLayout();

            // Two counter rows, one built from arrow cards and one from small-deck cards. Each is
            // given two strings from resources.
            draws = new DrawCardsLayout(Card.ARROW_CARD);
            decks = new DrawCardsLayout(Card.SMALL_DECK);


            draws.setText(getContext().getString(R.string.draws_left), getContext().getString(R.string.no_draws_left));
            decks.setText(getContext().getString(R.string.decks_left), getContext().getString(R.string.no_decks_left));


            cardsLeft = new GLTextView();
            cardsLeft.getTextPaint().setColor(Color.WHITE);
            cardsLeft.getTextPaint().setFakeBoldText(true);
            cardsLeft.setAlignment(Layout.Alignment.ALIGN_CENTER);
            cardsLeft.getTextPaint().setTextSize(DIPConvertor.dptopx(16));

            discardTextView = new GLTextView();
            discardTextView.getTextPaint().setColor(Color.WHITE);
            discardTextView.setText(getContext().getString(R.string.discard));
            discardTextView.setAlignment(Layout.Alignment.ALIGN_CENTER);
            discardTextView.getTextPaint().setTextSize(DIPConvertor.dptopx(14));

        }


        /**
         * Lays out in y-up pixels. The deck sits in the top-left corner and the discard pile is
         * two margins to its right. The hand sits above the UI strip and status line at the
         * bottom. The counters are right-aligned at the top, and the score board is centered in
         * the gap between the discard pile and the hand.
         */
        private void refreshCardsLayout(int width, int height) {
            int margin = DIPConvertor.dptopx(4);

            deckView.setFrame(new RectF(margin, height - margin, CardView.DEFAULT_WIDTH +  margin, height - margin - CardView.DEFAULT_HEIGHT));

            float left = deckView.getFrame().left;
            float top = deckView.getFrame().top;
            float bottom = deckView.getFrame().bottom;

            discardView.setFrame(new RectF(deckView.getFrame().right + margin * 2, top, deckView.getFrame().right + margin * 2 + CardView.DEFAULT_WIDTH, bottom));

            // The hand's bottom edge is margin + UI_HEIGHT + statusLineHeight, one card height
            // below its top.
            myCards.setFrame(new RectF(left, margin + CardView.DEFAULT_HEIGHT + UI_HEIGHT + statusLineHeight, width - margin, margin + UI_HEIGHT + statusLineHeight));

            draws.setTopLeftCorner(width - draws.getWidth() - margin, top);
            // Decks sit one draws-width plus a margin left of draws. Example: width 720, draws
            // width 100, margin 8 put draws at x=612 and decks at x=504.
            decks.setTopLeftCorner(width - (draws.getWidth() + margin) * 2, top);

            setDiscardTextFrame();

            // These are the limits of the gap between the discard pile and the hand, each inset by
            // six margins. In y-up coordinates the top is the larger y.
            float scoreBoardRegionTop = discardView.getFrame().bottom - 6 * margin;
            float scoreBoardRegionBottom = myCards.getFrame().top + 6 * margin;

            float scoreBoardRegionLeft = (width - scoreBoard.getWidth()) / 2f;
            float scoreBoardRegionRight = scoreBoardRegionLeft + scoreBoard.getWidth();

            float scoreBoardAvailableHeight = scoreBoardRegionTop - scoreBoardRegionBottom;

            // Example: gap from 900 down to 400 (500 tall) and a board 300 tall move the top to
            // 800 and the bottom to 500. If the board is taller than the gap, the frame stays at
            // the gap and the stencil clips the board, which then scrolls.
            if (scoreBoardAvailableHeight > scoreBoard.getHeight()) {
                scoreBoardRegionTop -= (scoreBoardAvailableHeight - scoreBoard.getHeight()) / 2;
                scoreBoardRegionBottom = (scoreBoardRegionTop - scoreBoard.getHeight());
            }

            scoreBoard.setAreaFrame(new RectF(scoreBoardRegionLeft, scoreBoardRegionTop, scoreBoardRegionRight, scoreBoardRegionBottom));


            // Cards are repositioned only after all frames are set.
            deckView.relayout();
            discardView.relayout();
            myCards.relayout();
        }


    }

    /**
     * Null in edit mode; refresh and isInitialized check for that.
     */
    private GameBoard.Renderer renderer;

    public static final int COLOR_NORMAL = 0xffffffff;
    public static final int COLOR_HIGHLIGHTED = 0xff8080ff; // light blue
    public static final int COLOR_SELECTED = 0xff80ff80; // light green
    public static final int COLOR_ERROR = 0xffff8080; // light red

    /**
     * Starts at the minimum and is scaled in onSurfaceChanged. It sets how far the hand is raised
     * and is returned by getStatusLineHeight.
     */
    private float statusLineHeight = MIN_STATUS_LINE_HEIGHT;

    /**
     * Converted from dp once, when the class is initialized.
     */
    public static final int UI_WIDTH = DIPConvertor.dptopx(85);
    public static final int UI_HEIGHT = DIPConvertor.dptopx(53);

    public static final float MIN_STATUS_LINE_HEIGHT = DIPConvertor.dptopx(30);
    private static final float MAX_SCALE = 1.5f;
    private float scale = 1.0f;

    private PinchZoomListener listener;

    private OnInitializedListener onInitializedListener;

    private CardsLayout deckView;

    private CardsLayout discardView;

    private RegularCardsLayout myCards;
    private DrawCardsLayout draws;
    private DrawCardsLayout decks;

    private ScoreBoard scoreBoard;
    private BorderSprite borderSprite;

    private ScoreBoardScroller scoreBoardScroller;

    /**
     * ScoreBoardScroller posts its animation steps to the main thread through this handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Written by an animation listener and polled by another thread, hence volatile. Cleared when
     * a deck animation starts and set when it ends or on model reload; onDealReceived waits for
     * it.
     */
    private volatile boolean deckAnimationFinished = false;
    /**
     * False from onCardsLeft until the last moved card finishes animating; onDeckReceived waits
     * for true. It starts true, so the first deck does not wait.
     */
    private volatile boolean deckIsEmpty = true;

    private Sprite cardsPlaceholder;

    private GameState state;

    /**
     * Must be set before the surface is ready, because refresh throws NullPointerException when
     * state is null.
     */
    public void setState(GameState state) {
        this.state = state;
    }

    /**
     * Notified after a selection change, on resume, and when a deal or open animation ends.
     */
    private List<OnButtonStateListener> onButtonStateListeners = new LinkedList<OnButtonStateListener>();

    /** Creates the board, its renderer and the touch listener (skipped in edit mode).
     *
     * @param context the context the view is created in
     * @param attrs  set of attributes
     * */
    public GameBoard(Context context,  AttributeSet attrs) {
        super(context, attrs);
        // Created even in edit mode; everything GL-related and touch-related below is skipped
        // there.
        scoreBoardScroller = new ScoreBoardScroller(context);
        if (!isInEditMode()) {
            renderer = new Renderer();

            listener = new PinchZoomListener(getContext());
            setOnTouchListener(listener);
            listener.setListener(this);

            // debug flags
            if (BaseApplication.getInstance().isLogEnabled()) {
                // GL errors are checked only when logging is on.
                setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
            }

            // RGBA 8888 with a 16-bit depth buffer and an 8-bit stencil buffer, which the score
            // board clipping needs.
            setEGLConfigChooser(8, 8, 8, 8, 16, 8);
            setRenderer(renderer);
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }


    /**
     * Rebuilds the layouts from state and re-notifies button listeners, so controls match the
     * board after resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
        for (OnButtonStateListener l : onButtonStateListeners) {
            l.onButtonStateChange();
        }
        Log.d("gameboard resume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("gameboard pause");
    }


    public GameState getState() {
        return state;
    }

    /**
     * Strict y-up containment: a point on an edge counts as outside.
     */
    private boolean pointIsInsideRect(RectF f, float x, float y) {
        return f.left < x  && f.right > x && f.top > y && f.bottom < y;
    }

    /**
     * Searches only the hand, from the last card to the first, so among overlapping cards the one
     * later in the list wins. Any other layout gives null.
     */
    private CardView findPressedCard(CardsLayout keeper, float x, float y) {
        if (keeper == myCards) {
            for (int i = keeper.getCards().size() - 1; i >= 0; i--) {
                CardView card = keeper.getCards().get(i);
                if (card.getPosition().containsPoint(x, y)) {
                    return card;
                }
            }
        }
        return null;
    }


    /**
     * Toggles selection of the hand card under the touch, ignored when no game is running or no
     * draws are left. Touch y is flipped into GL coordinates. A click-enabled card becomes
     * selected and click-disabled, and clicking it again reverses both.
     */
    @Override
    public void onClick(float x, float y) {
        if (!state.isGameInProgress() || getState().getDrawsLeft() == 0) {
            return;
        }
        Log.i("click");
        renderer.drawLock.lock();
        CardView clicked;
        if ((clicked = findPressedCard(myCards, x, renderer.viewHeight - y)) != null) {
            Card card = clicked.getCard();
            int selectedCards = 0;
            for (CardView cv : myCards.getCards()) {
                if (cv.getCard().isSelected()) {
                    selectedCards++;
                }
            }
            // Selection is capped at the number of cards left in the deck. Example: 3 cards in the
            // deck and 3 selected means clicking an unselected card does nothing, while a selected
            // card can still be deselected.
            if (selectedCards == cardsLeftInDeck() && card.isClickEnabled()) {
                renderer.drawLock.unlock();
                return;
            }
            card.setSelected(card.isClickEnabled());
            card.setClickEnabled(!card.isSelected());
            for (OnButtonStateListener l : onButtonStateListeners) {
                l.onButtonStateChange();
            }
            requestRender();
        }
        renderer.drawLock.unlock();
    }

    /**
     * Cards still in the deck, read from GameState rather than from deckView.
     */
    private int cardsLeftInDeck() {
        return getState().getDeckCards().size();
    }

    @Override
    public void onDoubleClick(float x, float y) {
        Log.i("double click");
        renderer.drawLock.lock();

        renderer.drawLock.unlock();
    }

    /**
     * Arms panning only when the drag starts on the border sprite around the board. A running
     * animated scroll is stopped first so it does not overwrite the dragged offset.
     */
    @Override
    public void onDragStarted(float x, float y) {
        if (!state.isGameInProgress()) {
            return;
        }
        Log.d("started");
        renderer.drawLock.lock();
        if (borderSprite.contains(x, renderer.viewHeight - y)) {
            scoreBoardScroller.forceFinished();
            scoreBoardScroller.start();
        }
        renderer.drawLock.unlock();
    }

    /**
     * pan does nothing unless onDragStarted armed it.
     */
    @Override
    public void onDragMoved(float dx, float dy) {
        renderer.drawLock.lock();
        scoreBoardScroller.pan(dx, dy);
        renderer.drawLock.unlock();
        requestRender();
    }

    @Override
    public void onDragCancelled() {
        renderer.drawLock.lock();
        scoreBoardScroller.stop();
        renderer.drawLock.unlock();
    }

    /**
     * Disarms panning; the release velocity is not used.
     */
    @Override
    public void onDragStopped(float x, float y, float xVelocity, float yVelocity) {
        Log.d("stopped");
        renderer.drawLock.lock();


        scoreBoardScroller.stop();
        renderer.drawLock.unlock();

    }


    @Override
    public void onGameStarted() {
        // do nothing
    }

    @Override
    public void onZoomIn(float x, float y) {
        // do nothing
    }

    @Override
    public void onZoomOut(float x, float y) {
        // do nothing
    }


    /**
     * True once onSurfaceChanged has stored a width; always false in edit mode.
     */
    public boolean isInitialized() {
        return renderer != null && renderer.viewWidth > 0;
    }


    /**
     * Called on the GL thread at the end of layout in each onSurfaceChanged.
     */
    public static interface OnInitializedListener {
        public void onOpenglFinishedInitialization();
    }

    public OnInitializedListener getOnInitializedListener() {
        return onInitializedListener;
    }

    public void setOnInitializedListener(OnInitializedListener onInitializedListener) {
        this.onInitializedListener = onInitializedListener;
    }

    @Override
    public void onGameEnded() {
        // Taking and releasing the lock waits for any frame being drawn to finish before a redraw
        // is requested.
        renderer.drawLock.lock();
        renderer.drawLock.unlock();
        requestRender();
    }

    /**
     * Rebuilds the view from GameState: frames are recomputed, the hand, deck and discard card
     * views are replaced from the state's lists, and the counters are updated. It returns silently
     * before the surface is initialized and throws when state is missing.
     */
    private void refresh() {
        if (renderer == null || !renderer.initialized) {
            return;
        }
        if (state == null) {
            throw new NullPointerException();
        }

        renderer.drawLock.lock();

        renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);

        myCards.replaceAll(getState().getMyCards());
        deckView.replaceAll(getState().getDeckCards());
        discardView.replaceAll(getState().getDiscardCards());

        draws.refresh(getState().getDrawsLeft());
        decks.refresh(getState().getDecksLeft());

        requestRender();

        renderer.drawLock.unlock();
    }

    private void refreshOpenGlLabels() {
        if (renderer == null || !renderer.initialized) {
            return;
        }
        renderer.drawLock.lock();

        // The deck count label shows the number, or a single space when the deck is empty.
        int cards = getState().getDeckCards().size();
        if (cards != 0) {
            renderer.cardsLeft.setText(String.valueOf(cards));
        } else {
            renderer.cardsLeft.setText(" ");
        }
        setDiscardTextFrame();
        renderer.drawLock.unlock();
    }


    /**
     * Blocks the calling thread, polling every 50 ms, until deckIsEmpty is true; an interruption
     * is only printed. It then sends the last decks-counter card to the deck slot. That card's
     * listener removes it and sets deckAnimationFinished, which releases onDealReceived.
     */
    @Override
    public void onDeckReceived() {
        deckAnimationFinished = false;

        while (!deckIsEmpty) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        renderer.drawLock.lock();

        // One more card view than decks left, so the extra view can fly to the deck and be removed
        // when its animation ends.
        decks.refresh(getState().getDecksLeft() + 1);
        draws.refresh();

        CardView deckCard = decks.getLast();
        deckCard.setPosition(getDeckPosition(), true, 600, 0);

        decks.refreshText();
        deckCard.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd() {
                decks.removeLast();
                deckAnimationFinished = true;
            }
        });

        requestRender();
        renderer.drawLock.unlock();
    }

    /**
     * Center of the deck frame. Example: left 8, bottom 1072, width 100, height 140 give (58,
     * 1142) with rotation 0.
     */
    private CardView.Position getDeckPosition() {
        float cardOriginX = deckView.getFrame().left + CardView.DEFAULT_WIDTH / 2;
        float cardOriginY = deckView.getFrame().bottom + CardView.DEFAULT_HEIGHT / 2;

        return new CardView.Position(cardOriginX, cardOriginY, CardView.DEFAULT_WIDTH, CardView.DEFAULT_HEIGHT, 0.f);
    }

    /**
     * Returns early before initialization. Otherwise it waits for the deck animation, refreshes
     * from state, and makes every hand card jump to the deck position and then animate back to its
     * laid-out place. When the last card's animation ends, the button listeners are notified.
     */
    @Override
    public void onDealReceived() {
        if (renderer == null || !renderer.initialized) {
            return;
        }
        while (!deckAnimationFinished) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        renderer.drawLock.lock();

        refresh();


        refreshOpenGlLabels();

        CardView.Position p = getDeckPosition();

        // The hand must hold at least one card, since LinkedList.getLast throws
        // NoSuchElementException on an empty list.
        LinkedList<CardView> cards = new LinkedList<CardView>();

        for (CardView cardView : myCards.getCards()) {
            cards.add(cardView);
        }

        for (CardView cardView : cards) {
            CardView.Position  cardPosition = cardView.getPosition();
            // The laid-out position is saved first, then the card is placed on the deck without
            // animation, so it starts its flight from there.
            cardView.setPosition(p, false);
            cardView.setPosition(cardPosition, true, 600, 0);
        }
        cards.getLast().setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd() {
                for (OnButtonStateListener l : onButtonStateListeners) {
                    l.onButtonStateChange();
                }
            }
        });

        SoundEngine.getInstance().playRandomSound(
                SoundEngine.Sound.SHUFFLING1,
                SoundEngine.Sound.SHUFFLING2,
                SoundEngine.Sound.SHUFFLING3,
                SoundEngine.Sound.SHUFFLING4);
        // Scrolls the score board to the row of the combination the new hand makes.
        checkScoreBoardOffset();
        requestRender();
        renderer.drawLock.unlock();
    }


    public void addOnButtonStateListener(OnButtonStateListener l) {
        onButtonStateListeners.add(l);
    }

    public void removeOnButtonStateListener(OnButtonStateListener l) {
        onButtonStateListeners.remove(l);
    }

    /**
     * A read-only view; later changes to the hand layout show through it.
     */
    public List<CardView> getMyCards() {
        return Collections.unmodifiableList(myCards.getCards());
    }

    /**
     * For an empty pile the label is an 18 dp band centered on the pile, one card wide. Otherwise
     * it covers the bottom third of the pile, using the deck's card height.
     */
    private void setDiscardTextFrame() {
        RectF frame = discardView.getFrame();
        if (getState().getDiscardCards().isEmpty()) {
            renderer.discardTextView.setFrame(new RectF(
                    frame.centerX() - discardView.getCardWidth() / 2f,
                    frame.centerY() + DIPConvertor.dptopx(9),
                    frame.centerX() + discardView.getCardWidth() / 2f,
                    frame.centerY() - DIPConvertor.dptopx(9)
            ));
        } else {
            renderer.discardTextView.setFrame(new RectF(frame.left,
                    frame.top - deckView.getCardHeight() / 3f * 2,
                    frame.right, frame.bottom));
        }
    }

    @Override
    public void onCardsDrop(List<Card> cards) {
        renderer.drawLock.lock();
        // Each dropped card's view moves from the hand to the discard pile and is given a new Card
        // object. Relayout runs once after all moves.
        for (Card c : cards) {
            CardView card = myCards.find(c);
            myCards.remove(card);
            card.setCard(new Card());
            discardView.add(card);
        }
        myCards.relayout();
        discardView.relayout();

        refreshOpenGlLabels();
        requestRender();
        renderer.drawLock.unlock();
    }

    /**
     * Uses up a draw: the counter text is refreshed and its last card view removed. Each opened
     * card takes the top view of the deck, gets the card's face and joins the hand. Button
     * listeners are notified when the hand's relayout animation ends.
     */
    @Override
    public void onCardsOpen(List<Card> c) {
        renderer.drawLock.lock();
        draws.refreshText();
        draws.removeLast();
        for (Card card : c) {
            CardView cardView = deckView.removeLast();
            cardView.setCard(card);
            myCards.add(cardView);
        }

        myCards.relayout(new AnimationListener() {
            @Override
            public void onAnimationEnd() {
                for (OnButtonStateListener l : onButtonStateListeners) {
                    l.onButtonStateChange();
                }
            }
        });
        deckView.relayout();
        refreshOpenGlLabels();
        checkScoreBoardOffset();
        requestRender();
        renderer.drawLock.unlock();
    }

    @Override
    public void onCardsLeft(int cardsCount) {
        renderer.drawLock.lock();
        // Cleared before the moves; the listener on the last moved view sets it back when that
        // card lands, which unblocks onDeckReceived.
        deckIsEmpty = false;
        for (int i = 0; i < cardsCount; ++i) {
            discardView.add(deckView.removeLast());
        }
        CardView deckCard = discardView.getLast();
        deckCard.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd() {
                deckIsEmpty = true;
            }
        });
        deckView.relayout();
        discardView.relayout();
        requestRender();
        renderer.drawLock.unlock();
    }

    /**
     * Width to the right of the discard pile less 8 dp. Example: 720 - 16 - 224 = 480.
     */
    public int getScoreListWidth() {
        return (int)(renderer.viewWidth - DIPConvertor.dptopx(8) - discardView.getFrame().right);
    }

    public int getStatusLineHeight() {
        return (int)statusLineHeight;
    }

    public float getTextScale() {
        return scale;
    }

    public int getScoreListMarginBottom() {
        return (int)(discardView.getFrame().bottom);
    }

    /**
     * Pixel gap between the bottom of the discard pile and the top of the hand.
     */
    public int getFreeSpaceHeight() {
        return (int)(discardView.getFrame().bottom - myCards.getFrame().top);
    }

    public int getFreeSpaceMarginBottom () {
        return (int)(myCards.getFrame().top + DIPConvertor.dptopx(4));
    }

    /**
     * Rebuilds from state and sets both flags, so any thread waiting in onDeckReceived or
     * onDealReceived continues.
     */
    @Override
    public void onModelReload() {
        refresh();
        refreshOpenGlLabels();

        deckIsEmpty = true;
        deckAnimationFinished = true;
    }

    /**
     * Finds the current combination's row in offset units, (value-1)·cell up to that plus one
     * cell. Example: value 3, cell 20 give 40..60. With offset 100 the first branch scrolls to 40.
     * With offset 0 and area height 200 the second branch asks for 260, which scrollTo then clamps
     * to the maximum.
     */
    private void checkScoreBoardOffset() {
        Combination combination = getState().getCurrentCombination();
        if (!combination.hasPoints()) {
            return;
        }

        float combinationTop = (combination.getValue() - 1) * scoreBoard.getCellHeight();
        float combinationBottom = combinationTop + scoreBoard.getCellHeight();

        if (combinationTop < scoreBoardScroller.offset) {
            scoreBoardScroller.scrollTo(combinationTop);
        } else if (combinationBottom > scoreBoardScroller.offset - scoreBoard.getAreaFrame().height()) {
            scoreBoardScroller.scrollTo(combinationBottom + scoreBoard.getAreaFrame().height());
        }
    }

    /**
     * Holds the score board's vertical offset in pixels, which onDrawFrame reads on the GL thread.
     * pan changes it at once while a drag is armed. scrollTo animates it with a Scroller over 200
     * ms, stepped by run on the main thread every 10 ms.
     */
    private class ScoreBoardScroller implements Runnable {
        private boolean scrollInAction = false;

        private Scroller scroller;

        /**
         * Board height plus visible area height, or 0 before the area frame is set.
         */
        public float getMaxOffset() {
            if (scoreBoard.getAreaFrame() == null) {
                return  0.0f;
            }
            return scoreBoard.getHeight() + scoreBoard.getAreaFrame().height();
        }

        private int offset;

        ScoreBoardScroller(Context context) {
            this.scroller = new Scroller(context);
            offset = 0;
        }

        void start() {
            scrollInAction = true;
        }

        void stop() {
            scrollInAction = false;
        }

        /**
         * Clamps the target into [0, max] and starts a 200 ms scroll from the current offset.
         * Example: offset 50, target 300, max 250 give a delta of 200.
         */
        void scrollTo(float newOffset) {
            if (newOffset < 0) {
                newOffset = 0;
            }
            int maxOffset = (int)getMaxOffset();
            if (newOffset > maxOffset) {
                newOffset = maxOffset;
            }
            scroller.startScroll(0, offset, 0, (int)(newOffset - offset), 200);
            handler.post(this);
        }

        /**
         * Each step advances the Scroller, copies its y into offset, asks for a frame and reposts
         * itself. The steps stop once the Scroller reports finished, including after
         * forceFinished.
         */
        @Override
        public void run() {
            if (!scroller.isFinished()) {
                scroller.computeScrollOffset();
                offset  = scroller.getCurrY();
                requestRender();
                handler.postDelayed(this, 10);
            }
        }

        /**
         * Example: offset 30 and dy -50 give -20, clamped to 0; the upper clamp is getMaxOffset.
         */
        void pan(float dx, float dy) {
            if (!scrollInAction) {
                return;
            }

            // dy is added to the current offset. Panning is ignored unless a drag started on the
            // border sprite.
            int yOffset = offset + (int)dy;

            if (yOffset < 0) {
                yOffset = 0;
            }
            int maxOffset = (int)getMaxOffset();
            if (yOffset > maxOffset) {
                yOffset = maxOffset;
            }
            offset = yOffset;
            requestRender();
        }

        void forceFinished() {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
        }

        public boolean isPositionVisible(CardView.Position pos) {
            return true;
        }
    }
}
