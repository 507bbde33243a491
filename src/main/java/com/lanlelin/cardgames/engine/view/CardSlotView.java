/*
 * Draws one card slot as a touchable sprite and turns touches into single clicks, double clicks,
 * click-to-move requests and drags, reporting them to the card slot and the scene parameters. The
 * constructor places the sprite at the holder's position, shifted by the slot's index according to
 * the holder's orientation. It also converts the selection and available-move colors into 0..1
 * channel values. The click counters and the last release time are shared with the sprite's touch
 * handler to pair presses into double clicks.
 */
package com.lanlelin.cardgames.engine.view;

import com.lanlelin.cardgames.engine.itf.AnimationAvailableMoveInterface;
import com.lanlelin.cardgames.engine.itf.CardSlotInterface;
import com.lanlelin.cardgames.engine.itf.HolderInterface;
import com.lanlelin.cardgames.engine.itf.SceneParametersInterface;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.util.GLHelper;

import tiny.lib.log.L;

public class CardSlotView implements AnimationAvailableMoveInterface {

    private final float width;
    private final float height;
    /**
     * Squared drag threshold, (height/2)^2, compared with a squared distance so no square root is
     * needed; a 100 px high card gives 2500, so the finger must move more than 50 px.
     */
    private final int squareHeight;
    private final SceneParametersInterface sceneParameters;
    private final CardSlotInterface cardSlot;
    private final CustomSprite sprite;
    private boolean canMoveHolder;
    /**
     * Sprite position recorded at the last drop; it is 0 until the first drag ends and is also
     * passed to tryToMoveByClick on each press.
     */
    private int posX;
    private int posY;
    /**
     * Starts as the given cardTextureIndex; update then keeps it at 1 for a hidden card and 0
     * otherwise.
     */
    private int index = 0;
    /**
     * Presses and releases counted within one click sequence; a press more than 500 ms after
     * tsPrevious starts a new sequence.
     */
    private int counterDoubleDownClick = 0;
    private int counterDoubleUpClick = 0;
    /**
     * Time of the last release, or 0 after actionPerformed, which makes the next press start a new
     * sequence.
     */
    private long tsPrevious = 0;
    private float red;
    private float blue;
    private float green;
    private float redavailablemove;
    private float blueavailablemove;
    private float greenavailablemove;

    public CardSlotView(final SceneParametersInterface sceneParameters, HolderInterface holderInterface, CardSlotInterface cardSlot, TextureRegion[] textregion, int cardTextureIndex) {

        this.cardSlot = cardSlot;

        this.sceneParameters = sceneParameters;
        int _color = this.sceneParameters.getColorSelectedCard();
        this.red = android.graphics.Color.red(_color) / 255.0f;
        this.blue = android.graphics.Color.blue(_color) / 255.0f;
        this.green = android.graphics.Color.green(_color) / 255.0f;
        int _color_availablemove_card = this.sceneParameters.getColorAvailableMoveCard();
        this.redavailablemove = android.graphics.Color.red(_color_availablemove_card) / 255.0f;
        this.blueavailablemove = android.graphics.Color.blue(_color_availablemove_card) / 255.0f;
        this.greenavailablemove = android.graphics.Color.green(_color_availablemove_card) / 255.0f;
        this.index = cardTextureIndex;

        this.width = cardSlot.getWidth();
        this.height = cardSlot.getHeight();
        this.squareHeight = (int) ((cardSlot.getHeight() * cardSlot.getHeight()) / 4f);
        this.canMoveHolder = cardSlot.isCanMoveHolder();
        int[] offsets = holderInterface.getOffsetOrientation();

        int spriteX = holderInterface.getX();
        int spriteY = holderInterface.getY();

        // Position within the holder, counted from 1, so slots 0 and 1 both sit at the holder's
        // origin. In a landscape holder with offsets[0] of 20, slot 4 shifts 60 px right. In
        // HORZ_CROSS the same slot shifts only 20, because an odd offset takes one step and an
        // even offset takes none.
        int curOffset = this.cardSlot.getIndex() - 1;
        if (curOffset < 0) curOffset = 0;

        if (holderInterface.getOrientation() != HolderOrientationType.NONE) {
            if (holderInterface.getOrientation() == HolderOrientationType.LANDSCAPE) {
                spriteX = (spriteX + offsets[0] * curOffset);
                this.sceneParameters.updateHolderRectangle(holderInterface.getKey(), spriteX, spriteY, (int) holderInterface.getWidth(), (int) holderInterface.getHeight());
            } else if (holderInterface.getOrientation() == HolderOrientationType.PORTRAIT) {
                spriteY = spriteY + offsets[1] * curOffset;
                this.sceneParameters.updateHolderRectangle(holderInterface.getKey(), spriteX, spriteY, (int) holderInterface.getWidth(), (int) holderInterface.getHeight());
            } else if (holderInterface.getOrientation() == HolderOrientationType.HORZ_CROSS) {

                spriteX = spriteX + offsets[0] * (curOffset % 2);
                this.sceneParameters.updateHolderRectangle(holderInterface.getKey(), spriteX, spriteY, (int) holderInterface.getWidth(), (int) holderInterface.getHeight());
            }
        }
        // The sprite takes the holder's width and height. The width and height fields, which come
        // from the card slot, are used to center the sprite under the finger while dragging.
        this.sprite = new CustomSprite(spriteX, spriteY, holderInterface.getWidth(), holderInterface.getHeight(), textregion) {
            boolean mGrabbed = false;
            private int _posX = 0;
            private int _posY = 0;

            private final int click_duration = 500;

            @Override
            protected void onInitDraw(GL10 pGL) {
                super.onInitDraw(pGL);
                GLHelper.enableDither(pGL);
            }

            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
                                         float pTouchAreaLocalY) {
                long ts;
                switch (pSceneTouchEvent.getAction()) {

                    case TouchEvent.ACTION_DOWN:
                        if (!sceneParameters.isEnableActions()) break;
                        sceneParameters.anyAction();

                        ts = System.currentTimeMillis();
                        if (ts - tsPrevious > click_duration) {
                            counterDoubleDownClick = 0;
                            counterDoubleUpClick = 0;
                        }
                        counterDoubleDownClick++;

                        // The press point is the origin for the drag threshold.
                        _posX = (int) pSceneTouchEvent.getX();
                        _posY = (int) pSceneTouchEvent.getY();


                        // A successful click-to-move zeroes the press counter, which blocks both
                        // the single click on release and the start of a drag.
                        if (sceneParameters.tryToMoveByClick(CardSlotView.this, posX, posY)) {
                            counterDoubleDownClick = 0;
                        } else if (canMoveHolder && CardSlotView.this.cardSlot.isCanMove()) {
                            CardSlotSelectParams cssp = CardSlotView.this.cardSlot.getSelectParams();
                            // A slot that cannot be selected also has its press counter zeroed, so
                            // it can be neither dragged nor single-clicked.
                            if (cssp.IsCanSelected) {
                                sceneParameters.setLastCardSlotView(CardSlotView.this);
                            } else
                                counterDoubleDownClick = 0;
                        }
                        break;

                    case TouchEvent.ACTION_UP:
                        // Release is handled even while actions are disabled. In a double click, a
                        // press at 0 ms resets the counters (down 1). The release at 100 ms fires
                        // onSingleClick and, being over 500 ms from tsPrevious, just records 100.
                        // A press at 300 ms keeps the counters (down 2). The release at 400 ms is
                        // the second release within 500 ms of 100, so onDoubleClick runs and the
                        // break skips drop handling.
                        ts = System.currentTimeMillis();
                        L.d("counterDoubleUpClick : " + counterDoubleUpClick);

                        counterDoubleUpClick++;
                        if (CardSlotView.this.cardSlot.isCanClick() && counterDoubleDownClick == 1) {
                            CardSlotView.this.cardSlot.onSingleClick();
                        }
                        if (ts - tsPrevious <= click_duration) {//Double Click work
                            L.d("ts - tsPrevious <= 1000 : ");
                            L.d("this.mGrabbed : " + this.mGrabbed);
                            tsPrevious = ts;
                            if (counterDoubleUpClick == 2) {
                                L.d("Double Click : ");
                                counterDoubleUpClick = 0;
                                counterDoubleDownClick = 0;

                                CardSlotView.this.cardSlot.onDoubleClick();

                                this.setScale(1);
                                break;
                            }
                        } else {
                            tsPrevious = ts;
                        }


                        // Only a drag started in ACTION_MOVE ends here; the drop point is the
                        // sprite's top-left corner, stored in posX and posY for tryToMove.
                        if (this.mGrabbed) {
                            this.mGrabbed = false;
                            this.setScale(1);

                            posX = (int) getX();
                            posY = (int) getY();
                            sceneParameters.tryToMove(CardSlotView.this, posX, posY);

                        }
                        break;


                    case TouchEvent.ACTION_MOVE:
                        if (!sceneParameters.isEnableActions()) break;
                        if (!canMoveHolder || !CardSlotView.this.cardSlot.isCanMove())
                            break;

                        float _xm = pSceneTouchEvent.getX();
                        float _ym = pSceneTouchEvent.getY();
                        // Only the first press of a sequence can start a drag, and only once the
                        // finger is farther than half the card height from the press point.
                        if (!mGrabbed && counterDoubleDownClick == 1) {
                            float _square = (_xm - _posX) * (_xm - _posX) + (_ym - _posY) * (_ym - _posY);
                            if (_square > squareHeight) {
                                mGrabbed = true;
                                CardSlotView.this.setHighest();
                                sceneParameters.setLastCardSlotView(CardSlotView.this);
                                this.setScale(1.2f);
                            }
                        }

                        if (mGrabbed) {
                            setPosition(pSceneTouchEvent.getX() - width / 2, pSceneTouchEvent.getY() - height / 2);
                        }
                        break;
                }

                return true;
            }
        };

        this.sprite.setIndex(this.index);
    }

    public void setHighest() {
        CustomSceneView scene = sceneParameters.getScene();
        scene.setHighestDepth(this.getSprite());
    }

    public CardSlotInterface getCardSlot() {
        return cardSlot;
    }

    public CustomSprite getSprite() {
        return this.sprite;
    }

    /**
     * Switches the texture only when the hidden state changes, and refreshes canMoveHolder from
     * the slot.
     */
    public void update() {
        this.canMoveHolder = cardSlot.isCanMoveHolder();
        int index = this.index;
        int index2 = this.cardSlot.isHideCard() ? 1 : 0;
        if (index != index2) {
            this.sprite.setIndex(index2);
            this.index = index2;
        }
    }

    public void actionPerformed() {
        tsPrevious = 0;
    }

    public void setLast() {
        this.sprite.setColor(red, green, blue, 1.0f);


    }

    public void release() {
        this.sprite.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Places the sprite at the holder's own origin, without the per-index offset the constructor
     * adds.
     */
    public void globalupdate() {
        update();
        HolderInterface _holder = cardSlot.getParentHolderInstance();
        sprite.setPosition(_holder.getX(), _holder.getY());
    }

    @Override
    public void setAlpha(float _alpha) {
        animateAvailableGo(sprite, redavailablemove, greenavailablemove, blueavailablemove, _alpha);
    }

    /**
     * Only the parity of the truncated alpha is used. An even value tints with the given color and
     * an odd one resets to white, so 256 tints and 243.2 clears, while the alpha channel itself
     * stays 1.
     */
    static public void animateAvailableGo(Sprite sp, float r, float g, float b, float _alpha) {

        int koef = (int) (_alpha);
        if (koef % 2 == 0) {
            sp.setColor(r, g, b, 1.0f);
        } else {
            sp.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }


}//End of CardSlotView
