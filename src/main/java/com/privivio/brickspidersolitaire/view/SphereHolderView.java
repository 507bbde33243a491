/*
 * Draws one numbered sphere selector down the left edge of the scene and keeps the card slot views
 * that belong to it. The constructor works out the position, builds a CustomSprite from the given
 * regions, and attaches the sprite and two labels to the scene. A touch that goes down while
 * actions are enabled and then comes up calls switchActiveSphere and then setIsSelected(true).
 * setIsSelected always swaps which label is visible. Only when the state really changes does it
 * switch the sprite's texture index and, on selection, show the card slots. Slots are hidden only
 * through hideCardSlots.
 */
package com.privivio.brickspidersolitaire.view;

import com.privivio.spherespyder.model.CardSlot;
import com.privivio.spherespyder.model.Sphere;

import java.util.LinkedHashMap;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.StrokeFont;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.Debug;

public class SphereHolderView {
	public static final int SPHERE_WIDTH = 96;
	public static final int SPHERE_HEIGHT = 96;
	
	public static final int SPHERE_TEXTURE_WIDTH = 256;
	public static final int SPHERE_TEXTURE_HEIGHT = 256; 
	
	/**
	 * Applied to the 96-pixel base size: 96 * 0.6 = 57.6, which the int casts in the constructor
	 * cut to 57.
	 */
	public static final float Scale = 0.6f;
	private boolean isSelected = false;
	
	/**
	 * Keyed by the card slot point's offset, in insertion order; adding a view with an offset
	 * already present replaces the earlier view.
	 */
	private LinkedHashMap<Integer, CardSlotView> cardslots = new LinkedHashMap<Integer, CardSlotView>();
	private final ISceneParameters sceneParameters;
	
	private final CustomSprite sprite;
	private final Sphere sphere;
	private final Text textSelected, textUnselected;
	
	/**
	 * needSwitch uses region 0 when unselected and region 1 when selected; with a single region
	 * the selected image never appears, because setIndex ignores index 1.
	 */
	private final TextureRegion[] textregion;
	private final StrokeFont strokeFontSphereSelected;
	private final StrokeFont strokeFontSphereUnselected;
	
	/**
	 * Places the number label relative to the sprite's top-left corner.
	 */
	private final float offsetX = 19;
	private final float offsetY = 11;
	
	private final int posX, posY, width, height;
	
	public static float getSphereWidth() {
		return (float)(SPHERE_WIDTH * Scale);
	}
	
	public static float getSphereHeight() {
		return (float)(SPHERE_HEIGHT * Scale);
	}
	
	public SphereHolderView(final ISceneParameters sceneParameters, final Sphere sphere, final TextureRegion[] textregion, 
			final StrokeFont strokeFontSphereSelected, final StrokeFont strokeFontSphereUnselected) {
		
		this.sceneParameters = sceneParameters;
		this.sphere = sphere;
		
		this.textregion = textregion;
		
		this.strokeFontSphereSelected = strokeFontSphereSelected;
		this.strokeFontSphereUnselected = strokeFontSphereUnselected;

		int sphereNumber = this.sphere.getNumber();
		int totalSpheres = sceneParameters.getTotalSpheres();
		
		width =(int)(SphereHolderView.getSphereWidth());
		height = (int)(SphereHolderView.getSphereHeight());
		
		this.sprite = new CustomSprite(0, 0, this.textregion) {
			// Records whether the last touch-down was accepted, so a touch-up without an accepted
			// down does nothing.
			boolean mGrabbed = false;

	    	@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				switch(pSceneTouchEvent.getAction()) {
					case TouchEvent.ACTION_DOWN:
						SphereHolderView.this.sceneParameters.anyAction();
						this.mGrabbed = false;
						if(SphereHolderView.this.sceneParameters.isEnableActions())
							this.mGrabbed = true;							
						break;

					case TouchEvent.ACTION_UP:
						if(this.mGrabbed) {
							this.mGrabbed = false;
							
							Debug.d("Current Sphere: " + SphereHolderView.this.sphere.getNumber());
							
							SphereHolderView.this.sceneParameters.switchActiveSphere(SphereHolderView.this.sphere.getNumber());
							SphereHolderView.this.setIsSelected(true);
						}
						break;
				}
				// Returns true for every action, so the touch counts as handled even when nothing
				// was triggered.
				return true;
			}
	    };
	    
	    this.sprite.setSize(width, height);
	    
	    int bottomOffset = this.sceneParameters.getBottomOffset();
	    
	    int totalHeight = (totalSpheres * (height + OffsetHolder.BETWEEN_SPHERES_HOLDER));
	    // Centres the column in the screen height minus the bottom offset. Example: height 480,
	    // bottom offset 40, 5 spheres of 57 + 4: (480 - 305 - 40) >> 1 = 67.
	    int startoffset = ((this.sceneParameters.getHeight() - totalHeight) - bottomOffset) >> 1;
	    
	    this.posX = OffsetHolder.OFFSET_LEFT_HOLDER;  
	    // Continuing the example, sphere 0 sits at y 67 and sphere 1 at 67 + 61 = 128.
	    this.posY = (sphereNumber * (height + OffsetHolder.BETWEEN_SPHERES_HOLDER)) + startoffset;
	    
	    this.sprite.setPosition(this.posX, this.posY);
		
		// The label shows a one-based number, so sphere 0 reads "1".
		String snumber = ""+(sphereNumber+1); 
		this.textSelected = new Text(this.posX + offsetX, this.posY + offsetY, this.strokeFontSphereSelected, snumber);
		this.textUnselected = new Text(this.posX + offsetX, this.posY + offsetY, this.strokeFontSphereUnselected, snumber);
		
		Scene scene = this.sceneParameters.getScene();
		scene.registerTouchArea(this.sprite);
		scene.attachChild(this.sprite);
		scene.attachChild(this.textSelected);
		scene.attachChild(this.textUnselected);
		
		// The field is already false, so this call only sets label visibility; needSwitch does not
		// run and the sprite stays on index 0.
		setIsSelected(false);
	}
	
	public final void setIsSelected(boolean isSelected) { 
		
		if(isSelected) {
			// Raising the visible label's depth keeps it drawn above the sprite.
			this.sceneParameters.getScene().setHighestDepth(this.textSelected);
			this.textSelected.setVisible(true);
			this.textUnselected.setVisible(false);
		} else {
			this.sceneParameters.getScene().setHighestDepth(this.textUnselected);
			this.textUnselected.setVisible(true); 
			this.textSelected.setVisible(false);
		}
		
		// Repeating the same value skips needSwitch, so the texture index and slot visibility are
		// not touched again.
		if(this.isSelected != isSelected) {
			this.isSelected = isSelected;
			needSwitch();
		}
	}
	
	public void addCardSlot(final CardSlotView cardSlotView) {
		CardSlot c = cardSlotView.getCardSlot();
		
		cardslots.put(c.getPoint().getOffset(), cardSlotView);
	}
	
	public LinkedHashMap<Integer, CardSlotView> getCardslots() {
		// Returns the live map, so changes made by a caller also change this view's slots.
		return cardslots;
	}

	private void needSwitch() {
		this.sprite.setIndex(this.isSelected ? 1 : 0);
		// Deselecting only changes the texture; the slots stay visible until hideCardSlots is
		// called.
		if(isSelected) showCardSlots();
	}
	
	public int getNumber() {
		return sphere.getNumber();
	}

	public void hideCardSlots() {
		for(CardSlotView v : this.cardslots.values())
			v.setVisible(false);
	}
	
	public void showCardSlots() {
		for(CardSlotView v : this.cardslots.values())
			v.setVisible(true);
	}
	
	public int getHeight() {
		return height;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getWidth() {
		return width;
	}
}
