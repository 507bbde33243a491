/*
 * Shows one card of a sphere as a touchable sprite at its grid cell and turns touches into moves.
 * A press on a face-up card records reference points. A drag of more than 48 px on the first press
 * grabs the card and moves it at 1.2 scale. Releasing a grabbed card either drops it on the holder
 * under it through the controller, snaps it back to its cell, or starts an automatic home move.
 * Two releases within a second try a double-click move, and a plain release acts as a click on the
 * holder under the card. `updateInit` and `update` keep the face shown in step with the slot's
 * free power.
 */
package com.privivio.brickspidersolitaire.view;

import com.lanlelin.cardgames.engine.view.CustomSceneView;
import com.privivio.spherespyder.controller.Controller;
import com.privivio.spherespyder.model.CardSlot;
import com.privivio.spherespyder.model.CardSlotHolder;
import com.privivio.spherespyder.model.Sphere;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.Debug;

public class CardSlotView implements IAnimationAvailableMove {

	private final ISceneParameters sceneParameters;
	private final CustomSprite sprite;
	private final Sphere sphere;
	/**
	 * The slot is fetched anew from the sphere on each use instead of being stored, because the
	 * sphere may return null for it.
	 */
	private final int cardSlotNumber;
	private final int width;
	private final int height;
	/**
	 * Grid-cell position set once in the constructor; snap-backs return here even after a
	 * successful move elsewhere.
	 */
	private final int initialX;
	private final int initialY;

	private float red, blue, green;
	private float redavailablemove, blueavailablemove, greenavailablemove;

	/**
	 * Sprite frame: 1 means face up (free power 0) and 0 means face down.
	 */
	private int index = 0;

	private int posX;
	private int posY;
	/**
	 * Presses and releases counted within the current one-second window; the second counted
	 * release triggers a double-click attempt.
	 */
	private int counterDoubleDownClick = 0;
	private int counterDoubleUpClick = 0;
	/**
	 * Squared threshold of 48*48 = 2304, so distances are compared without a square root.
	 */
	private final int squareHeight;

	public CardSlotView(ISceneParameters pSceneParameters, Sphere pSphere, int pCardSlotNumber, TextureRegion[] textregion) {
		this.cardSlotNumber = pCardSlotNumber;
		this.sceneParameters = pSceneParameters;
		this.sphere = pSphere;

		final float scale = this.sceneParameters.getScale();

		squareHeight = 48*48;
		this.width = (int) (71 * scale);
		this.height = (int) (96 * scale);

		// Selected-card tint used by `setLast`; the available-move tint below is used by
		// `setAlpha`.
		int _color = this.sceneParameters.getColorSelectedCard();
		red = android.graphics.Color.red(_color) / 255.0f;
		blue = android.graphics.Color.blue(_color) / 255.0f;
		green = android.graphics.Color.green(_color) / 255.0f;

		int _color_availablemove_card = this.sceneParameters.getColorAvailableMoveCard();
		redavailablemove = android.graphics.Color.red(_color_availablemove_card) / 255.0f;
		blueavailablemove = android.graphics.Color.blue(_color_availablemove_card) / 255.0f;
		greenavailablemove = android.graphics.Color.green(_color_availablemove_card) / 255.0f;

		this.sprite = new CustomSprite(0, 0, textregion) {
			boolean mGrabbed = false;
			// The outer `posX` is still 0 when this initialiser runs; the value is overwritten on
			// each press that passes the checks.
			private int _posX = (int)CardSlotView.this.posX;
			private int _posY = (int)CardSlotView.this.posY;
			// Press point in scene coordinates, the reference for the grab distance.
			private float _downX = 0;
			private float _downY = 0;
			// Time of the last release; it starts at 0, so the first press always resets both
			// counters.
			long tsPrevious = 0;			

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				final CardSlot cardslot = CardSlotView.this.sphere.getCardSlot(cardSlotNumber);					
				switch (pSceneTouchEvent.getAction()) {
				case TouchEvent.ACTION_DOWN:			
					// Called on every press, before any check on the card.
					CardSlotView.this.sceneParameters.anyAction();

					if (cardslot != null) {										
						final int freepower = cardslot.getFreePower();

						// Only a face-up, visible card responds, and only while actions are
						// enabled.
						if (freepower == 0 && this.mVisible && CardSlotView.this.sceneParameters.isEnableActions()) {
							long ts = System.currentTimeMillis();
							// A press more than 1000 ms after the last release starts a new
							// sequence.
							if( (ts - tsPrevious) > 1000){//available only 1 sec
								CardSlotView.this.counterDoubleDownClick = 0;
								CardSlotView.this.counterDoubleUpClick = 0;
							}
							CardSlotView.this.counterDoubleDownClick++;


							// The sprite's top-left at press time is the reference for the
							// snap-back distance; the press point is the reference for the grab.
							_posX = (int)getX();
							_posY = (int)getY();
							_downX = pSceneTouchEvent.getX();
							_downY = pSceneTouchEvent.getY();

							CardSlotView.this.sceneParameters.setLastCardSlotView(CardSlotView.this);
						}
					}
					break;
				case TouchEvent.ACTION_UP:
					// Release handling is not gated like press and move, so it runs for hidden or
					// face-down cards too.
					long ts = System.currentTimeMillis();

					Debug.d("counterDoubleUpClick : " + CardSlotView.this.counterDoubleUpClick);
					// Only the release of a press that started a gesture counts toward a double tap.
					if (CardSlotView.this.counterDoubleUpClick < CardSlotView.this.counterDoubleDownClick) CardSlotView.this.counterDoubleUpClick++;

					// Trace: release at t=0, press at 400, release at 700 makes both counters 2,
					// so a double-click move is tried. If that move fails, handling falls through
					// to the drop or click logic below. `tsPrevious` is updated in both branches,
					// so the window runs from release to release.
					if( (ts - tsPrevious) <= 1000){//available only 1 sec
						Debug.d("ts - tsPrevious <= 1000 : ");
						Debug.d("this.mGrabbed : " + this.mGrabbed);

						this.tsPrevious = ts;
						// Both counters are cleared before the attempt, whatever its outcome.
						if(CardSlotView.this.counterDoubleUpClick == 2){
							CardSlotView.this.counterDoubleUpClick = 0;
							CardSlotView.this.counterDoubleDownClick = 0;							
							if(CardSlotView.this.sceneParameters.tryToMoveByDoubleClick()){
								this.mGrabbed = false;
								this.setScale(1.0f);
								break;
							}
						}
					}else{
						this.tsPrevious = ts;
					}

					if (this.mGrabbed) {
						this.mGrabbed = false;
						this.setScale(1.0f);
	
						// Drop point read from the sprite; the holder is looked up for the card's
						// rectangle at that point.
						posX = (int)getX();
						posY = (int)getY();

						CardHolderView chv = CardSlotView.this.sceneParameters.getPlaceHolder(posX, posY, width, height);

						if(chv != null){
							if(cardslot != null){
								CardSlotHolder csh = chv.getCardSlotHolder();							
								Controller controller = sceneParameters.getController();
								// `tryMove` checks the move and `move` applies it. The
								// `setPosition` below is the sprite's own, so the outer `posX` and
								// `posY` keep the drop point, not the holder position.
								if(controller.tryMove(cardslot, csh)){
									controller.move(cardslot, csh);
									final CustomSceneView scene = CardSlotView.this.sceneParameters.getScene();
									scene.setHighestDepth(this);
									this.setPosition(chv.getPosX(), chv.getPosY());
								}else{

									// Distance is measured from the sprite's top-left at press
									// time. A drag of 30 px right and 40 px down gives 2500 >
									// 2304, which starts the home move; 30 by 30 gives 1800, which
									// snaps back.
									int square = ((posX - _posX)*(posX - _posX)) + ((posY - _posY)*(posY - _posY));

									if(square > squareHeight){
										CardSlot cs = getCardSlot();
										if(cs != null){
											CardSlotView.this.sceneParameters.startAutoHomeMove(CardSlotView.this);
										}else{
											this.mGrabbed = false;
											this.setScale(1.0f);												
										}
										break;
									}

									this.setPosition(initialX, initialY);
								}
							}else{							
								// Same distance rule when the card slot is gone.
								int square = ((posX - _posX)*(posX - _posX)) + ((posY - _posY)*(posY - _posY));
								if(square > squareHeight){	
									CardSlotView.this.sceneParameters.startAutoHomeMove(CardSlotView.this);
									break;
								}
								this.setPosition(initialX, initialY);
							}
						}else{							
							// Same distance rule when no holder lies under the card.
							int square = ((posX - _posX)*(posX - _posX)) + ((posY - _posY)*(posY - _posY));
							if(square > squareHeight){	
								CardSlotView.this.sceneParameters.startAutoHomeMove(CardSlotView.this);
								break;
							}
							this.setPosition(initialX, initialY);
						}						
					}else{//one click

						// A release that did not grab counts as a click on the holder under the
						// card; with no holder, nothing happens.
						posX = (int)getX();
						posY = (int)getY();

						CardHolderView chv = CardSlotView.this.sceneParameters.getPlaceHolder(posX, posY, width, height);

						if(chv != null){							
							CardSlotView.this.sceneParameters.tryToMoveByClick(chv);
						}
					}
					break;
				case TouchEvent.ACTION_MOVE:
					if (cardslot != null) {
						final int freepower = cardslot.getFreePower();

						if (freepower == 0 && this.mVisible && CardSlotView.this.sceneParameters.isEnableActions()) {

							final float _xm = pSceneTouchEvent.getX();
							final float _ym = pSceneTouchEvent.getY();

							// A grab starts only on the first press of a sequence, once the finger
							// is more than 48 px from the press point.
							if (!this.mGrabbed && CardSlotView.this.counterDoubleDownClick == 1) {
								float _square = ((_xm - _downX)*(_xm - _downX)) + ((_ym - _downY)*(_ym - _downY));
								if (_square > squareHeight) {
									this.mGrabbed = true;
									this.setScale(1.2f);
								}
							}

							if (this.mGrabbed) {
								final CustomSceneView scene = CardSlotView.this.sceneParameters.getScene();
								scene.setHighestDepth(this);
								// Keeps the card centred on the finger; the halves use integer
								// division.
								this.setPosition(pSceneTouchEvent.getX() - CardSlotView.this.width / 2, pSceneTouchEvent.getY() - CardSlotView.this.height / 2);
							}
						}
					}
					break;
				}
				return true;
			}
		};
		this.sprite.setSize(this.width, this.height);

		// The slot must exist when the view is built, since its grid point is read without a null
		// check; the first two entries of the returned array are x and y.
		final int[] rect = this.sceneParameters.getGridRect(pSphere.getCardSlot(pCardSlotNumber).getPoint());
		float pX = rect[0];
		float pY = rect[1];

		initialX = (int)pX;
		initialY = (int)pY;

		this.sprite.setPosition(pX, pY);
		// Starts hidden and unregistered for touch; `setVisible(true)` shows it and registers it.
		this.sprite.setVisible(false);
		this.sprite.setIndex(this.index);

		this.sceneParameters.getScene().attachChild(this.sprite);
	}	

	public CardSlot getCardSlot() {
		return this.sphere.getCardSlot(this.cardSlotNumber);
	}

	public void setVisible(boolean pVisible) {
		// Visibility changes only while the slot exists, but touch registration always follows
		// pVisible.
		final CardSlot cardslot = this.sphere.getCardSlot(this.cardSlotNumber);
		if (cardslot != null) {
			this.sprite.setVisible(pVisible);
		}

		if (pVisible) {
			this.sceneParameters.getScene().registerTouchArea(this.sprite);
			} else {
				this.sceneParameters.getScene().unregisterTouchArea(this.sprite);
			}
	}

	public int getPosX() {
		return this.posX;
	}

	public int getPosY() {
		return this.posY;
	}

	/**
	 * Keeps `posX` and `posY` in step with the sprite; moves made inside the touch handler set the
	 * sprite directly and skip this.
	 */
	public void setPosition(float pX, float pY) {
		this.posX = (int)pX;
		this.posY = (int)pY;
		this.sprite.setPosition(pX, pY);
	}	

	/**
	 * Sets the face immediately with no animation, unlike `update`.
	 */
	public void updateInit() { 
		final CardSlot cardslot = this.sphere.getCardSlot(this.cardSlotNumber);
		if (cardslot != null) { 
			final int freepower = cardslot.getFreePower();
			if (freepower == 0) { 
				this.index = 1;
			} else { 
				this.index = 0;
			}

			this.setIndex(this.index); 
		} 
	}

	public void update() {
		final CardSlot cardslot = this.sphere.getCardSlot(this.cardSlotNumber);
		if (cardslot != null) {						
			final int freepower = cardslot.getFreePower();
			openCard(freepower == 0);
		}
	}

	private void openCard(boolean faceUp){
		// Animates only when the wanted face differs from the current frame; for example, index 0
		// with free power 0 starts the opening animation.
		if (faceUp != (this.index == 1) ) {
			this.sceneParameters.setCardOpenAnimation(this, faceUp);
		}
	}

	public void setIndex(int index) {
		this.index = index;
		this.sprite.setIndex(index); 
	}	

	public void setScaleX(float sdx) { 
		this.sprite.setScaleX(sdx);
	}	

	@Override
	public void setAlpha(float alpha) {		
		Utils.animateAvailableGo(this.sprite, redavailablemove, greenavailablemove, blueavailablemove, alpha);
	}

	public void setLast() {
		// Arguments go in red, green, blue order; `release` restores white, which removes the
		// tint.
		sprite.setColor(red, green, blue, 1);
	}

	public void release() {
		sprite.setColor(1, 1, 1, 1);
	}

	public IEntity getEntity() {
		return this.sprite;
	}

	/**
	 * Lets other code cancel a double-click sequence that is in progress.
	 */
	public void resetClicks() {
		this.counterDoubleDownClick = 0;
		this.counterDoubleUpClick = 0;
	}	
}
