package com.lanlelin.cardgames.engine.itf;

import com.privivio.brickspidersolitaire.view.IAnimationAvailableMove;

/**
 * The engine's name for a view whose transparency an available-move animation sets.
 */
public interface AnimationAvailableMoveInterface extends IAnimationAvailableMove {
}
