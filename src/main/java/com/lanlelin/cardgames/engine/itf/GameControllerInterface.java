package com.lanlelin.cardgames.engine.itf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The rules of a game built on the engine; GlobalGameActivity drives them and hears back through
 * GameCallbacksInterface. Holders are indexed by their keys.
 */
public interface GameControllerInterface {
	void setCallbacks(GameCallbacksInterface callbacks);

	void setCardInitSize(int width, int height);

	void setGameFieldSize(int width, int height);

	ByteBuffer save();

	void load(ByteBuffer state) throws IOException;

	void newGame(boolean clearCards);

	void continueGame();

	void closeGame();

	void buttonClicked(String tag);

	void increaseTime();

	ArrayList<HolderInterface> getHolders();

	boolean tryToMove(int src, int dst);

	void actionPerformed();
}
