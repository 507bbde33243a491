/*
 * Supplies an AndEngine texture atlas with a bitmap of a set size in which every pixel is fully
 * transparent. The atlas reads the size through getWidth and getHeight and then calls
 * onLoadBitmap. onLoadBitmap builds a zeroed ARGB pixel array and turns it into a Bitmap with the
 * config the atlas asks for. deepCopy returns a new source with the same position and size.
 */
package com.privivio.brickspidersolitaire.view;

import android.graphics.Bitmap;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.source.BaseTextureAtlasSource;

public class TransparentBitmapTextureAtlasSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {

    // ===========================================================
    // Fields
    // ===========================================================

	private final int mWidth;
    private final int mHeight;

    // ===========================================================
    // Constructors
    // ===========================================================

    public TransparentBitmapTextureAtlasSource(int pWidth, int pHeight) {
    	// Places the source at texture position 0,0.
    	this(0, 0, pWidth, pHeight);
    }
    
    public TransparentBitmapTextureAtlasSource(int pTexturePositionX, int pTexturePositionY, int pWidth, int pHeight) {
    	super(pTexturePositionX, pTexturePositionY);
    	this.mWidth = pWidth;
        this.mHeight = pHeight;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    
	@Override
	public TransparentBitmapTextureAtlasSource deepCopy() {
		return new TransparentBitmapTextureAtlasSource(this.mTexturePositionX, mTexturePositionY, mWidth, mHeight);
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
    	// Each int is one ARGB pixel, and 0 has alpha 0, so the result is transparent. A 4 x 2
    	// source needs 8 ints.
    	int[] pixels = new int[mWidth * mHeight];
    	
    	for(int h=0; h<mHeight; h++) {
    		for(int w=0 ;w<mWidth; w++) {
    			// Row-major layout: with width 4, column 2 of row 1 is index 1 * 4 + 2 = 6.
    			pixels[h * mWidth + w] = 0;
    		}
    	}
		// The array's length must equal width times height, which it does by construction.
		return Bitmap.createBitmap(pixels, mWidth, mHeight, pBitmapConfig);
    }

    @Override
    public String toString() {
            // For example, a 32 by 32 source prints as "TransparentBitmapTextureAtlasSource(32 x
            // 32)".
            return this.getClass().getSimpleName() + "(" + this.mWidth + " x " + this.mHeight + ")";
    }

}
