/*
 * Runs the data sync of one analysis model for a task: each enabled sync scheme of the model is run
 * through its executor (consolidation schemes through AlgoXExecutor, ledger balance schemes through
 * FAFInvocationInterfaceTask), then the synced detail rows are summarised by FAFSummaryDataHelper,
 * which releases the lock handed on to it when its job ends.
 */
package kd.macc.faf.datasync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.task.FAFInvocationInterfaceTask;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.FAFSummarySceneEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.summary.FAFSummaryDataHelper;

public class FAFDataSyncHelper {

	private final Long syncTaskId;
	private final DLock dLock;

	/** The summary reports to its own cache module, so the task's cache is not kept. */
	public FAFDataSyncHelper(Long syncTaskId, DistributeCache cache, DLock dLock) {
		this.syncTaskId = syncTaskId;
		this.dLock = dLock;
	}

	/**
	 * Clears the model's rows of the DTO's scope, then syncs it. Returns true when a summary job
	 * was started; it then owns the lock. Returns false when no enabled scheme produced data.
	 */
	public boolean syncData(DynamicObject model, DataExtractingDTO dto) {
		boolean synced = false;
		deleteModelData(new FAFDataSyncDTO(model, null, dto.getOrgIds(), dto.getPeriodIds(), dto.getTimeType(),
				dto.getStartDate(), dto.getEndDate()));
		for (DynamicObject schemeId : QueryServiceHelper.query("pa_datasyncscheme", "id",
				new QFilter("model", "=", model.getPkValue()).and("enable", "=", "1").toArray())) {
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId.get("id"), "pa_datasyncscheme");
			String sourceType = scheme.getString("datasource.sourcetype");
			if (DataSourceTypeEnum.BCM.getCode().equals(sourceType)) {
				AlgoXExecutor executor = new AlgoXExecutor(model, dto);
				executor.exec(scheme);
				for (JobSession session : executor.getSessions()) {
					session.commit();
				}
				synced |= executor.isCommit();
			} else if (DataSourceTypeEnum.GLBALANCE.getCode().equals(sourceType)) {
				FAFDataSyncDTO syncDTO = new FAFDataSyncDTO(model, scheme, dto.getOrgIds(), dto.getPeriodIds(),
						dto.getTimeType(), dto.getStartDate(), dto.getEndDate());
				synced |= new FAFInvocationInterfaceTask(syncDTO).executeGlInvocationTask();
			}
		}
		if (synced) {
			new FAFSummaryDataHelper(String.valueOf(syncTaskId), FAFSummarySceneEnum.SYNC_DATA).summary(model, dto, dLock);
		}
		return synced;
	}

	/** Deletes the model's detail and summary rows of the DTO's orgs and periods (or date range). */
	public void deleteModelData(FAFDataSyncDTO dto) {
		DataSyncModel model = new DataSyncModel(dto.getModel());
		if (dto.getOrgIdSet().isEmpty()) {
			return;
		}
		List<Object> params = new ArrayList<>(dto.getOrgIdSet());
		String where = " where f" + model.getOrgNumber() + " in (" + String.join(",", Collections.nCopies(params.size(), "?"))
				+ ") and f" + model.getPeriodNumber();
		if (dto.getTimeType() == null || TimeTypeEnum.PERIOD.getCode().equals(dto.getTimeType())) {
			if (dto.getPeriodIdSet().isEmpty()) {
				return;
			}
			where += " in (" + String.join(",", Collections.nCopies(dto.getPeriodIdSet().size(), "?")) + ")";
			params.addAll(dto.getPeriodIdSet());
		} else {
			where += " >= ? and f" + model.getPeriodNumber() + " < ?";
			params.addAll(Arrays.asList(dto.getStartDate(), dto.getEndDate()));
		}
		for (String entity : new String[]{model.getEntitynumber_d(), model.getEntitynumber()}) {
			DB.execute(DBRoute.of("fias"), "delete from t_" + entity + where, params.toArray());
		}
	}
}
