/*
 * One consolidation query: the model it reads, the fixed dimension members
 * (Year, Period, Scenario) and the member filters.
 */
package kd.macc.faf.datasync.exec.input.bcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

public class BcmApiRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String modelNum;

	private Map<String, String> fixDim = new LinkedHashMap<>();

	private final List<BcmApiFilter> filters = new ArrayList<>();

	/** The query service does not take the data source, so it is not kept. */
	public void setDataSourceNumber(String dataSourceNumber) {
	}

	public String getModelNum() {
		return modelNum;
	}

	public void setModelNum(String modelNum) {
		this.modelNum = modelNum;
	}

	public Map<String, String> getFixDim() {
		return fixDim;
	}

	public void setFixDim(Map<String, String> fixDim) {
		this.fixDim = fixDim;
	}

	/**
	 * The live filter list, never null; callers add filters to it directly.
	 */
	public List<BcmApiFilter> getFilters() {
		return filters;
	}

	/**
	 * A request can run when it names a model, every fixed member is set (neither blank nor the
	 * text "null" left by String.valueOf of a missing value) and every filter lists a member.
	 */
	public boolean valid() {
		if (StringUtils.isBlank(modelNum)) {
			return false;
		}
		for (String value : fixDim.values()) {
			if (StringUtils.isBlank(value) || "null".equals(value)) {
				return false;
			}
		}
		for (BcmApiFilter filter : filters) {
			if (filter.getVal().isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
