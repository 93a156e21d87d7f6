/*
 * Wraps a mapping relation record (pa_mappingrelation) for one target dimension. Each entry maps a
 * source value, the source dimension values joined by "_" in source dimension order, to a target id.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSyncMapping extends DataSync {

	private static final long serialVersionUID = 1L;

	/**
	 * Number of the target dimension this mapping fills.
	 */
	private final String targetNumber;

	private List<DataSyncDimension> sourceDimensions = new ArrayList<>();

	public DataSyncMapping(DynamicObject mapping, String targetNumber) {
		super(mapping);
		this.targetNumber = targetNumber;
	}

	public String getTargetNumber() {
		return targetNumber;
	}

	public List<DataSyncDimension> getSourceDimensions() {
		return sourceDimensions;
	}

	public void setSourceDimensions(List<DataSyncDimension> sourceDimensions) {
		this.sourceDimensions = sourceDimensions == null ? new ArrayList<>() : sourceDimensions;
	}

	/**
	 * Numbers of the source dimensions in order; they name the target columns the key is built from.
	 */
	public List<String> getSourceFields() {
		return sourceDimensions.stream().map(DataSync::getNumber).collect(Collectors.toList());
	}

	/**
	 * A new map from source value to target id on every call, since the caller converts it in place.
	 */
	public Map<String, Object> getS_sourceToTarget() {
		Map<String, Object> map = new HashMap<>();
		for (DynamicObject entry : dynamic.getDynamicObjectCollection("entryentity")) {
			map.put(entry.getString("sourcevalue"), entry.get("targetid"));
		}
		return map;
	}

	/**
	 * For each entry whose target id is in idSet, in entry order, a map from each source dimension's
	 * source number to its part of the source value. Parts missing from the value map to null.
	 */
	public List<Map<String, Object>> mappingParams(String fieldNumber, Set<Long> idSet) {
		List<Map<String, Object>> list = new ArrayList<>();
		if (idSet == null || idSet.isEmpty()) {
			return list;
		}
		for (DynamicObject entry : dynamic.getDynamicObjectCollection("entryentity")) {
			Object targetId = entry.get("targetid");
			if (targetId == null || !idSet.contains(entry.getLong("targetid"))) {
				continue;
			}
			String sourceValue = entry.getString("sourcevalue");
			String[] parts = sourceValue == null ? new String[0] : sourceValue.split("_", -1);
			Map<String, Object> map = new LinkedHashMap<>();
			for (int i = 0; i < sourceDimensions.size(); i++) {
				map.put(sourceDimensions.get(i).getSourceNumber(), i < parts.length ? parts[i] : null);
			}
			list.add(map);
		}
		return list;
	}
}
