/*
 * Produces a fully transparent bitmap of a fixed width and height at a given atlas position. The
 * atlas reads the size through getWidth and getHeight and calls onLoadBitmap for the pixels.
 * deepCopy builds an equal source with the same position and size.
 */
package com.lanlelin.cardgames.engine.view;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.source.BaseTextureAtlasSource;

public class TransparentBitmapTextureAtlasSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {

	private final int mWidth;
	private final int mHeight;

	/**
	 * Places the source at the atlas origin.
	 */
	public TransparentBitmapTextureAtlasSource(final int pWidth, final int pHeight) {
		this(0, 0, pWidth, pHeight);
	}

	public TransparentBitmapTextureAtlasSource(final int pTexturePositionX, final int pTexturePositionY, final int pWidth, final int pHeight) {
		super(pTexturePositionX, pTexturePositionY);

		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	@Override
	public TransparentBitmapTextureAtlasSource deepCopy() {
		return new TransparentBitmapTextureAtlasSource(this.mTexturePositionX, this.mTexturePositionY, this.mWidth, this.mHeight);
	}

	@Override
	public int getWidth() {
		return this.mWidth;
	}

	@Override
	public int getHeight() {
		return this.mHeight;
	}

	@Override
	public Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig) {
		// Holds one int per pixel in row-major order. For 4 by 2 that is 8 entries, and pixel x=1,
		// y=1 sits at 1*4+1=5.
		int[] transparentPixel = new int[this.mWidth * this.mHeight];
		for (int y = 0; y < this.mHeight; ++y) {
			for (int x = 0; x < this.mWidth; ++x) {
				transparentPixel[y * this.mWidth + x] = Color.TRANSPARENT;
			}
		}
		// Builds the bitmap in whatever config the caller asks for.
		return Bitmap.createBitmap(transparentPixel, this.mWidth, this.mHeight, pBitmapConfig);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "(" + this.mWidth + " x " + this.mHeight + ")";
	}

}
