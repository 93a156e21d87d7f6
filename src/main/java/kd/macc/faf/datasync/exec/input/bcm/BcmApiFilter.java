/*
 * One member filter of a consolidation query: a dimension number, a member scope code and the
 * member numbers. Equal when dimension, scope and members are equal.
 */
package kd.macc.faf.datasync.exec.input.bcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BcmApiFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String dimNumber;

	private final String scope;

	private final List<String> val = new ArrayList<>();

	public BcmApiFilter(String dimNumber, String scope) {
		this.dimNumber = dimNumber;
		this.scope = scope;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	/**
	 * The live member list; callers add members to it directly.
	 */
	public List<String> getVal() {
		return val;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BcmApiFilter)) {
			return false;
		}
		BcmApiFilter other = (BcmApiFilter) o;
		return Objects.equals(dimNumber, other.dimNumber) && Objects.equals(scope, other.scope)
				&& val.equals(other.val);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dimNumber, scope, val);
	}
}
