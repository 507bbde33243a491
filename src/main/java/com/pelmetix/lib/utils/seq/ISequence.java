package com.pelmetix.lib.utils.seq;

import java.util.List;

/**
 * Items handed out one by one, each once before any repeats.
 */
public interface ISequence<T> {
	void addAll(T[] arr);

	void addAll(List<T> list);

	void remove(T item);

	T next(T defValue);

	T next();

	T last();

	void clear();

	boolean isEmpty();

	int size();
}
