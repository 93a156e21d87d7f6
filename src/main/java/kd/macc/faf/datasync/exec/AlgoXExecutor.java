/*
 * Turns a model and a DataExtractingDTO into sync parameters, then runs a schema through
 * BcmSyncSchemaExec batch by batch. Each batch gets its own AlgoX session. Sessions whose batch
 * produced a data set are kept, and the commit flag is raised. Callers read the result through
 * isCommit and getSessions.
 */
package kd.macc.faf.datasync.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.impl.BcmSyncSchema;
import kd.macc.faf.datasync.exec.impl.BcmSyncSchemaExec;
import kd.macc.faf.dto.DataExtractingDTO;

/**
 * 事实表数据同步
 *
 */
public class AlgoXExecutor {
	private static final Log logger = LogFactory.getLog(AlgoXExecutor.class);

	private final DataSyncModel syncModel;

	private final DataSyncParams params;

	/**
	 * Becomes true once any batch returns a non-null DataSetX. It stays false if the schema has no
	 * inputs or every batch returns null.
	 */
	private boolean commit = false;

	/**
	 * Sessions accumulate across repeated exec calls on the same instance.
	 */
	private final List<JobSession> sessions;

	public AlgoXExecutor(DynamicObject model, DataExtractingDTO dto) {
		this.syncModel = new DataSyncModel(model);
		this.params = new DataSyncParams();
		this.params.setOrgIdSet(dto.getOrgIdSet());
		this.params.setPeriodIdSet(dto.getPeriodIdSet());
		this.params.setTimeType(dto.getTimeType());
		this.params.setStartDate(dto.getStartDate());
		this.params.setEndDate(dto.getEndDate());
		// The whole DTO is also kept in exts under "DataExtractingDTO" for consumers needing
		// fields beyond the ones copied above.
		this.params.getExts().put("DataExtractingDTO", dto);
		this.sessions = new ArrayList<>();
	}

	public void exec(DynamicObject schemaDynamicObject) {
		BcmSyncSchema syncSchema = new BcmSyncSchema(schemaDynamicObject, syncModel);
		BcmSyncSchemaExec schemaExec = new BcmSyncSchemaExec(syncSchema, params);
		// Without inputs, no session is created and nothing changes.
		if (!schemaExec.hasInputs()) {
			return;
		}
		while (schemaExec.haveMore()) {
			// A fresh session is made per batch; a session whose batch returns null is simply
			// dropped.
			JobSession jobSession = generatorSession();
			DataSetX dataSetX = schemaExec.exec(jobSession);
			if (dataSetX != null) {
				this.sessions.add(jobSession);
				this.commit = true;
			}
		}
	}

	private JobSession generatorSession() {
		return AlgoX.createSession("faf_AlgoXExecutor",
				ResManager.loadKDString("盈利能力分析数据同步","AlgoXExecutor_0",
						"macc-faf-business",new Object[0]));
	}

	public boolean isCommit() {
		return commit;
	}

	public List<JobSession> getSessions() {
		return sessions;
	}

}
