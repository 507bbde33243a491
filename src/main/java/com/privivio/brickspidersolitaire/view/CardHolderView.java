/*
 * Draws one card-slot holder as a sprite at the right edge of the scene. Holders are stacked by
 * their number and centred vertically in the space above the bottom offset. Releasing a touch on a
 * holder passes it to the scene parameters' `tryToMoveByClick`. `setAlpha` tints the sprite with
 * the available-move colour for hint animation. The constructor already attaches the sprite and
 * registers it for touch, so building the view is enough to show it.
 */
package com.privivio.brickspidersolitaire.view;

import com.lanlelin.cardgames.engine.view.CustomSceneView;
import com.privivio.spherespyder.model.CardSlotHolder;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.Debug;

public class CardHolderView implements IAnimationAvailableMove {

	private CardSlotHolder csh;
	final Sprite sprite;


	public static final int HOLDER_WIDTH = 87;
	public static final int HOLDER_HEIGHT = 128;

	private final int width;
	private final int height;
	private final int posX;
	private final int posY;
	private final float redavailablemove;
	private final float blueavailablemove;
	private final float greenavailablemove;

	private ISceneParameters sceneParameters;

	public CardHolderView(ISceneParameters sceneParameters,final CardSlotHolder csh, TextureRegion holderTextureRegion) {		
		this.csh = csh;
		this.sceneParameters = sceneParameters; 
		final float scale = this.sceneParameters.getScale();

		// Same scaled size as a card view, so cards dropped on a holder line up with it; scale 1.5
		// gives 106 by 144, since the cast truncates.
		this.width = (int) (71 * scale);
		this.height = (int) (96 * scale);

		int _color_availablemove_card = this.sceneParameters.getColorAvailableMoveCard();
		// Converts 0-255 channels to the 0-1 floats that sprite colours use.
		redavailablemove = android.graphics.Color.red(_color_availablemove_card) / 255.0f;
		blueavailablemove = android.graphics.Color.blue(_color_availablemove_card) / 255.0f;
		greenavailablemove = android.graphics.Color.green(_color_availablemove_card) / 255.0f;

		this.sprite = new Sprite(0, 0, holderTextureRegion){
			boolean mGrabbed = false;
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// Only ACTION_UP acts; every action returns true, so the touch is consumed.
				switch ( pSceneTouchEvent.getAction() ){
				case TouchEvent.ACTION_DOWN: 
					Debug.d("spritetransparent ACTION_DOWN: ");
					break;
				case TouchEvent.ACTION_MOVE:
					break;
				case TouchEvent.ACTION_OUTSIDE:
					break;
				case TouchEvent.ACTION_UP: 
					Debug.d("spritetransparent ACTION_UP: ");
					CardHolderView.this.sceneParameters.tryToMoveByClick(CardHolderView.this);
					break;
				}
				return true;
			}
		};
		this.sprite.setSize(this.width, this.height);

		final int bottomOffset = this.sceneParameters.getBottomOffset();	
		// Each holder takes its height plus a 4 px gap.
		final int totalHeight = this.sceneParameters.getTotalCardSlotHolders() * (this.height + 4);
		// Centres the stack in the height left after the bottom offset: with scene height 480, 4
		// holders of height 96 and offset 0, the stack is 400 tall, the start is 40, and holder 2
		// sits at 2*100+40 = 240.
		final int startoffset = (this.sceneParameters.getHeight() - totalHeight - bottomOffset) >> 1;

		// Right-aligned with a 4 px margin; a 720 wide scene and width 71 give x = 645.
		this.posX = this.sceneParameters.getWidth() - 4 - this.width ;
		this.posY = csh.getNumber() * (this.height + 4) + startoffset;

		this.sprite.setPosition(this.posX, this.posY);

		final CustomSceneView scene = this.sceneParameters.getScene();
		scene.attachChild(this.sprite);
		scene.registerTouchArea(this.sprite);		
	}

	public CardSlotHolder getCardSlotHolder() {
		return this.csh;
	}

	public int getHeight() {
		return this.height;
	}

	public int getPosX() {
		return this.posX;
	}

	public int getPosY() {
		return this.posY;
	}

	public int getWidth() {
		return this.width;
	}

	@Override
	public void setAlpha(float alpha) {
		// Passes the channels as red, green, blue, matching the order `Utils.animateAvailableGo`
		// takes.
		Utils.animateAvailableGo(this.sprite, redavailablemove, greenavailablemove, blueavailablemove, alpha);

	}

}
