/*
 * Builds the ORM inputs that read an entity under a list of filters: one input by default, or,
 * after split(field), one input per distinct value of that field under the filters.
 */
package kd.macc.faf.datasync.exec.input.sum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GroupSplitInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ALGO_KEY = "faf.groupSplitInput";

	private final String entity;
	private final String selectFields;
	private final List<QFilter> qFilters = new ArrayList<>();
	private String splitField;
	private List<Object> splitValues;

	public GroupSplitInput(String entity, String selectFields) {
		this.entity = entity;
		this.selectFields = selectFields;
	}

	/**
	 * The live filter list; callers add to it.
	 */
	public List<QFilter> getqFilters() {
		return qFilters;
	}

	/**
	 * Reads the distinct values of the field under the current filters; a blank field or no
	 * values leaves the single unsplit input.
	 */
	public void split(String field) {
		if (StringUtils.isBlank(field)) {
			return;
		}
		Set<Object> values = new LinkedHashSet<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, entity, field,
				qFilters.toArray(new QFilter[0]), null)) {
			for (Row row : ds) {
				values.add(row.get(0));
			}
		}
		if (!values.isEmpty()) {
			this.splitField = field;
			this.splitValues = new ArrayList<>(values);
		}
	}

	public Input[] getInputs() {
		if (splitValues == null) {
			return new Input[] { new OrmInput(ALGO_KEY, entity, selectFields, qFilters.toArray(new QFilter[0])) };
		}
		Input[] inputs = new Input[splitValues.size()];
		for (int i = 0; i < inputs.length; i++) {
			Object value = splitValues.get(i);
			// The shared filters are not changed; each input gets its own value condition.
			List<QFilter> filters = new ArrayList<>(qFilters);
			filters.add(value == null ? new QFilter(splitField, "is null", null) : new QFilter(splitField, "=", value));
			inputs[i] = new OrmInput(ALGO_KEY, entity, selectFields, filters.toArray(new QFilter[0]));
		}
		return inputs;
	}
}
