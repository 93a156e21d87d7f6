/*
 * What the measure calculation of a summary needs: the link from the model's period field to
 * bd_period, and for each calculation measure the ordinary measure it accumulates and whether it
 * accumulates within the quarter (otherwise within the year).
 */
package kd.macc.faf.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.algox.FAFJoinLinkInfo;

public class FAFSummaryCalculateDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String periodField;
	private final List<CalculateItem> items = new ArrayList<>();

	public FAFSummaryCalculateDTO(String periodField, List<DynamicObject> calculateMeasures) {
		this.periodField = periodField;
		for (DynamicObject measure : calculateMeasures) {
			String base = measure.getString("basemeasure.number");
			// A calculation measure without a base measure has nothing to accumulate.
			if (base != null && !base.isEmpty()) {
				String attr = measure.getString("dimensionattrnb");
				items.add(new CalculateItem(measure.getString("number"), base,
						attr != null && attr.contains("periodquarter")));
			}
		}
	}

	public FAFJoinLinkInfo getLink() {
		return new FAFJoinLinkInfo("bd_period", "id,periodyear,periodquarter,periodnumber", periodField, "id",
				"periodyear");
	}

	public List<CalculateItem> getItems() {
		return items;
	}

	/**
	 * One calculation measure and the ordinary measure it sums.
	 */
	public static class CalculateItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String measure;
		private final String baseMeasure;
		private final boolean quarter;

		public CalculateItem(String measure, String baseMeasure, boolean quarter) {
			this.measure = measure;
			this.baseMeasure = baseMeasure;
			this.quarter = quarter;
		}

		public String getMeasure() {
			return measure;
		}

		public String getBaseMeasure() {
			return baseMeasure;
		}

		public boolean isQuarter() {
			return quarter;
		}
	}
}
