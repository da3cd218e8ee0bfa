/*
 * Draws a bitmap as a textured quad and can slide it from one frame to another over 800 ms. The
 * bitmap constructor copies the image into a power-of-two texture at once, while the Point
 * constructor records only the size and leaves textureId at 0 until createTexture is called.
 * setFrame either writes the quad corners immediately or starts an animation, which render
 * advances on each call by interpolating every edge by elapsed time.
 */
package com.torvitec.pokerrush.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {
	protected int textureId;
	protected FloatBuffer textureCoordinates = ByteBuffer.allocateDirect(256)
			   .order(ByteOrder.nativeOrder())
			   .asFloatBuffer();
	protected FloatBuffer vertexCoordinates = ByteBuffer.allocateDirect(256)
			   .order(ByteOrder.nativeOrder())
			   .asFloatBuffer();
	
	protected Point actualSize;
	private boolean visible = true;		
	private RectF frame;
	
	private boolean isAnimating;
	
	private RectF startPosition;
	private RectF finalPosition;
	
	private long startTime;
	private static final long ANIMATION_DURATION_MS = 800;
	
	public Sprite(GL10 gl, Bitmap bitmap, boolean flipX, boolean flipY) {
		actualSize = new Point(bitmap.getWidth(), bitmap.getHeight()); 

		createTexture(gl, bitmap, flipX, flipY);
	}
	
	/**
	 * Builds no texture; a later createTexture call takes this size as the bitmap's dimensions.
	 */
	public Sprite(GL10 gl, Point actualSize) {
		this.actualSize = actualSize;
	}
	
	protected void createTexture(GL10 gl, Bitmap bitmap, boolean flipX, boolean flipY) {
		int[] temp = new int[1];
		gl.glGenTextures(1, temp, 0);
		textureId = temp[0];
		
		int expectedWidth = actualSize.x;
		int expectedHeight = actualSize.y;	
		
		// Sides start at 16 and double: a 100 x 60 bitmap gets a 128 x 64 texture, giving maxX =
		// 0.78125 and maxY = 0.9375.
		int actualWidth = 16;
		int actualHeight = 16;
	
		while (actualWidth < expectedWidth) actualWidth *= 2;
		while (actualHeight < expectedHeight) actualHeight *= 2;
		
		// Calculate texture coordinates
		float maxX = (float) expectedWidth / actualWidth;
		float maxY = (float) expectedHeight / actualHeight;

		// flipX swaps u between the left and right edges. By default v = maxY at the bottom
		// because bitmap row 0 is uploaded at v = 0, and flipY swaps that.
		float left = flipX?maxX:0; 
		float right = flipX?0:maxX; 
		float bottom = flipY?0:maxY;
		float top = flipY?maxY:0;
		
		// left, bottom
		textureCoordinates.clear();
		textureCoordinates.put(new float[] {left, bottom, right, bottom, left, top, right, top});
		
		Bitmap temporaryBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(temporaryBitmap);
		// The source is copied to the top-left corner, and the remaining transparent pixels lie
		// outside the texture coordinates used.
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, temporaryBitmap, 0);
		temporaryBitmap.recycle();
	}
	
	public RectF getFrame() {
		return frame;
	}

	public void setFrame(RectF frame) {
		setFrame(frame, false);
	}

	public void setFrame(RectF frame, boolean animated) {
		if (animated) {
			isAnimating = true;
			// The animation starts from the current frame, so an animated call needs a frame set
			// earlier. frame takes the destination at once, so getFrame reports where the sprite
			// is heading while the vertices are still moving.
			startPosition = this.frame;
			finalPosition = frame;
			startTime = System.currentTimeMillis();
			this.frame = frame;
		}
		else {
			// A direct set cancels any running animation and writes the corners immediately.
			isAnimating = false;
			this.frame = frame;

			vertexCoordinates.clear();

			vertexCoordinates.put(new float[] { frame.left, frame.bottom, 
					frame.right, frame.bottom, 
					frame.left, frame.top, 
					frame.right, frame.top });
		}
	}
	
	public boolean isAnimating() {
		return isAnimating;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void render(GL10 gl) {
		if (!visible) return;

		if (isAnimating) {
			RectF tmp = new RectF();
			
			// Elapsed time over 800 ms: after 400 ms progress is 0.5, and every edge sits halfway
			// between start and finish.
			float progress = (float)(System.currentTimeMillis() - startTime) / ANIMATION_DURATION_MS;
			
			// Past the end, progress is clamped so that the last write lands exactly on
			// finalPosition, and later renders reuse that buffer.
			if (progress > 1) {
				progress = 1;
				isAnimating = false;
			}
			
			tmp.left = startPosition.left + (finalPosition.left - startPosition.left) * progress;
			tmp.right = startPosition.right + (finalPosition.right - startPosition.right) * progress;
			tmp.top = startPosition.top + (finalPosition.top - startPosition.top) * progress;
			tmp.bottom = startPosition.bottom + (finalPosition.bottom - startPosition.bottom) * progress;
						
			vertexCoordinates.clear();

			vertexCoordinates.put(new float[] {tmp.left, tmp.bottom, 
					tmp.right, tmp.bottom, 
					tmp.left, tmp.top, 
					tmp.right, tmp.top });	
		}
		
		textureCoordinates.rewind();
		vertexCoordinates.rewind();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
	}
	
	public int getWidth() {
		return actualSize.x;
	}
	
	public int getHeight() {
		return actualSize.y;
	}
}
