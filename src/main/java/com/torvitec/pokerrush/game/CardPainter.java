/*
 * Builds one OpenGL texture atlas of card images and draws many cards from it in a single batched
 * call. Texture.generateTexture composes the atlas from asset PNGs: row 0 holds nine special
 * tiles, and rows 1 to 4 hold the 13 ranks of each suit. The constructor picks a Texture and
 * uploads its atlas with mipmaps. addCard and addSmallCard then append two triangles per tile into
 * shared direct buffers, and renderCards draws all queued tiles with one glDrawArrays and resets
 * the count. Between renders, at most MAX_CARDS tiles may be queued.
 */
package com.torvitec.pokerrush.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.opengl.GLUtils;

import com.gamecolony.base.BaseApplication;
import com.torvitec.pokerrush.game.model.Card;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class CardPainter {
	/**
	 * Counts tiles (quads), not cards: addCard uses one or two tiles and addSmallCard always uses
	 * two.
	 */
	private static final int MAX_CARDS = 63;
	private static final int VERTEXES_PER_CARD = 6;

	/**
	 * Scratch space for one tile (6 vertices × 2 floats), shared by every CardPainter instance.
	 */
	private static float[] tmpArray = new float[VERTEXES_PER_CARD * 2];
	/**
	 * Reused result of getUV, so each getUV call overwrites the UV returned by the previous one.
	 */
	private static UV uv = new UV(0f, 0f);
	private static Card unknownCard = new Card();

	private FloatBuffer textureCoordinates;
	private FloatBuffer vertexCoordinates;
	private FloatBuffer colorCoordinates;

	private int textureWidth;
	private int textureHeight;
	/**
	 * Tiles queued since the last render; renderCards draws tilesAdded × 6 vertices.
	 */
	private int tilesAdded;
	/**
	 * Size of one full card tile in texture coordinates, i.e. a fraction of the atlas width (U)
	 * and height (V).
	 */
	private float U;
	private float V;

	private int openglTexture;
	private Texture texture;
	
	/**
	 * Chooses HI_RES only when CardView.DEFAULT_WIDTH exceeds 100 and the max heap, in whole MB by
	 * integer division, exceeds 40; for example a 40.9 MB heap counts as 40 and gets LOW_RES. The
	 * chosen atlas bitmap is rebuilt on every call.
	 */
	static public Texture selectBestTexture(Resources res) {
		Texture result;
		long heapSize = Runtime.getRuntime().maxMemory();
		boolean largeHeap = heapSize / (1024L * 1024L) > 40L;

		if (CardView.DEFAULT_WIDTH > 100 && largeHeap) {
			result = Texture.HI_RES;
		} else {
			result = Texture.LOW_RES;
		}

		result.generateTexture();
		return result;
	}

	/**
	 * Needs a current GL context, since it creates and uploads the texture; any failure is
	 * rethrown as a RuntimeException.
	 */
	public CardPainter(GL10 gl) {
		generateBuffers();
		try {
			texture = selectBestTexture(BaseApplication.getInstance().getResources());
			loadTexture(gl, texture.textureImg);
		} catch (Exception e) {
			throw new RuntimeException("Cannot load texture: " + texture, e);
		}
	}

	public Texture getTexture() {
		return texture;
	}

	private void generateBuffers() {
		// Float.SIZE is 32 (bits), so each buffer has far more than the 63 × 6 × 2 floats of room
		// that full tiles need; native byte order is required for GL to read direct buffers.
		textureCoordinates = ByteBuffer.allocateDirect(VERTEXES_PER_CARD * MAX_CARDS * 2 * Float.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexCoordinates = ByteBuffer.allocateDirect(VERTEXES_PER_CARD * MAX_CARDS * 2 * Float.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
		colorCoordinates = ByteBuffer.allocateDirect(VERTEXES_PER_CARD * MAX_CARDS * 4 * Float.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	private static int generateTextureId(GL10 gl) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		return ids[0];
	}

	/**
	 * Uploads each mip level by hand, halving each side, but not below 1, until both are 1. Each
	 * step recycles the previous bitmap, so the caller's bitmap is recycled once level 1 is made.
	 */
	private void buildMipmap(GL10 gl, Bitmap bitmap, int textureId) {
		int level = 0;

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		// Both sides are at least 1 on entry, so the loop only ends at the break; a 1024×512
		// bitmap yields 11 levels, ending 2×1 then 1×1.
		while (height >= 1 || width >= 1) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
			if (height == 1 && width == 1) {
				break;
			}

			level++;
			height = Math.max(1, height / 2);
			width = Math.max(1, width / 2);

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

			// Only the pre-scale bitmap is freed; the final 1×1 bitmap is left unrecycled.
			bitmap.recycle();
			bitmap = scaledBitmap;
		}
	}

	private void loadTexture(GL10 gl, Bitmap textureImg) {
		textureWidth = textureImg.getWidth();
		textureHeight = textureImg.getHeight();

		// U and V are set before the size check so they match whatever atlas was loaded.
		U = (float)texture.cardImageWidth / textureWidth;
		V = (float)texture.cardImageHeight / textureHeight;

		// x & (x − 1) is zero only for powers of two: 2048 & 2047 is 0, while 1500 & 1499 is not.
		// generateTexture always doubles from 128, so its atlases pass.
		if (textureWidth == 0 || textureHeight == 0 || ((textureWidth & (textureWidth - 1)) != 0) || ((textureHeight & (textureHeight - 1)) != 0)) {
			throw new RuntimeException("Texture size must be a power of 2");
		}

		openglTexture = generateTextureId(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
		// The minifying filter samples mipmaps, so every level must exist, which is why one of the
		// two branches below builds them.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// With GL11, the driver generates the mip levels once level 0 is uploaded, and the bitmap
		// is kept; otherwise buildMipmap uploads each level and recycles the atlas bitmap.
		if (gl instanceof GL11) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureImg, 0);
		} else {
			buildMipmap(gl, textureImg, openglTexture);
		}
	}

	/**
	 * Copies only values.length entries; every caller passes 12, filling tmpArray exactly.
	 */
	private void fillArray(float[] array, float... values) {
		for (int i = 0; i < values.length; i++) {
			array[i] = values[i];
		}
	}

	/**
	 * Adds the card face, or the back if hidden. A clickable or selected card gets a second quad
	 * at the same position, textured from the DISCARD tile if selected, else the HAND tile.
	 */
	public void addCard(CardView card) {
		tilesAdded++;
		if (tilesAdded > MAX_CARDS) {
			throw new RuntimeException("You can't add more than " + MAX_CARDS + " cards per render. Change MAX_CARDS field in " + CardPainter.class.getSimpleName() + " class.");
		}

		CardView.Position position = card.getDrawPosition();

		// Two triangles per quad: bottom-left, top-left, top-right, then bottom-left, top-right,
		// bottom-right.
		fillArray(tmpArray, position.getBottomLeftCorner().x, position.getBottomLeftCorner().y,
				position.getTopLeftCorner().x, position.getTopLeftCorner().y,
				position.getTopRightCorner().x, position.getTopRightCorner().y,
				position.getBottomLeftCorner().x, position.getBottomLeftCorner().y,
				position.getTopRightCorner().x, position.getTopRightCorner().y,
				position.getBottomRightCorner().x, position.getBottomRightCorner().y);

		vertexCoordinates.put(tmpArray);

		// Hidden cards take their tile from the default Card's type instead of the real card.
		UV uv = getUV(CardPainter.uv, card.isHidden() ? unknownCard : card.getCard());

		// Each vertex gets the matching corner of a U × V region starting at the tile's corner, in
		// the same order as the vertices above.
		fillArray(tmpArray, uv.u, uv.v,
				uv.u, uv.v + V,
				uv.u + U, uv.v + V,
				uv.u, uv.v,
				uv.u + U, uv.v + V,
				uv.u + U, uv.v);


		textureCoordinates.put(tmpArray);
		// The overlay is queued after the face, so within the same draw call it is drawn on top of
		// it.
		if (card.getCard().isClickEnabled() || card.getCard().isSelected()) {
			tilesAdded++;


			fillArray(tmpArray, position.getBottomLeftCorner().x, position.getBottomLeftCorner().y,
					position.getTopLeftCorner().x, position.getTopLeftCorner().y,
					position.getTopRightCorner().x, position.getTopRightCorner().y,
					position.getBottomLeftCorner().x, position.getBottomLeftCorner().y,
					position.getTopRightCorner().x, position.getTopRightCorner().y,
					position.getBottomRightCorner().x, position.getBottomRightCorner().y);

			vertexCoordinates.put(tmpArray);

			int ghost = card.getCard().isSelected() ? Card.DISCARD : Card.HAND;

			UV uvGhost = getUV(CardPainter.uv, new Card(ghost));

			fillArray(tmpArray, uvGhost.u, uvGhost.v,
					uvGhost.u, uvGhost.v + V,
					uvGhost.u + U, uvGhost.v + V,
					uvGhost.u, uvGhost.v,
					uvGhost.u + U, uvGhost.v + V,
					uvGhost.u + U, uvGhost.v);


			textureCoordinates.put(tmpArray);
		}

	}

	/**
	 * Draws two quads: a mini frame from a fixed atlas tile, then a 9×22 dp cut-out of the card's
	 * own tile inset into it.
	 */
	public void addSmallCard(Card card, RectF position) {
		tilesAdded += 2;
		if (tilesAdded > MAX_CARDS) {
			throw new RuntimeException("You can't add more than " + MAX_CARDS + " cards per render. Change MAX_CARDS field in " + CardPainter.class.getSimpleName() + " class.");
		}

		fillArray(tmpArray, position.left, position.bottom,
				position.left, position.top,
				position.right, position.top,
				position.left, position.bottom,
				position.right, position.top,
				position.right, position.bottom);
		vertexCoordinates.put(tmpArray);

		int margin = texture.margin;
		// The frame is column 2 of row 0, the mini.png slot. For HI_RES, u = ((150 + 2) × 2 + 2) /
		// 2048 = 306 / 2048, and v = 2 / 1024.
		UV topLeft = new UV((float)((texture.cardImageWidth + margin) * 2 + margin) / textureWidth, (float)margin / textureHeight);
		UV bottomRight = new UV(topLeft.u + (float)texture.miniCardImageWidth / textureWidth, topLeft.v + (float)texture.miniCardImageHeight / textureHeight);

		fillArray(tmpArray, topLeft.u, topLeft.v, topLeft.u, bottomRight.v, bottomRight.u, bottomRight.v,
				topLeft.u, topLeft.v, bottomRight.u, bottomRight.v, bottomRight.u, topLeft.v);
		textureCoordinates.put(tmpArray);

		// The caller's RectF is modified in place. The texture margin, in pixels, is reused here
		// as a dp offset.
		position.left += DIPConvertor.dptopx(margin);
		position.right = position.left + DIPConvertor.dptopx(9);
		position.top += DIPConvertor.dptopx(margin);
		position.bottom = position.top + DIPConvertor.dptopx(22);

		fillArray(tmpArray, position.left, position.bottom,
				position.left, position.top,
				position.right, position.top,
				position.left, position.bottom,
				position.right, position.top,
				position.right, position.bottom);
		vertexCoordinates.put(tmpArray);

		// Samples a miniCardInner-sized patch of the full card tile, shifted by miniCardOffsetX/Y,
		// rather than the whole card.
		UV uv = getUV(CardPainter.uv, card);
		uv.u += (float)texture.miniCardOffsetX / textureWidth;
		uv.v += (float)texture.miniCardOffsetY / textureHeight;

		UV further = new UV(uv.u + (float)texture.miniCardInnerWidth / textureWidth, uv.v + (float)texture.miniCardInnerHeight / textureHeight);

		fillArray(tmpArray, uv.u, uv.v,
				uv.u, further.v,
				further.u, further.v,
				uv.u, uv.v,
				further.u, further.v,
				further.u, uv.v);

		textureCoordinates.put(tmpArray);
	}

	/**
	 * Does nothing when no tiles are queued, so nothing is bound or drawn on empty frames.
	 */
	public void renderCards(GL10 gl) {
		if (tilesAdded == 0) {
			return;
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);

		// Rewinding before setting the pointers makes GL read from the first float; rewinding
		// again afterwards lets the next frame's put calls overwrite from the start.
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
		colorCoordinates.rewind();

		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexCoordinates);
		gl.glColorPointer(4, GL11.GL_FLOAT, 0, colorCoordinates);

		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, tilesAdded * VERTEXES_PER_CARD);

		textureCoordinates.rewind();
		vertexCoordinates.rewind();
		colorCoordinates.rewind();

		tilesAdded = 0;
	}

	/**
	 * Maps type to column type % 13 and row type / 13, the layout generateTexture draws. Type 15
	 * in HI_RES gives column 2, row 1: u = (152 × 2 + 2) / 2048 = 306 / 2048 and v = (2 + 204) /
	 * 1024 = 206 / 1024.
	 */
	private UV getUV(UV uv, Card card) {
		int margin = texture.margin;
		int type = card.getType();
		float u = (texture.cardImageWidth + margin) * (type % 13) + margin;
		float v = margin + (texture.cardImageHeight + margin) * (type / 13);
		uv.u = u / textureWidth;
		uv.v = v / textureHeight;
		return uv;
	}

	private static class UV {
		float u;
		float v;

		public UV(float u, float v) {
			this.u = u;
			this.v = v;
		}
	}

	/**
	 * Constructor arguments are: folder, card size, mini image size, mini inner size, mini offset,
	 * then margin.
	 */
	public static enum Texture {
		HI_RES("textures-hq",150, 202, 40, 50, 14, 42, 5, 8, 2),
		LOW_RES("textures-lq", 75, 101, 20, 25, 8, 23, 2, 3, 1);

		private static char[] suitPrefixes = new char[]{'S', 'C', 'D', 'H'};
		private static char[] rankPrefixes = new char[]{'A', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'J', 'Q', 'K'};

		public final String folder;
		public final int cardImageWidth;
		public final int cardImageHeight;
		public final int miniCardWidth = 20;
		public final int miniCardHeight = 25;
		public final int miniCardImageWidth;
		public final int miniCardImageHeight;
		public final int miniCardInnerWidth;
		public final int miniCardInnerHeight;
		public final int miniCardOffsetX;
		public final int miniCardOffsetY;
		public final int margin;

		/**
		 * Atlas size chosen by generateTexture. CardPainter reads its own copy from the bitmap
		 * instead.
		 */
		private int textureWidth;
		private int textureHeight;

		private Bitmap textureImg;

		Texture(String folder, int cardImageWidth, int cardImageHeight, int cardMiniImageWidth, int cardMiniImageHeight,
				int cardMiniInnerWidth, int cardMiniInnerHeight, int cardMiniOffsetX, int cardMiniOffsetY, int margin) {
			this.folder = folder;
			this.cardImageWidth = cardImageWidth;
			this.cardImageHeight = cardImageHeight;
			this.miniCardImageWidth = cardMiniImageWidth;
			this.miniCardImageHeight = cardMiniImageHeight;
			this.miniCardInnerWidth = cardMiniInnerWidth;
			this.miniCardInnerHeight = cardMiniInnerHeight;
			this.miniCardOffsetX = cardMiniOffsetX;
			this.miniCardOffsetY = cardMiniOffsetY;
			this.margin = margin;
		}

		/**
		 * Format takes rank then suit, both as index characters; rank 9 with suit 3 gives folder +
		 * "/0H.png".
		 */
		public String getFilename(Card card) {
			return String.format(Locale.US, (folder + "/%c%c.png"), rankPrefixes[card.getRank()], suitPrefixes[card.getSuit()]);
		}

		public void generateTexture() {
			Context context = BaseApplication.getInstance();
			String filename = folder + "/%c%c.png";
			InputStream inputStream = null;

			// Thirteen columns and five rows, each tile followed by one margin, plus a leading
			// margin. LOW_RES needs 77 × 13 + 1 = 1002 by 102 × 5 + 1 = 511, giving a 1024 × 512
			// atlas.
			int desiredWidth = (cardImageWidth + margin) * 13 + margin;
			int desiredHeight = (cardImageHeight + margin) * 5 + margin;
			textureWidth = 128;
			// Each loop shifts before comparing, so the smallest possible side is 256, not 128.
			textureHeight = 128;
			while ((textureWidth <<= 1) < desiredWidth);
			while ((textureHeight <<= 1) < desiredHeight);

			Log.d("Using " + this + " texture with atlas size " + textureWidth + " x " + textureHeight);
			
			Bitmap atlas = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(atlas);

			// Array index is the row-0 column each tile lands in, so getUV and addSmallCard
			// address these tiles by column.
			String[] systemCards = {
					folder + "/closed.png", // card back
					folder + "/dummy.png", // dummy card
					folder + "/mini.png", // card back for deck mini representation
					folder + "/joker.png", // joker
					folder + "/joker.png", // joker
					folder + "/hand.png", // player hand
					folder + "/discard.png", // discard pile
					folder + "/smallDeck.png", // small deck mini representation
					folder + "/arrowCard.png"
			};

			for (int i = 0; i < systemCards.length; i++) {
				try {
					inputStream = context.getAssets().open(systemCards[i]);
				} catch (IOException e) {
					Log.e("Cannot open texture:" + systemCards[i]);
					throw new RuntimeException("Cannot open texture " + systemCards[i]);
				}

				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				// A failed close is ignored, since the bitmap has already been decoded.
				try {
					inputStream.close();
				} catch (IOException ignore) {
				}
				canvas.drawBitmap(bitmap, margin + (cardImageWidth + margin) * i, margin, null);
				bitmap.recycle();
			}

			// Rows 1 to 4 hold suits in the order S, C, D, H; columns hold ranks A to K, with '0'
			// as the ten.
			for (int i = 1; i < 5; i++) {
				for (int j = 0; j < 13; j++) {
					String fileNameFormatted = String.format(Locale.US, filename, rankPrefixes[j], suitPrefixes[i - 1]);
					try {
						inputStream = context.getAssets().open(fileNameFormatted);
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						canvas.drawBitmap(bitmap, margin + (cardImageWidth + margin) * j, margin + (cardImageHeight + margin) * i, null);
						bitmap.recycle();
					} catch (IOException e) {
						Log.e("Cannot open texture:" + fileNameFormatted);
						throw new RuntimeException("Cannot open texture " + fileNameFormatted);
					} finally {
						try {
							inputStream.close();
						} catch (Exception ignore) {

						}
					}
				}
			}

			// Kept on the enum constant for CardPainter.loadTexture to upload.
			textureImg = atlas;
		}
	}
}
