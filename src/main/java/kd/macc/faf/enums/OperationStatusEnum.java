/*
 * Operation status of model rows; UNUSED marks rows not yet taken up.
 */
package kd.macc.faf.enums;

public enum OperationStatusEnum {
	UNUSED("0");

	private final String code;

	OperationStatusEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
