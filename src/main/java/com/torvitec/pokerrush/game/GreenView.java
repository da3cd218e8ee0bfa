/*
 * Draws a short string, such as a clock or score, as digit images over a black rounded panel. The
 * constructor loads one drawable per digit, plus colon and minus. setText stores the string and
 * invalidates, and onDraw places each character in a fixed cell one digit wide. onMeasure sizes
 * the view to fit five cells plus margins unless the parent fixes the size.
 */
package com.torvitec.pokerrush.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torvitec.pokerrush.R;
import com.sebbia.utils.DIPConvertor;

import java.util.Locale;

public class GreenView extends View {
	private String text;

	/**
	 * Indexed by digit value; the intrinsic size of index 0 sets the cell size for every
	 * character.
	 */
	private Drawable[] digits = new Drawable[10];
	private static final int MARGIN_OUTER = DIPConvertor.dptopx(2);
	private static final int MARGIN_INNER = DIPConvertor.dptopx(2);
	private Drawable colon;
	private Drawable minus;
	private Paint blackPaint;

	public GreenView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// In the layout editor every slot gets the 8 image and the text is set to 88:88 for a
		// preview.
		if (isInEditMode()) {
			setText("88:88");
			for (int i = 0; i < 10; i++) {
				digits[i] = getResources().getDrawable(R.drawable.digits_8);
			}
		} else {
			for (int i = 0; i < 10; i++) {
				// Looks up the drawables by the names digits_0 to digits_9 in this package's
				// resources.
				int drawableId = getResources().getIdentifier(String.format(Locale.US, "digits_%d", i), "drawable", getContext().getPackageName());
				digits[i] = getResources().getDrawable(drawableId);
			}
		}
		colon = getResources().getDrawable(R.drawable.digits_colon);
		minus = getResources().getDrawable(R.drawable.digits_minus);

		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
	}

	private int getContentWidth() {
		// Five cells fit an MM:SS string or a five-digit score; 20 px digits and 3 px margins, for
		// example, give 5*20 + 12 = 112 px.
		return 5 * digits[0].getIntrinsicWidth() + 2 * MARGIN_OUTER + 2 * MARGIN_INNER;
	}

	private int getContentHeight() {
		return digits[0].getIntrinsicHeight() + 2 * MARGIN_OUTER + 2 * MARGIN_INNER;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getContentWidth();
		int height = getContentHeight();

		// The background fills the whole canvas, while the black panel covers only the content
		// area inset by MARGIN_OUTER, not the measured size.
		canvas.drawColor(0xFFBA9741);
		canvas.drawRoundRect(new RectF(MARGIN_OUTER, MARGIN_OUTER, width - MARGIN_OUTER, height - MARGIN_OUTER), DIPConvertor.dptopx(4),
				DIPConvertor.dptopx(4), blackPaint);

		// Null text leaves just the empty panel.
		if (text == null) return;

		int digitWidth = digits[0].getIntrinsicWidth();
		int digitHeight = digits[0].getIntrinsicHeight();
		for (int i = 0; i < text.length(); i++) {
			int ch = text.charAt(i);
			Drawable charDrawable;
			if (ch == ':') {
				charDrawable = colon;
				int colonWidth = charDrawable.getIntrinsicWidth();
				// Colon and minus are narrower than a digit and are centered in their cell: with
				// 20 px cells, 6 px of total margin and an 8 px colon at index 2, it spans x 52 to
				// 60.
				charDrawable.setBounds(MARGIN_OUTER + MARGIN_INNER + digitWidth * i + (digitWidth - colonWidth) / 2, MARGIN_OUTER + MARGIN_INNER,
						MARGIN_OUTER + MARGIN_INNER + digitWidth * i + digitWidth - (digitWidth - colonWidth) / 2, MARGIN_OUTER + MARGIN_INNER
								+ digitHeight);
			} else if (ch == '-') {
				charDrawable = minus;
				int minusWidth = charDrawable.getIntrinsicWidth();
				charDrawable.setBounds(MARGIN_OUTER + MARGIN_INNER + digitWidth * i + (digitWidth - minusWidth) / 2, MARGIN_OUTER + MARGIN_INNER,
						MARGIN_OUTER + MARGIN_INNER + digitWidth * i + digitWidth - (digitWidth - minusWidth) / 2, MARGIN_OUTER + MARGIN_INNER
								+ digitHeight);
			} else {
				// Any other character is mapped by its offset from '0', so the text should hold
				// only digits, ':' and '-'.
				charDrawable = digits[ch - '0'];
				charDrawable.setBounds(MARGIN_OUTER + MARGIN_INNER + digitWidth * i, MARGIN_OUTER + MARGIN_INNER, MARGIN_OUTER + MARGIN_INNER
						+ digitWidth * i + digitWidth, MARGIN_OUTER + MARGIN_INNER + digitHeight);
			}
			charDrawable.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = 0;
		int height = 0;

		// EXACTLY takes the parent's size; otherwise the content size is used, capped by the limit
		// under AT_MOST.
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = getContentWidth();
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = getContentHeight();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}

		setMeasuredDimension(width, height);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		// Schedules onDraw without requesting a new layout, since the measured size does not
		// depend on the text.
		invalidate();
	}

}
