/*
 * Marker for the configured data sources a sync scheme reads from.
 */
package kd.macc.faf.datasource;

public interface IDataSource {
}
