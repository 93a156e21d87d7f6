/*
 * Dimension helpers: a dimension backed by an entity (dimensionsource set) holds record ids, any
 * other dimension holds text.
 */
package kd.macc.faf.helper;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;

public class FAFDimensionHelper {

	private FAFDimensionHelper() {
	}

	public static DataType getDimensionAlgoDataType(DynamicObject dimension) {
		return dimension.get("dimensionsource") != null ? DataType.LongType : DataType.StringType;
	}
}
