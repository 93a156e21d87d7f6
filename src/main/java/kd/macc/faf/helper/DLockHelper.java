/*
 * Creates the distributed locks of this application (names prefixed "faf/") and tells whether a
 * model is locked by another holder.
 */
package kd.macc.faf.helper;

import kd.bos.dlock.DLock;

public class DLockHelper {

	private static final String PREFIX = "faf/";

	private DLockHelper() {
	}

	public static DLock create(String name) {
		return DLock.create(PREFIX + name);
	}

	/**
	 * True when someone else holds the lock "faf/model/{modelId}"; a free lock is taken and given
	 * back at once.
	 */
	public static boolean verifyModelIdLock(Long modelId) {
		DLock lock = create("model/" + modelId);
		if (lock.tryLock(0L)) {
			lock.unlock();
			return false;
		}
		return true;
	}
}
