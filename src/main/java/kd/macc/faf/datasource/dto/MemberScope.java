/*
 * One member of a fetch scope: the member number and its scope code (e.g. "10" for the member
 * itself). Bound from the JSON filter setting of a data source.
 */
package kd.macc.faf.datasource.dto;

import java.io.Serializable;

public class MemberScope implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;

	private String scope;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
