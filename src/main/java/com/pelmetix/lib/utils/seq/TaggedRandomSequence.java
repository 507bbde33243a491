/*
 * Keeps one RandomSequence for the whole life of the object. Each tag change empties it instead of
 * replacing it, which is why the cast below holds.
 */
package com.pelmetix.lib.utils.seq;

import java.util.Iterator;
import java.util.Set;

public class TaggedRandomSequence<T, E> extends AbstractTaggedSequence<T, E> {
	
	@Override
	protected ISequence<T> onTagChanged(E oldTag, E newTag) {
		
		if (obj != null) {
			obj.clear();
		}		
		else
			obj = new RandomSequence<T>();
		
		return obj;
	}
	
	public void addAll(Iterator<T> it, Set<T> excludeSet) {
		((RandomSequence<T>)obj).addAll(it, excludeSet);
	}
}
