/*
 * Tells whether a model entity keeps a dimension hash, i.e. has a dimhash property.
 */
package kd.macc.faf.util;

import kd.bos.entity.EntityMetadataCache;

public class AnalysisModelHashUtil {

	private AnalysisModelHashUtil() {
	}

	public static boolean isModelContainsDimHash(String entityNumber) {
		return EntityMetadataCache.getDataEntityType(entityNumber).getProperty("dimhash") != null;
	}
}
