package com.torvitec.pokerrush.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import javax.microedition.khronos.opengles.GL10;

/**
 * Marks the place of an empty pile: the second image drawn over the first, stretched to its size.
 */
public class PlaceholderSprite extends Sprite {

	public PlaceholderSprite(GL10 gl, Bitmap first, Bitmap second) {
		super(gl, new Point(first.getWidth(), first.getHeight()));

		Bitmap combined = first.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(combined).drawBitmap(second, null, new Rect(0, 0, first.getWidth(), first.getHeight()), null);
		createTexture(gl, combined, false, false);
		combined.recycle();
	}
}
