/*
 * Kinds of data source a sync scheme reads from; the code is stored in pa_datasourceconfig.sourcetype
 * and doubles as the source form id written on synced detail rows.
 */
package kd.macc.faf.enums;

public enum DataSourceTypeEnum {
	BCM("bcm"),
	GLBALANCE("gl_balance");

	private final String code;

	DataSourceTypeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public String getFormId() {
		return code;
	}
}
