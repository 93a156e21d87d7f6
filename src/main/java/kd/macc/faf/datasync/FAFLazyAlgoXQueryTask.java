/*
 * Runs one data sync for an analysis model under a distributed lock keyed by the model's detail
 * table. If the lock is taken and the model-id check passes, it hands the lock, cache and task id
 * to FAFDataSyncHelper and calls syncData. When locking fails or the model-id check reports true,
 * an error message is stored in the cache under the task id and a KDBizException is thrown. When
 * syncing throws, the message is stored, the lock is released, and data for the same orgs, periods
 * and date range is deleted.
 */
package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * @Description: 分析模型数据同步线程。
 * 
 */
public class FAFLazyAlgoXQueryTask implements Runnable {
	private static final Log logger = LogFactory.getLog(FAFLazyAlgoXQueryTask.class);

	private final Long syncTaskId;
	private final DistributeCache cache;

	private final DynamicObject analysisModel;
	private final DataExtractingDTO dataExtractingDTO;

	public FAFLazyAlgoXQueryTask(Long syncTaskId, DistributeCache cache, DynamicObject analysisModel,
			DataExtractingDTO dataExtractingDTO) {
		this.syncTaskId = syncTaskId;
		this.cache = cache;
		this.analysisModel = analysisModel;
		this.dataExtractingDTO = dataExtractingDTO;
	}

	@Override
	public void run() {
		FAFDataSyncHelper syncHelper = null;
		// The lock name is derived from the model's tablenumber, so tasks on the same model table
		// exclude one another.
		DLock dLock = DLockHelper.create(AnalysisModelUtil.buildDetailEntityNumber(analysisModel.getString("tablenumber")));
		// The wait is bounded; if the lock is not obtained, the else branch records the error in
		// the cache and throws.
		if (dLock.tryLock(1000L)) {
			// The lock is released before the error is recorded and thrown, so this failure leaves
			// nothing held.
			if(DLockHelper.verifyModelIdLock(analysisModel.getLong("id"))){
				dLock.unlock();
				logger.error("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask modelIdLockError, id:" + analysisModel.getLong("id"));
				FAFDataSyncUtil.updateCacheErrorMessage(cache,syncTaskId,ResManager.loadKDString("获取分析模型的分布式锁失败。","FAFLazyAlgoXQueryTask_0","macc-faf-business",new Object[0]));
				throw new KDBizException(new ErrorCode("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask","FAFLazyAlgoXQueryTask TryLock error!"),new Object[0]);
			}
			try {
				syncHelper = new FAFDataSyncHelper(syncTaskId, cache, dLock);
				boolean executeJob = syncHelper.syncData(analysisModel, dataExtractingDTO);
				// The lock is only released here when syncData returns false; on true it stays
				// held, and the helper was given it in its constructor.
				if (!executeJob) {
					dLock.unlock();
				}
				logger.info("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask executeJob :" + executeJob);
			} catch (Exception e) {
				logger.error("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask error:" + e.getMessage(), e);
				FAFDataSyncUtil.updateCacheErrorMessage(cache, syncTaskId, e.getMessage());
				// The exception is not rethrown, so run returns normally once the message is
				// cached and cleanup is done.
				dLock.unlock();
				// The helper is null only if its constructor threw, in which case there is no
				// helper to delete data with.
				if (syncHelper != null) {
					// 创建删除数据的dto
					// dataExtractingDTO 相同修饰的字段
					FAFDataSyncDTO dto = new FAFDataSyncDTO(analysisModel, null, dataExtractingDTO.getOrgIds(),
							dataExtractingDTO.getPeriodIds(), dataExtractingDTO.getTimeType(),
							dataExtractingDTO.getStartDate(), dataExtractingDTO.getEndDate());
					syncHelper.deleteModelData(dto);
				}
			}
		} else {
			FAFDataSyncUtil.updateCacheErrorMessage(cache, syncTaskId,
					ResManager.loadKDString("获取分析模型的分布式锁失败。", "FAFLazyAlgoXQueryTask_0","macc-faf-business",new Object[0]));
			throw new KDBizException(new ErrorCode("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask", "FAFLazyAlgoXQueryTask TryLock error!"),new Object[0]);
		}
	}

}
