/*
 * Evaluates a measure condition against a context of variable values (dotted names resolve as
 * JEXL antish variables).
 */
package kd.macc.faf.util;

import java.util.Map;

import org.apache.commons.jexl3.MapContext;

public class ConditionExecutor {

	private ConditionExecutor() {
	}

	public static Object exeMeasureCondition(Map<String, Object> ctx, CalculateCondition condition) {
		return condition.script().execute(new MapContext(ctx));
	}
}
