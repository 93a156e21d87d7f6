/*
 * Builds what a data sync task needs from its sync scheme.
 */
package kd.macc.faf.engine.task.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncMapping;

public class FAFDataSyncTaskBuilder {

	private FAFDataSyncTaskBuilder() {
	}

	/**
	 * The scheme's mapping relationships (dimension entries of selection type 2), keyed by target
	 * dimension number, each with its source dimensions in order.
	 */
	public static Map<String, DataSyncMapping> buildMappingRelationShip(long schemeId) {
		Map<String, DataSyncMapping> mappings = new LinkedHashMap<>();
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "pa_datasyncscheme");
		for (DynamicObject entry : scheme.getDynamicObjectCollection("dimensionmapentry")) {
			DynamicObject relation = entry.getDynamicObject("mappingrelationship");
			if ("2".equals(entry.getString("dimensionselecttype")) && relation != null) {
				DataSyncMapping mapping = new DataSyncMapping(relation, entry.getString("dimension.number"));
				List<DataSyncDimension> sourceDimensions = new ArrayList<>();
				for (DynamicObject sourceDim : relation.getDynamicObjectCollection("sourcedim")) {
					sourceDimensions.add(new DataSyncDimension(sourceDim.getDynamicObject("fbasedataid")));
				}
				mapping.setSourceDimensions(sourceDimensions);
				mappings.put(mapping.getTargetNumber(), mapping);
			}
		}
		return mappings;
	}
}
