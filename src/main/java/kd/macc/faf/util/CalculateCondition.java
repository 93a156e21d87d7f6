/*
 * A measure condition: a JEXL expression over source fields (dotted names such as account.dc
 * read account attributes). The parsed script and its variable names are kept after first use.
 */
package kd.macc.faf.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;

public class CalculateCondition {

	static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).safe(true).cache(256).create();

	private final String expression;
	private JexlScript script;
	private Set<String> properties;

	public CalculateCondition(String type, String expression) {
		this.expression = expression;
	}

	/** Variable names of the expression, dotted paths joined with ".", in order of appearance. */
	public Set<String> parseProperty() {
		if (properties == null) {
			Set<String> names = new LinkedHashSet<>();
			for (List<String> path : script().getVariables()) {
				names.add(String.join(".", path));
			}
			properties = Collections.unmodifiableSet(names);
		}
		return properties;
	}

	JexlScript script() {
		if (script == null) {
			script = JEXL.createScript(expression);
		}
		return script;
	}
}
