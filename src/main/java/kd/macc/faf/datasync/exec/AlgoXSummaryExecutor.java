/*
 * Builds a DataSyncSummary from the model and parameters and drains an AlgoxSummaryExec over it.
 * Each batch of merge inputs gets its own AlgoX session, and only sessions for which a batch ran
 * are returned.
 */
package kd.macc.faf.datasync.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSummary;

/**
 * 事实表数据汇总
 *
 */
public class AlgoXSummaryExecutor {

	private final DataSyncSummary summary;

	public AlgoXSummaryExecutor(DynamicObject model, DataSyncParams params) {
		this.summary = new DataSyncSummary(model, params);
	}

	/**
	 * Each call creates a new AlgoxSummaryExec starting at position zero, so a second call
	 * processes every merge input again. With no merge inputs, the result is an empty list.
	 */
	public List<JobSession> exec() {
		List<JobSession> sessions = new ArrayList<>();
		AlgoxSummaryExec exec = new AlgoxSummaryExec(this.summary);
		while (exec.haveMore()) {
			JobSession jobSession = generatorSession();
			Boolean execked = exec.exec(jobSession);
			if (execked) {
				sessions.add(jobSession);
			}
		}

		return sessions;
	}

	private JobSession generatorSession() {
		return AlgoX.createSession("faf_AlgoXSummaryExecutor", ResManager.loadKDString("财务分析基础服务-汇总","AlgoXSummaryExecutor_0",
				"macc-faf-business", new Object[0]));
	}

}
