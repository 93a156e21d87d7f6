/*
 * Names of the cache modules.
 */
package kd.macc.faf.cache;

public interface IDataCacheModule {
	String FAF = "faf";
}
