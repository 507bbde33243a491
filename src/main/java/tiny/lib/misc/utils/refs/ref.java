/*
 * Generic mutable holder for one value of type E, letting a callee store a result the caller reads
 * back through v or g.
 */
package tiny.lib.misc.utils.refs;

import org.jetbrains.annotations.NotNull;

public class ref<E> {

	public  E v;
	
	public ref() {
		v = null;
	}

	public ref(E value) {
		super();
		this.v = value;
	}

	public E g() {
		return v;
	}

	public void s(E value) {
		this.v = value;
	}
	
	@NotNull
	public String toString() {
		return v == null ? "null" : v.toString();
	}
	
	public boolean equals(Object o) {
		boolean retValue = false;
		if (o instanceof ref) {
			// Equal when both hold the same reference, including both null, or when v.equals the
			// other value.
			retValue = (((ref<?>)o).v == v) || (v != null && v.equals(((ref<?>)o).v));
		}
		return retValue;
	}

	@Override
	public int hashCode() {
		// Without a value, all refs share the same hash, matching equals.
		return v == null ? 0 : v.hashCode();
	}

}
