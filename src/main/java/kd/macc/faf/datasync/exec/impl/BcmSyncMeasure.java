/*
 * A measure fed from the consolidation system. Its member entry (bcmmemberentry) names, per
 * consolidation dimension, the member that identifies the measure's values; from it come the
 * member map, the dimension numbers to fetch and one query filter per member.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.datasync.exec.data.DataSync;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiFilter;

public class BcmSyncMeasure extends DataSync {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> membersMap = new LinkedHashMap<>();

	private final Set<BcmApiFilter> filters = new LinkedHashSet<>();

	public BcmSyncMeasure(DynamicObject measure) {
		super(measure);
		for (DynamicObject entry : measure.getDynamicObjectCollection("bcmmemberentry")) {
			String dimNumber = entry.getString("bcmdimnumber");
			String member = entry.getString("bcmmember");
			membersMap.put(dimNumber, member);
			BcmApiFilter filter = new BcmApiFilter(dimNumber, "10");
			filter.getVal().add(member);
			filters.add(filter);
		}
	}

	/**
	 * Consolidation dimension number to member; a later entry of the same dimension wins.
	 */
	public Map<String, String> getMembersMap() {
		return membersMap;
	}

	public Set<String> getBcmDimensionNumbers() {
		return new LinkedHashSet<>(membersMap.keySet());
	}

	public Set<BcmApiFilter> getFilters() {
		return filters;
	}
}
