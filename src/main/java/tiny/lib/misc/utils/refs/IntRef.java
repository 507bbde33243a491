/*
 * Mutable int holder so a callee can hand back a count or index through v; it equals other IntRefs
 * or Integers holding the same value.
 */
package tiny.lib.misc.utils.refs;

import org.jetbrains.annotations.NotNull;

public class IntRef {

	public  int v;
	
	public IntRef(int value) {
		super();
		this.v = value;
	}

	public IntRef() {
	}

	public int g() {
		return v;
	}

	public void s(int value) {
		this.v = value;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean retValue = false;
		if (o instanceof IntRef) {
			retValue = ((IntRef) o).v == v;
		} else if (o instanceof Integer){
			retValue = ((Integer)v).equals(o);
		}
		return retValue;
	}

	@Override
	public int hashCode() {
		// The value is its own hash, e.g. 7 hashes to 7.
		return v;
	}
	
	@NotNull
	@Override
	public String toString() {
		return String.valueOf(v);
	}

}
