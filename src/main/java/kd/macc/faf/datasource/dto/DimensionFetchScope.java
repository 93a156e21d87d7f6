/*
 * The members to fetch for one consolidation dimension, bound from a data source's JSON filter
 * setting ({"dimNumber": .., "members": [{"number": .., "scope": ..}]}).
 */
package kd.macc.faf.datasource.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DimensionFetchScope implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dimNumber;

	private List<MemberScope> members = new ArrayList<>();

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public List<MemberScope> getMembers() {
		return members;
	}

	public void setMembers(List<MemberScope> members) {
		this.members = members;
	}
}
