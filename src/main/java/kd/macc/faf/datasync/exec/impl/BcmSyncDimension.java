/*
 * A dimension fed from the consolidation system: besides the source dimension number it keeps the
 * consolidation model id, the consolidation dimension id and the entity whose records hold the
 * ids for the member numbers (empty when the number is kept as it is).
 */
package kd.macc.faf.datasync.exec.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;

public class BcmSyncDimension extends DataSyncDimension {

	private static final long serialVersionUID = 1L;

	private Long cmmodel;

	private Long sDimensionId;

	private String sDimensionEntityname;

	public BcmSyncDimension(DynamicObject dynamic) {
		super(dynamic);
	}

	public void setCmmodel(Long cmmodel) {
		this.cmmodel = cmmodel;
	}

	public void setsDimensionId(Long sDimensionId) {
		this.sDimensionId = sDimensionId;
	}

	public String getsDimensionEntityname() {
		return sDimensionEntityname;
	}

	public void setsDimensionEntityname(String sDimensionEntityname) {
		this.sDimensionEntityname = sDimensionEntityname;
	}
}
