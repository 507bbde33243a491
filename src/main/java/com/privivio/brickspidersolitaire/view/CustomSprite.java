/*
 * A sprite that keeps a list of texture regions and returns the one at its current index from
 * getTextureRegion, so callers such as SphereHolderView can flip between images with setIndex.
 * Each constructor hands one region to the superclass and stores it, or the whole array, in the
 * list. Index 0 is therefore always the region the superclass was built with.
 */
package com.privivio.brickspidersolitaire.view;

import java.util.ArrayList;
import java.util.Arrays;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;

public class CustomSprite extends Sprite{

    // ===========================================================
    // Fields
    // ===========================================================
	
    private int index = 0;

    /**
     * Filled only by the constructors and appended to an empty list, so position i matches the
     * order the regions were given.
     */
    private ArrayList<TextureRegion> textures = new ArrayList<TextureRegion>();

    // ===========================================================
    // Constructors
    // ===========================================================

    public CustomSprite(final float pX, final float pY, final float pWidth, final float pHeight, final TextureRegion pTextureRegion) {
        super(pX, pY, pWidth, pHeight, pTextureRegion);
        this.textures.add(pTextureRegion);
    }

    public CustomSprite(final float pX, final float pY, final float pWidth, final float pHeight, final TextureRegion pTextureRegion, final RectangleVertexBuffer pRectangleVertexBuffer) {
        super(pX, pY, pWidth, pHeight, pTextureRegion, pRectangleVertexBuffer);
        this.textures.add(pTextureRegion);
    }
    
    public CustomSprite(final float pX, final float pY, final float pWidth, final float pHeight, final TextureRegion[] pTexturesRegion) {
        // The array must hold at least one region, because element 0 is read before anything is
        // stored; an empty array throws here.
        super(pX, pY, pWidth, pHeight, pTexturesRegion[0]);
        // The whole array is copied, first element included, so setIndex(i) selects
        // pTexturesRegion[i].
        this.textures.addAll(Arrays.asList(pTexturesRegion));
    }

    public CustomSprite(final float pX, final float pY, final TextureRegion pTextureRegion) {
        super(pX, pY, pTextureRegion);
        this.textures.add(pTextureRegion);
    }

    public CustomSprite(final float pX, final float pY, final TextureRegion pTextureRegion, final RectangleVertexBuffer pRectangleVertexBuffer) {
        super(pX, pY, pTextureRegion, pRectangleVertexBuffer);
        this.textures.add(pTextureRegion);
    }

    public CustomSprite(final float pX, final float pY, final TextureRegion[] pTexturesRegion) {
        super(pX, pY, pTexturesRegion[0]);
        this.textures.addAll(Arrays.asList(pTexturesRegion));
    }
    
    // ===========================================================
    // Getters and Setters
    // ===========================================================
    
    @Override
    public TextureRegion getTextureRegion() {
        // With the default index of 0 this is the region the object was constructed with.
        return this.textures.get(this.index);
    }

    public void setIndex(final int index) {
    	// An index at or above the list size is ignored and the previous index stays. With two
    	// regions, setIndex(1) works but setIndex(2) changes nothing.
    	if( index < this.textures.size() )
    		this.index = index;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void finalize() throws Throwable {
    	for( int i = 0; i< this.textures.size(); ++i )
    		super.finalize();
    }
}
