/*
 * Wraps a dimension record and keeps a source field number that defaults to the inherited number.
 */
package kd.macc.faf.datasync.exec.data;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSyncDimension extends DataSync {

	private static final long serialVersionUID = -8086423195496204545L;
	/**
	 * This initializer runs after super(dynamic) has returned.
	 */
	private String sourceNumber = number;

	public DataSyncDimension(DynamicObject dynamic) {
		super(dynamic);
	}

	public String getSourceNumber() {
		return sourceNumber;
	}

	public void setSourceNumber(String sourceNumber) {
		this.sourceNumber = sourceNumber;
	}
	

}
