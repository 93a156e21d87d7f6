/*
 * Kinds of measure as stored in pa_measure.measuretype: ordinary measures hold fetched values,
 * calculation measures are derived from other measures.
 */
package kd.macc.faf.enums;

public enum MeasureTypeEnum {
	CALCULATION("2");

	private final String code;

	MeasureTypeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
