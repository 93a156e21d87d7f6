/*
 * Describes a left join to an extra entity: the entity and fields read from it, the left and
 * right join keys, and the field that replaces the left key when the joined rows are regrouped.
 */
package kd.macc.faf.algox;

import java.io.Serializable;

public class FAFJoinLinkInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String entity;
	private final String selectFields;
	private final String leftField;
	private final String rightField;
	private final String replaceGroupField;

	public FAFJoinLinkInfo(String entity, String selectFields, String leftField, String rightField,
			String replaceGroupField) {
		this.entity = entity;
		this.selectFields = selectFields;
		this.leftField = leftField;
		this.rightField = rightField;
		this.replaceGroupField = replaceGroupField;
	}

	public String getEntity() {
		return entity;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public String getLeftField() {
		return leftField;
	}

	public String getRightField() {
		return rightField;
	}

	public String getReplaceGroupField() {
		return replaceGroupField;
	}
}
