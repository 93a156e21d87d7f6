/*
 * Fills an output entity's mapped dimensions on each record: the values of the mapping's source
 * dimensions on the record, joined by "_", are looked up in the mapping relation and the target id
 * is written into the target dimension (null when the key is not mapped).
 */
package kd.macc.faf.engine.transformer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.datasync.exec.data.DataSyncMapping;

public class RelationShipWritePosTransformer {

	private final Map<DataSyncMapping, Map<String, Object>> sourceToTarget = new LinkedHashMap<>();

	private RelationShipWritePosTransformer(Map<String, DataSyncMapping> mappings) {
		for (DataSyncMapping mapping : mappings.values()) {
			sourceToTarget.put(mapping, mapping.getS_sourceToTarget());
		}
	}

	/** Null when the scheme has no mapping relationship. */
	public static RelationShipWritePosTransformer buildRelationShipWritePosTransformer(String entityName,
			Map<String, DataSyncMapping> mappings) {
		return mappings.isEmpty() ? null : new RelationShipWritePosTransformer(mappings);
	}

	public void convert(DynamicObject dynObj) {
		for (Map.Entry<DataSyncMapping, Map<String, Object>> entry : sourceToTarget.entrySet()) {
			String key = entry.getKey().getSourceFields().stream().map(dynObj::getString).collect(Collectors.joining("_"));
			dynObj.set(entry.getKey().getTargetNumber(), entry.getValue().get(key));
		}
	}
}
