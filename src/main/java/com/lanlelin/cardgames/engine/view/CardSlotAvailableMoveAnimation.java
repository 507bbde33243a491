/*
 * Blinks the highlight of a move's source and target by feeding them a series of alpha values over
 * about three seconds, skipping whichever end is null. It then tells the scene the backlight is no
 * longer in process.
 */
package com.lanlelin.cardgames.engine.view;

import com.lanlelin.cardgames.engine.itf.AnimationAvailableMoveInterface;
import com.lanlelin.cardgames.engine.itf.SceneParametersInterface;

public class CardSlotAvailableMoveAnimation implements Runnable {

    final SceneParametersInterface spi;
    final AnimationAvailableMoveInterface from;
    final AnimationAvailableMoveInterface to;

    public CardSlotAvailableMoveAnimation(SceneParametersInterface spi, AnimationAvailableMoveInterface from, AnimationAvailableMoveInterface to) {
        this.spi = spi;
        this.from = from;
        this.to = to;
    }


    @Override
    public void run() {
        int totalNeed = 10;
        int i;
        for (i = 0; i < totalNeed; i++) {
            // Ten steps of 150 ms with values falling from 256 to 140.8, then 128, then ten steps
            // rising from 128 to 243.2, and finally 255.
            if (to != null) to.setAlpha((totalNeed - i) * 128f / totalNeed + 128);
            if (from != null) from.setAlpha((totalNeed - i) * 128f / totalNeed + 128);
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
            }
        }
        if (to != null) to.setAlpha(128);
        if (from != null) from.setAlpha(128);

        for (i = 0; i < totalNeed; i++) {
            if (to != null) to.setAlpha(i * 128f / totalNeed + 128);
            if (from != null) from.setAlpha(i * 128f / totalNeed + 128);
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
            }

        }
        if (to != null) to.setAlpha(255);
        if (from != null) from.setAlpha(255);
        spi.showBacklightInProcess(false);
    }
}
