package com.torvitec.pokerrush.game;

import android.graphics.Bitmap;

import com.sebbia.utils.DIPConvertor;

import javax.microedition.khronos.opengles.GL10;

/**
 * The border image stretched behind the score board. Frames are y-up, so frame.top is the larger y.
 */
public class BorderSprite extends Sprite {

	public BorderSprite(GL10 gl, Bitmap bitmap) {
		super(gl, bitmap, false, false);
	}

	/**
	 * How far the border reaches past the score board on each side.
	 */
	public static int getBorderWidth() {
		return DIPConvertor.dptopx(4);
	}

	public boolean contains(float x, float y) {
		return x > getFrame().left && x < getFrame().right && y > getFrame().bottom && y < getFrame().top;
	}
}
