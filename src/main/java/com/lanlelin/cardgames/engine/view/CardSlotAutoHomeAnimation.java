/*
 * Moves a card slot's sprite to a target position and then notifies listeners. It sleeps between
 * steps, so the calling thread is blocked for the whole move. With animation on, the sprite
 * advances in 20 ms steps and then snaps to the exact target. Each listener added beforehand then
 * gets doAction(csv, true), and finally the scene's resetActions is called for the slot.
 */
package com.lanlelin.cardgames.engine.view;

import com.lanlelin.cardgames.engine.itf.ActionPerformedInterface;
import com.lanlelin.cardgames.engine.itf.SceneParametersInterface;

import java.util.ArrayList;

import org.anddev.andengine.entity.IEntity;

public class CardSlotAutoHomeAnimation implements Runnable {

    private final ArrayList<ActionPerformedInterface> list = new ArrayList<ActionPerformedInterface>();
    private final SceneParametersInterface spi;
    private final CardSlotView csv;
    /**
     * Target position, with x at index 0 and y at index 1.
     */
    private final int[] rect;
    private boolean isAnimation = true;
    private float animation_duration = 250f;

    public CardSlotAutoHomeAnimation(SceneParametersInterface spi, CardSlotView csv, int[] rect, float animation_duration, boolean isAnimation) {
        this.animation_duration = animation_duration;
        this.spi = spi;
        this.csv = csv;
        this.rect = rect;
        this.isAnimation = isAnimation;
    }

    public CardSlotAutoHomeAnimation(SceneParametersInterface spi, CardSlotView csv, int[] rect, boolean isAnimation) {
        this(spi, csv, rect, 250f, isAnimation);
    }

    public void setAnimationDuration(float duration) {
        this.animation_duration = duration;
    }

    @Override
    public void run() {
        IEntity ie = csv.getSprite();
        if (isAnimation) {
            float x = ie.getX();
            float y = ie.getY();
            // Per-step distance: with the default 250 ms and 100 px to go, dx is 8 px. The loop
            // runs 12 times (i below 11.5), covering 96 px before the final snap.
            float dx = (rect[0] - x) * 20 / animation_duration;
            float dy = (rect[1] - y) * 20 / animation_duration;

            for (int i = 0; i < (animation_duration / 20 - 1); i++) {
                x += dx;
                y += dy;
                ie.setPosition(x, y);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }
        }
        ie.setPosition(rect[0], rect[1]);
        for (ActionPerformedInterface actionPerformedInterface : list) {
            actionPerformedInterface.doAction(csv, true);
        }
        spi.resetActions(csv);

    }

    public void addActionPerformedListener(ActionPerformedInterface api) {
        list.add(api);
    }
}
