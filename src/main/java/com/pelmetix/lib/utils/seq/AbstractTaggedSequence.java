/*
 * Forwards each sequence call to the ISequence that the tag hook returns, so the delegate can
 * change whenever the tag does.
 */
package com.pelmetix.lib.utils.seq;

import java.util.List;

public abstract class AbstractTaggedSequence<T, E> extends AbstractTaggedContainer<ISequence<T>, E> {
	
	@Override
	protected abstract ISequence<T> onTagChanged(E oldTag, E newTag);

	@SuppressWarnings("unchecked")
	public void addAll(T[] arr) {
		obj.addAll(arr);
	}

	public void remove(T item) {
		obj.remove(item);
	}

	public boolean isEmpty() {
		return obj.isEmpty();
	}

	public void clear() {
		obj.clear();
		// This calls onTagChanged with the old tag and null, unless the tag was already null.
		setTag(null);
	}
	
	public void addAll(List<T> list) {
		obj.addAll(list);
	}
	
	public T last() {
		return obj.last();
	}
	
	public T next() {
		return obj.next();
	}
	
	public T next(T defValue) {
		return obj.next(defValue);
	}
	
	public int size() {
		return obj.size();
	}
}
