/*
 * Small shared utilities.
 */
package kd.macc.faf.common;

public class FAFUtils {

	private FAFUtils() {
	}

	/**
	 * Unchecked cast to whatever type the call site expects.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cast(Object obj) {
		return (T) obj;
	}
}
