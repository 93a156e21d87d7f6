/*
 * Entity numbers of an analysis model's tables: the summary entity is the table number without its
 * "t_" prefix, the detail entity adds "_d".
 */
package kd.macc.faf.util;

public class AnalysisModelUtil {

	private AnalysisModelUtil() {
	}

	public static String buildEntityNumber(String tablenumber) {
		return tablenumber != null && tablenumber.startsWith("t_") ? tablenumber.substring(2) : tablenumber;
	}

	public static String buildDetailEntityNumber(String tablenumber) {
		return buildEntityNumber(tablenumber) + "_d";
	}
}
