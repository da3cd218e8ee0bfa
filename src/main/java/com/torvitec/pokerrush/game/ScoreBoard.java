/*
 * Renders a two-column table of every Combination's message and score into one OpenGL texture and
 * draws it as a textured quad. The constructor scales the text paint and builds the texture at
 * once; setAreaFrame must run before render so that the vertex buffer holds the quad corners.
 * render only binds the texture, sets the pointers and draws, so the caller must already have
 * texturing and the vertex and texture-coordinate arrays enabled.
 */
package com.torvitec.pokerrush.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.torvitec.pokerrush.game.model.Combination;
import com.sebbia.utils.DIPConvertor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ScoreBoard {
	public static final int MIN_HEIGHT = DIPConvertor.dptopx(198);
	
	/**
	 * Unscaled row pitch; at scale 1 it equals the 2 dp plus 16 dp that each row advances in
	 * regenerateTexture.
	 */
	private final float CELL_HEIGHT = DIPConvertor.dptopx(18);
	private final int WIDTH = DIPConvertor.dptopx(170);
	private final int HEIGHT = DIPConvertor.dptopx(198);
	
	private RectF spriteFrame;
	private RectF areaFrame;
	private int textureId;
	private FloatBuffer textureCoordinates;
	private FloatBuffer vertexCoordinates;
	
	private float scale = 1f;
	private TextPaint paint;
	
	public ScoreBoard(GL10 gl, float scale) {
		this.scale = scale;
		
		// 256 bytes hold 64 floats, though only the 8 of one four-vertex quad are written.
		textureCoordinates = ByteBuffer.allocateDirect(256)
									   .order(ByteOrder.nativeOrder())
									   .asFloatBuffer();
		
		vertexCoordinates = ByteBuffer.allocateDirect(256)
									  .order(ByteOrder.nativeOrder())
									  .asFloatBuffer();
		
		paint = new TextPaint();
		paint.setTextSize(DIPConvertor.dptopx(12) * scale);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setFakeBoldText(true);
		paint.setAntiAlias(true);
		
		regenerateTexture(gl);
	}

	private static int generateTextureId(GL10 gl) {
		int[] temp = new int[1];
		gl.glGenTextures(1, temp, 0);
		return temp[0];
	}
	
	private void regenerateTexture(GL10 gl) {
		// glGenTextures never returns 0, so zero means no texture exists yet, as during
		// construction.
		if (textureId != 0) {
			gl.glDeleteTextures(1, new int[] {textureId}, 0);
		}
		
		textureId = generateTextureId(gl);
		
		int expectedWidth = (int)(WIDTH * scale);
		int expectedHeight = (int)(HEIGHT * scale);	
		
		// Texture sides are powers of two starting at 32: an expected width of 255 px grows 32,
		// 64, 128, 256, and maxX becomes 255/256, which crops off the padding.
		int actualWidth = 32;
		int actualHeight = 32;
	
		while (actualWidth < expectedWidth) actualWidth *= 2;
		while (actualHeight < expectedHeight) actualHeight *= 2;
		
		// Calculate texture coordinates
		float maxX = (float) expectedWidth / actualWidth;
		float maxY = (float) expectedHeight / actualHeight;
	
		// left, bottom
		textureCoordinates.clear();
		// The order matches the vertices left-bottom, right-bottom, left-top, right-top; bitmap
		// row 0 lands at v = 0, so the bottom vertices take maxY to keep the text upright.
		textureCoordinates.put(new float[] {0, maxY, maxX, maxY, 0, 0, maxX, 0});
				
		
		Bitmap bitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		Combination[] values = Combination.values();
		// Rows run from the last Combination to the first, each one below the previous because
		// canvas translations accumulate.
		for (int i=values.length - 1; i>=0; i--) {
			// Per row, x moves +2, -4 and +2 dp, netting zero, while y advances round(2·scale) +
			// round(16·scale) dp, which is 18 dp at scale 1.
			canvas.translate(DIPConvertor.dptopx(2), DIPConvertor.dptopx(Math.round(2 * scale)));
			new StaticLayout(values[i].getMessage(), paint, Math.round(WIDTH * scale), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false).draw(canvas);
			// The score layout starts 2 dp left of the origin and is right-aligned in the same
			// width, so it ends 2 dp inside the right edge.
			canvas.translate(DIPConvertor.dptopx(-4), 0);
			new StaticLayout(String.valueOf(values[i].getScore()), paint, Math.round(WIDTH * scale), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false).draw(canvas);
			canvas.translate(DIPConvertor.dptopx(2), DIPConvertor.dptopx(Math.round(16 * scale)));
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// The pixels are already uploaded to GL, so the bitmap is released right away.
		bitmap.recycle();
	}
	
	public RectF getAreaFrame() {
		return areaFrame;
	}

	public void setAreaFrame(RectF areaFrame) {
		this.areaFrame = areaFrame;
		// The quad keeps the area's left, right and bottom but is always getHeight() tall; top
		// lies above bottom, so y grows upward here. areaFrame must not be null.
		this.spriteFrame = new RectF();
		this.spriteFrame.bottom = this.areaFrame.bottom;
		this.spriteFrame.left = this.areaFrame.left;
		this.spriteFrame.right = this.areaFrame.right;
		this.spriteFrame.top = this.areaFrame.bottom + getHeight();
		
		vertexCoordinates.clear();
		
		vertexCoordinates.put(new float[] { spriteFrame.left, spriteFrame.bottom, 
				  										  spriteFrame.right, spriteFrame.bottom, 
				  										  spriteFrame.left, spriteFrame.top, 
				  										  spriteFrame.right, spriteFrame.top });		
	}

	public void render(GL10 gl) {
		
		// The GL pointer calls read from each buffer's current position, and put left that
		// position at the end, so both are rewound first.
		textureCoordinates.rewind();
		vertexCoordinates.rewind();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
	}

	public RectF getSpriteFrame() {
		return spriteFrame;
	}
	
	public float getHeight() {
		return HEIGHT * scale;
	}
	
	public float getWidth() {
		return WIDTH * scale;
	}
	
	public float getCellHeight() {
		return CELL_HEIGHT * scale;
	}
}
