/*
 * Mutable boolean holder that can be passed where a callee must set a flag the caller reads
 * afterwards through v, g or s.
 */
package tiny.lib.misc.utils.refs;

import org.jetbrains.annotations.NotNull;

public class BoolRef {

	public  boolean v;
	
	public BoolRef(boolean value) {
		super();
		this.v = value;
	}

	public BoolRef() {
		super();
	}

	public boolean g() {
		return v;
	}

	public void s(boolean value) {
		this.v = value;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean retValue = false;
		if (o instanceof BoolRef) {
			retValue = ((BoolRef) o).v == v;
		} else if (o instanceof Boolean){
			// Boolean.valueOf returns the cached TRUE or FALSE, so this matches those instances by
			// reference.
			retValue = Boolean.valueOf(v) == o;
		}
		return retValue;
	}

	@Override
	public int hashCode() {
		return (v ? 2 : 1);
	}
	@NotNull
	@Override
	public String toString() {
		return String.valueOf(v);
	}

}
