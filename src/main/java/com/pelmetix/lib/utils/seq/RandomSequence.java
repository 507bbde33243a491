package com.pelmetix.lib.utils.seq;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Returns items in shuffled rounds: each item once per round, then a reshuffle.
 */
public class RandomSequence<T> implements ISequence<T> {
	private final ArrayList<T> itemsList = new ArrayList<T>();
	/**
	 * Mirrors itemsList for duplicate checks.
	 */
	private final HashSet<T> items = new HashSet<T>();
	private final Random rnd = new Random();
	private T lastItem;
	/**
	 * Starts at -1 so the first next() moves to index 0.
	 */
	private int itemIndex = -1;
	
	private void shuffle(int startIndex) {
		// Each position above startIndex swaps with a random position from startIndex to itself.
		// With startIndex 0 this is a full Fisher-Yates shuffle. Otherwise positions before
		// startIndex keep their places.
		for (int i = itemsList.size() - 1; i > startIndex; i--) {
			final int j = startIndex + rnd.nextInt(i - startIndex + 1);
			final T tmp = itemsList.get(i);
			itemsList.set(i, itemsList.get(j));
			itemsList.set(j, tmp);
		}
	}
	
	private void addItems(ArrayList<T> list) {
		itemsList.addAll(list);
		shuffle(itemIndex + 1);
	}
	
	/**
	 * Add all but no duplicates
	 * @param it iterator
	 * @param excludeSet items not to add
	 */
	public void addAll(Iterator<T> it, Set<T> excludeSet) {
		if (it != null) {
			ArrayList<T> addItems = null;
			while (it.hasNext()) {
				T t = it.next();
				// Skips nulls, items already held and items in excludeSet. Duplicates within the same
				// iterator are added once, because items is updated immediately.
				if (t != null && !items.contains(t) && (excludeSet == null || !excludeSet.contains(t))) {
					items.add(t);
					if (addItems == null)
						addItems = new ArrayList<T>();

					addItems.add(t); 
				}
			}
			if (addItems != null)
				addItems(addItems);
		}
	}
	
	@Override
	public void addAll(T[] arr) {
		if (arr != null) {
			ArrayList<T> addItems = null;
			for (T t : arr) {
				// Nulls are skipped because next() treats a null item as "nothing", which would
				// return defValue.
				if (t != null && !items.contains(t)) {
					items.add(t); 
					if (addItems == null)
						addItems = new ArrayList<T>();

					addItems.add(t);
				}
			}
			if (addItems != null)
				addItems(addItems);
		}
	}

	@Override
	public void addAll(List<T> list) {
		if (list != null)
			addAll(list.iterator(), null);
	}

	@Override
	public void remove(T item) {
		// Only an item that was present touches the list or cursor.
		if (items.remove(item)) {
			final int index = itemsList.indexOf(item);
			if (index >= 0) {
				// Shifts the cursor back so the next call still returns the item that followed the
				// removed one.
				if (index <= itemIndex)
					itemIndex--;

				itemsList.remove(index);
			}
		}
	}

	@Override
	public T next(T defValue) {
		final int max = itemsList.size();
		itemIndex++;
		// End of a round, or an empty list: restart at 0 with a fresh order.
		if (itemIndex >= max) {
			itemIndex = 0;
			shuffle(0);
			// Stops the item returned last from coming up again first in the new round. For
			// example, with 3 items and B last, the order B,A,C becomes C,A,B.
			if (max > 1 && itemsList.get(0).equals(lastItem)) {
				itemsList.set(0, itemsList.get(max - 1));
				itemsList.set(max - 1, lastItem); 
			}
		}

		// With an empty list max is 0, so lastItem becomes null, defValue is returned and the
		// cursor goes back to where a fresh sequence starts.
		lastItem = itemIndex >= max ? null : itemsList.get(itemIndex);
		if (max == 0) itemIndex = -1;
		return lastItem != null ? lastItem : defValue;
	}
	
	@Override
	public T next() {
		return next(null);
	}

	@Override
	public T last() {
		return lastItem == null ? null : lastItem;
	}

	@Override
	public void clear() {
		items.clear();
		itemsList.clear();
		itemIndex = -1;
		lastItem = null;
	}

	@Override
	public boolean isEmpty() {
		return itemsList.isEmpty();
	}

	@Override
	public int size() {
		return itemsList.size();
	}
}
