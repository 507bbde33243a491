/*
 * A sprite that keeps a list of texture regions and a selected position, so it can switch between
 * regions through setIndex, and that can carry an optional string tag. Each constructor passes the
 * first region to the Sprite superclass and stores either that region or every element of the
 * array, in order. The array constructors need at least one element. getTextureRegion returns the
 * region at the selected position.
 */
package com.lanlelin.cardgames.engine.view;

import java.util.ArrayList;
import java.util.Arrays;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;

public class CustomSprite extends Sprite {

	/**
	 * Stays null unless a constructor that takes a tag is used.
	 */
	private String tag = null;
	/**
	 * Position in textures; it starts at 0, the region given to the superclass.
	 */
	private int index = 0;
	private ArrayList<TextureRegion> textures = new ArrayList<TextureRegion>();
	
	public CustomSprite(float pX, float pY, float pWidth, float pHeight, TextureRegion pTextureRegion) {
		super(pX, pY, pWidth, pHeight, pTextureRegion);
		textures.add(pTextureRegion);
	}
	
	public CustomSprite(float pX, float pY, float pWidth, float pHeight, TextureRegion pTextureRegion, String tag) {
		super(pX, pY, pWidth, pHeight, pTextureRegion);
		this.tag = tag;
		textures.add(pTextureRegion);
	}
	
	public CustomSprite(float pX, float pY, float pWidth, float pHeight, TextureRegion pTextureRegion, RectangleVertexBuffer pRectangleVertexBuffer) {
		super(pX, pY, pWidth, pHeight, pTextureRegion, pRectangleVertexBuffer);
		textures.add(pTextureRegion);
	}

	/**
	 * Element 0 builds the base sprite, and every element, including it, is kept in textures.
	 */
	public CustomSprite(float pX, float pY, float pWidth, float pHeight, TextureRegion[] pTexturesRegion) {
		super(pX, pY, pWidth, pHeight, pTexturesRegion[0]);
		textures.addAll(Arrays.asList(pTexturesRegion));
	}
	
	public CustomSprite(float pX, float pY, float pWidth, float pHeight, TextureRegion[] pTexturesRegion, String tag) {
		super(pX, pY, pWidth, pHeight, pTexturesRegion[0]);
		this.tag = tag;
		textures.addAll(Arrays.asList(pTexturesRegion));
	}
	
	public CustomSprite(float pX, float pY, TextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
		textures.add(pTextureRegion);
	}
	
	public CustomSprite(float pX, float pY, TextureRegion pTextureRegion, RectangleVertexBuffer pRectangleVertexBuffer) {
		super(pX, pY, pTextureRegion, pRectangleVertexBuffer);
		textures.add(pTextureRegion);
	}

	public CustomSprite(float pX, float pY, TextureRegion[] pTexturesRegion) {
		super(pX, pY, pTexturesRegion[0]);
		textures.addAll(Arrays.asList(pTexturesRegion));
	}

	@Override
	public TextureRegion getTextureRegion() {
		// The index starts at 0, and setIndex stores only values below the list size.
		return textures.get(index);
	}
	
	/**
	 * Values at or beyond the region count are ignored and the previous index is kept. With two
	 * regions, setIndex(2) changes nothing.
	 */
	public void setIndex(int index) {
		if (index < textures.size()) {
			this.index = index;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public String getTag() {
		return tag;
	}
}
