/*
 * How a sync or summary run selects time: by period ids or by a start and end date.
 */
package kd.macc.faf.enums;

public enum TimeTypeEnum {
	PERIOD("1");

	private final String code;

	TimeTypeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
