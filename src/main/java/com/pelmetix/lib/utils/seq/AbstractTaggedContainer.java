/*
 * Holds one value that the subclass hook rebuilds on every tag change. The constructor calls the
 * hook once with two nulls, before any subclass field initializers have run.
 */
package com.pelmetix.lib.utils.seq;

public abstract class AbstractTaggedContainer<T, E> {
	private E tag;
	protected T obj;
	
	public AbstractTaggedContainer() {
		obj = onTagChanged(null, null);
	}
	
	protected abstract T onTagChanged(E oldTag, E newTag);
	
	/** Set tag for seq */
	public boolean setTag(E tag) {
		boolean r = false;
		// The reference test runs before equals, so equals is never called on a null tag. Setting
		// an equal tag does nothing and returns false.
		if (tag != this.tag && (tag == null || !tag.equals(this.tag))) {
			E oldTag = this.tag;
			this.tag = tag;
			obj = onTagChanged(oldTag, tag);
			r = true;
		}
		return r;
	}
	
	/** Return current tag */
	public E getTag() {
		return tag;
	}
	
	public T get() {
		return obj;
	}
}
