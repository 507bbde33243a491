/*
 * Numbered stack of card slots. getPop and getPeek return null on an empty stack instead of
 * throwing EmptyStackException, and getHolder hands out the live stack.
 */
package com.privivio.spherespyder.model;

import java.util.Stack;

public class CardSlotHolder {
	
	private Stack<CardSlot> holder = new Stack<CardSlot>();
	private int number;

	public CardSlotHolder(int num) {
		this.number = num;
	}
	
	public CardSlot getPop() {
		return (!holder.empty())? holder.pop(): null;
	}
	public CardSlot getPeek() {
		return (!holder.empty())? holder.peek(): null;
	}
	public void addCardSlot(CardSlot cs) {
		holder.push(cs);
	}

	public int getNumber() {
		return number;
	}

	public void clear() {
		holder.clear();
	}

	public Stack<CardSlot> getHolder() {
		return holder;
	}

	
}
