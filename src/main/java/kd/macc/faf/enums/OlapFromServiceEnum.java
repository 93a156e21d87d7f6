/*
 * Services that model data can come from; the code is written as the source form id of synced
 * detail rows.
 */
package kd.macc.faf.enums;

public enum OlapFromServiceEnum {
	BCM("bcm");

	private final String code;

	OlapFromServiceEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
