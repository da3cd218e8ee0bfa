/*
 * Renders a string as a textured quad in an OpenGL ES 1.x scene. The text is laid out with a
 * StaticLayout onto a power-of-two bitmap, uploaded as a texture and drawn as a triangle strip
 * over the frame rectangle. Setters only record changes by raising the redraw or resize flag, and
 * render rebuilds the texture when a flag is set and then draws. The frame must be set before the
 * first render with non-empty text, because both the texture size and the vertex positions come
 * from it.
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
import android.text.TextUtils;

import com.sebbia.utils.DIPConvertor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLTextView {
	private TextPaint paint;
	private String text;
	private RectF frame;
	private int textureId;
	/**
	 * Direct, native-order buffers, as the GL pointer calls require; 256 bytes hold 64 floats, of
	 * which the four two-component corners use 8.
	 */
	private FloatBuffer textureCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private FloatBuffer vertexCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();

	private int backgroundColor;
	/**
	 * Either flag makes the next render rebuild the texture: text and background changes raise
	 * redraw, and frame size changes raise resize.
	 */
	private boolean textureNeedsRedraw;
	private boolean textureNeedsResize;
	private boolean visible = true;
	private Layout.Alignment alignment;

	public GLTextView() {
		paint = new TextPaint();
		paint.setTextSize(DIPConvertor.dptopx(12));
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		alignment = Layout.Alignment.ALIGN_NORMAL;
	}

	private static int generateTextureId(GL10 gl) {
		final int[] textureIds = new int[1];

		gl.glGenTextures(1, textureIds, 0);

		return textureIds[0];
	}

	/**
	 * Frees the previous texture name, then draws the text into a fresh bitmap and uploads it; the
	 * GL context must be current on the calling thread.
	 */
	private void regenerateTexture(GL10 gl) {
		// Delete any existing texture.
		if (textureId != 0) {
			final int[] texturesToDelete = new int[] { textureId };
			gl.glDeleteTextures(1, texturesToDelete, 0);
		}

		// Regenerate the texture.
		textureId = generateTextureId(gl);
		int texWidth = (int) (frame.right - frame.left);
		// Height is top minus bottom, so the frame uses GL's y-up convention with top above
		// bottom.
		int texHeight = (int) (frame.top - frame.bottom);

		// Round the texture size up to a power of two, at least 32.
		int pow2Width = 32;
		// For a 100 x 20 frame the loops give 128 x 32, so u = 100/128 = 0.78125 and v = 20/32 =
		// 0.625, and only that corner of the texture is sampled.
		while (pow2Width < texWidth) {
			pow2Width *= 2;
		}
		int pow2Height = 32;
		while (pow2Height < texHeight) {
			pow2Height *= 2;
		}

		// Convert texture coordinates to consider power of two.
		final float u = (float) texWidth / pow2Width;
		final float v = (float) texHeight / pow2Height;
		textureCoordinates.clear();
		// These pair in order with the vertices from setFrame: bottom-left gets (0, v) and
		// top-left gets (0, 0), so bitmap row 0, the top in Android's y-down bitmaps, lands at the
		// top of the quad.
		textureCoordinates.put(new float[] { 0, v, u, v, 0, 0, u, 0 });

		Bitmap bitmap = Bitmap.createBitmap(pow2Width, pow2Height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// A new ARGB_8888 bitmap starts transparent, so a zero color leaves the background
		// see-through.
		if (backgroundColor != 0) {
			canvas.drawColor(backgroundColor);
		}

		// Lines wrap at the frame width, not the padded texture width, matching the u range.
		StaticLayout staticLayout = new StaticLayout(text, paint, texWidth, alignment, 1, 0, false);
		staticLayout.draw(canvas);

		// Upload the bitmap into the texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// texImage2D has copied the pixels into GL, so the bitmap's memory can be released at
		// once.
		bitmap.recycle();
	}

	public RectF getFrame() {
		return frame;
	}

	/**
	 * Only a width or height change, compared after truncation to int, marks the texture for
	 * resizing; a pure move just rewrites the vertices.
	 */
	public void setFrame(RectF rect) {
		if (frame == null) {
			textureNeedsResize = true;
		} else {
			int oldWidth = (int) (frame.right - frame.left);
			int oldHeight = (int) (frame.top - frame.bottom);

			int newWidth = (int) (rect.right - rect.left);
			int newHeight = (int) (rect.top - rect.bottom);

			if (oldWidth != newWidth || oldHeight != newHeight) {
				textureNeedsResize = true;
			}
		}

		this.frame = rect;

		vertexCoordinates.clear();
		vertexCoordinates.put(new float[] { rect.left, rect.bottom, rect.right, rect.bottom, rect.left, rect.top, rect.right, rect.top });
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		textureNeedsRedraw = true;
	}

	public void render(GL10 gl) {
		// Null or empty text, or a hidden view, draws nothing and also defers any pending texture
		// rebuild.
		if (TextUtils.isEmpty(text) || !visible) return;
		if (textureNeedsRedraw || textureNeedsResize) {
			regenerateTexture(gl);
			textureNeedsRedraw = false;
			textureNeedsResize = false;
		}

		// The puts in setFrame and regenerateTexture leave each position at 8, and the pointer
		// calls read from the current position, so both buffers must be back at 0.
		textureCoordinates.rewind();
		vertexCoordinates.rewind();

		// Texturing and the vertex and texture-coordinate client arrays are not enabled here, so
		// they must already be on in the GL state.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		textureCoordinates.rewind();
		vertexCoordinates.rewind();
	}

	/**
	 * Edits to the returned paint raise no flag, so they reach the texture only at the next
	 * rebuild.
	 */
	public TextPaint getTextPaint() {
		return paint;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		textureNeedsRedraw = true;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Unlike setText, this raises no flag, so a new alignment shows only when some other change
	 * triggers a rebuild.
	 */
	public void setAlignment(Layout.Alignment alignment) {
		this.alignment = alignment;
	}
}
