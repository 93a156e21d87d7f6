/*
 * Required roles of a model dimension, as stored in pa_analysismodel.dimension_entry.necessity_dim.
 */
package kd.macc.faf.enums;

public enum DimensionNecessityEnum {
	PERIOD("1"),
	ACCOUNT("2");

	private final String code;

	DimensionNecessityEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
