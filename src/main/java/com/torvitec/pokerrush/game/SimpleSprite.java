/*
 * Draws a rectangle filled with one solid colour as a textured quad. The constructor paints the
 * colour into a small power-of-two bitmap and uploads it, and setFrame fills the vertex buffer.
 * render draws only after setVisible(true), since visibility starts false. Rendering switches off
 * the per-vertex colour array for its draw and switches it back on afterwards.
 */
package com.torvitec.pokerrush.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SimpleSprite {
	private int textureId;
	private FloatBuffer textureCoordinates;
	private FloatBuffer vertexCoordinates;
	
	/**
	 * Stays 1 x 1, so the texture is 16 x 16 and the texture coordinates span only 1/16 = 0.0625
	 * of each side; because the whole bitmap is one colour, that region still shows it.
	 */
	private Point actualSize = new Point(1, 1);
	private boolean visible;
	private RectF frame;		
	
	public SimpleSprite(GL10 gl, int color, boolean flipX, boolean flipY) {
		textureCoordinates = ByteBuffer.allocateDirect(256)
									   .order(ByteOrder.nativeOrder())
									   .asFloatBuffer();
		
		vertexCoordinates = ByteBuffer.allocateDirect(256)
						.		order(ByteOrder.nativeOrder())
						.		asFloatBuffer();			
				
		createTexture(gl, color, flipX, flipY);					
	}
	
	private void createTexture(GL10 gl, int color, boolean flipX, boolean flipY) {
		int[] temp = new int[1];
		gl.glGenTextures(1, temp, 0);
		textureId = temp[0];
		
		int expectedWidth = actualSize.x;
		int expectedHeight = actualSize.y;	
		
		int actualWidth = 16;
		int actualHeight = 16;
	
		while (actualWidth < expectedWidth) actualWidth *= 2;
		while (actualHeight < expectedHeight) actualHeight *= 2;
		
		// Calculate texture coordinates
		float maxX = (float) expectedWidth / actualWidth;
		float maxY = (float) expectedHeight / actualHeight;

		// flipX swaps the u values of the left and right edges, and flipY swaps the v values of
		// the bottom and top.
		float left = flipX?maxX:0; 
		float right = flipX?0:maxX; 
		float bottom = flipY?0:maxY;
		float top = flipY?maxY:0;
		
		// left, bottom
		textureCoordinates.clear();
		textureCoordinates.put(new float[] {left, bottom, right, bottom, left, top, right, top});
		
		Bitmap bitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		
		Canvas canvas = new Canvas(bitmap);
		// Fills every pixel with the requested colour, alpha included.
		canvas.drawColor(color);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
	}
	
	public RectF getFrame() {
		return frame;
	}

	/**
	 * frame must not be null, and it must be set before the first visible render, which reads this
	 * buffer.
	 */
	public void setFrame(RectF frame) {
		this.frame = frame;
		
		vertexCoordinates.clear();
		
		vertexCoordinates.put(new float[] { frame.left, frame.bottom, 
				  										  frame.right, frame.bottom, 
				  										  frame.left, frame.top, 
				  										  frame.right, frame.top });		
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void render(GL10 gl) {
		if (!visible) return;
		
		textureCoordinates.rewind();
		vertexCoordinates.rewind();

		// With the colour array off, the draw uses the current GL colour instead of per-vertex
		// colours; re-enabling it afterwards leaves the array on for later draws whatever its
		// state was before.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
	}
	
	/**
	 * Both sizes report actualSize, which is 1 here, not the frame size.
	 */
	public int getWidth() {
		return actualSize.x;
	}
	
	public int getHeight() {
		return actualSize.y;
	}
}
