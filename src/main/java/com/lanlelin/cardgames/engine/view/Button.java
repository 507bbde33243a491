/*
 * Pairs a tag and a set of texture regions with a clickable square sprite. initSprite must run
 * before getSprite or setEnabled is used, because setEnabled switches the sprite's texture index
 * (0 enabled, 1 disabled). A press followed by a release on the sprite calls clickButton on the
 * scene parameters with the sprite's tag. This happens only while this button is enabled and the
 * scene reports actions enabled.
 */
package com.lanlelin.cardgames.engine.view;

import com.lanlelin.cardgames.engine.itf.SceneParametersInterface;

import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class Button {


    private final SceneParametersInterface sceneParameters;
    CustomSprite sprite = null;
    String tag;
    TextureRegion[] textures;
    private boolean enabled = true;

    public Button(SceneParametersInterface sceneParameters, String tag, TextureRegion[] textures) {
        this.sceneParameters = sceneParameters;
        this.tag = tag;
        this.textures = textures;
    }

    public CustomSprite getSprite() {
        return sprite;
    }

    public void setSprite(CustomSprite sprite) {
        this.sprite = sprite;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public TextureRegion[] getTextures() {
        return textures;
    }

    public void setTextures(TextureRegion[] textures) {
        this.textures = textures;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
        getSprite().setIndex(enable ? 0 : 1);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void initSprite(float posX, float posY, int width, int height, TextureRegion[] textures, String tag) {

        // the sprite is square; height is not used
        this.sprite = new CustomSprite(posX, posY, width, width, textures, tag) {
            // Set on press, so a release only counts as a click when the press also landed on this
            // sprite.
            boolean mGrabbed = false;
            CustomSprite self = this;

            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        mGrabbed = true;
                        break;
                    case TouchEvent.ACTION_UP:
                        if (mGrabbed) {
                            mGrabbed = false;
                            // The tag comes from the sprite, which initSprite receives separately,
                            // not from this Button's tag field.
                            String tagName = self.getTag();
                            if (Button.this.isEnabled() && Button.this.sceneParameters.isEnableActions()) {
                                Button.this.sceneParameters.clickButton(tagName);
                            }
                        }
                        break;
                }
                // Every touch is consumed, including moves and clicks while disabled.
                return true;
            }
        };
    }


}
