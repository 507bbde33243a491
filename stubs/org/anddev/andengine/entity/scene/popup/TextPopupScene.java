// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.scene.popup;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.font.Font;

/** Shows a text centred over its parent scene for a time, then goes and runs its runnable. */
public class TextPopupScene extends CameraScene {
    private final Text mText;

    public TextPopupScene(Camera pCamera, final Scene pParentScene, Font pFont, String pText, float pDurationSeconds,
            final Runnable pRunnable) {
        super(pCamera);
        setBackgroundEnabled(false);
        mText = new Text(0, 0, pFont, pText);
        mText.setPosition((pCamera.getWidth() - mText.getWidth()) / 2, (pCamera.getHeight() - mText.getHeight()) / 2);
        attachChild(mText);
        pParentScene.setChildScene(this, false, true, true);
        registerUpdateHandler(new TimerHandler(pDurationSeconds, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                unregisterUpdateHandler(pTimerHandler);
                pParentScene.clearChildScene();
                if (pRunnable != null) pRunnable.run();
            }
        }));
    }

    public Text getText() {
        return mText;
    }
}
