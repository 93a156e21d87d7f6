/*
 * Key-value cache of one module, one instance per module. The distributed cache is a host
 * service; here it is kept in memory in this JVM.
 */
package kd.macc.faf.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {

	private static final Map<String, DistributeCache> CACHES = new ConcurrentHashMap<>();

	private final Map<String, String> values = new ConcurrentHashMap<>();

	private DistributeCache() {
	}

	public static DistributeCache getCache(String module) {
		return CACHES.computeIfAbsent(module, m -> new DistributeCache());
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public String get(String key) {
		return values.get(key);
	}
}
