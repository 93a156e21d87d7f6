/*
 * Where a summary run comes from: a data sync or a data import.
 */
package kd.macc.faf.enums;

public enum FAFSummarySceneEnum {
	SYNC_DATA, IMPORT_DATA
}
