/*
 * Small helpers of the data sync: records a task's failure in the distributed cache.
 */
package kd.macc.faf.datasync.util;

import kd.macc.faf.cache.DistributeCache;

public class FAFDataSyncUtil {

	private FAFDataSyncUtil() {
	}

	/** Stores "error:" + message under the task's key "FAF|" + taskId. */
	public static void updateCacheErrorMessage(DistributeCache cache, Long taskId, String message) {
		cache.put("FAF|" + taskId, "error:" + message);
	}
}
