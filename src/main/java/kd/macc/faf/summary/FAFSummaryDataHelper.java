/*
 * Runs an incremental summary of a model's detail rows into its summary table as one AlgoX job,
 * optionally followed by measure calculation. summary drives the flow. It fills dimension hashes
 * and tags matching summary rows with a new batch id. It then cogroups summary and detail rows by
 * the dimension fields through SummaryCoGroupFunction and writes the owning summary id back to
 * each detail row. Finally it splits the resulting summary rows into inserts and updates. The
 * scene chosen at construction controls detail filtering, tagging and rollback, and the commit
 * callbacks report the outcome to the distributed cache under a key built from the task id.
 */
package kd.macc.faf.summary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFAlgoX;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.FAFSummarySceneEnum;
import kd.macc.faf.enums.OperationStatusEnum;

/**
 * 模型数据的汇总与计算
 *
 */
public class FAFSummaryDataHelper {

    private static final Log logger = LogFactory.getLog(FAFSummaryDataHelper.class);

    /**
     * Identifies the job in the cache key FAF|taskId written by the commit callbacks.
     */
    private String taskId;
    /**
     * Scene that decides whether detail rows are limited to unused ones, whether summary rows get
     * a batch tag, and whether a failed job runs the rollback statement.
     */
    private FAFSummarySceneEnum summaryScene;
    /**
     * 缓存
     */
    protected DistributeCache cache;

    /**
     * Defaults to the SYNC_DATA scene, which skips batch tagging and enables rollback on failure.
     */
    public FAFSummaryDataHelper(String taskId) {
        this(taskId, FAFSummarySceneEnum.SYNC_DATA);
    }

    public FAFSummaryDataHelper(String taskId, FAFSummarySceneEnum summaryScene) {
        this.taskId = taskId;
        this.summaryScene = summaryScene;
        this.cache = DistributeCache.getCache(IDataCacheModule.FAF);
    }

    /**
     * 汇总模型数据和指标计算
     *
     * @param model    模型数据
     * @param extraDTO 组织、期间， 开始时间，结束时间数据
     * @param dLock    汇总任务结束后释放的锁，可为空
     */
    public void summary(DynamicObject model, DataExtractingDTO extraDTO, DLock dLock) {
        // Copies the org, period, time type and date range from the extraction DTO into a summary
        // DTO and delegates; the lock is passed through unchanged.
        summary(new FAFSummaryDataDTO(model, extraDTO.getOrgIds(), extraDTO.getPeriodIds(),
                extraDTO.getTimeType(), extraDTO.getStartDate(), extraDTO.getEndDate()), dLock);
    }

    /**
     * 汇总模型数据，包含了汇总后的指标计算
     *
     * @param dto
     * @param dLock 汇总任务结束后释放的锁，可为空
     */
    public void summary(FAFSummaryDataDTO dto, DLock dLock) {
        try {
            //全局会话
            JobSession session = AlgoX.createSession("pa_summary_calculate",
                    ResManager.loadKDString("盈利能力分析汇总与计算", "FAFSummaryDataHelper_0", "macc-faf-business", new Object[0]));

            //1.明细表汇总数据
            QFilter modelDetailFilter = buildModelDetailQFilter(dto);
            // 1.1 按明细过滤条件填充维度hash
            FAFAlgoX.fillModelDimHash(dto, modelDetailFilter, true);
            // 1.2 按组织期间过滤条件填充维度hash
            if (dto.needCaculate()) {
                //汇总和计算场景-使用扩展期间的过滤条件
                FAFAlgoX.fillModelDimHash(dto, dto.getOrgPeriodQFilter(true, false), false);
            } else {
                //普通汇总场景-此时仅用到正常期间的数据
                FAFAlgoX.fillModelDimHash(dto, dto.getOrgPeriodQFilter(false), false);
            }

            // 2、标记汇总表数据
            //生成本次导入的批次号
            String summaryTagId = tagIncrementSummaryData(dto, modelDetailFilter);

            //3、增量汇总数据
            DataSetX incrementSummaryDataSetX = summaryIncrementData(session, dto, modelDetailFilter, summaryTagId);
            // Only when measures need calculating are previous summary rows for the expanded period
            // loaded and merged; otherwise the cogroup output goes straight to the outputs.
            if (dto.needCaculate()) {
                //需要计算
                //4、查询汇总表中计算需要用到的已有数据
                OrmInput[] previousSummaryOrmInputs = buildModelSummaryOrmInputs(dto, summaryTagId, true);
                DataSetX previousSummaryDataSetX = session.fromInput(previousSummaryOrmInputs);

                // 打上summaryId=9的标签,这是为了后面能够区别出这部分数据
                previousSummaryDataSetX = previousSummaryDataSetX
                        .addFields(new Field[]{new Field("summaryid", DataType.LongType)}, new Object[]{9L});

                //5、增量数据计算
                incrementSummaryDataSetX = calculateIncrementSummaryData(session, dto, incrementSummaryDataSetX, previousSummaryDataSetX);
            }

            //6.insertOutput -去掉summaryid、operationstatus和collectstatus，得到需要insert的数据
            DataSetX dsXfilterInsert = incrementSummaryDataSetX.filter("summaryid = 1")
                    .removeFields("summaryid", "operationstatus", "collectstatus");
            // fcreatetime gets one timestamp, taken when the job is built, shared by every inserted
            // row.
            if (dto.isHaveTime()) {
                //拼接一个汇总表的 fcreatetime 字段
                dsXfilterInsert = dsXfilterInsert.addFields(new Field[]{new Field("fcreatetime", DataType.TimestampType)}, new Object[]{new Date()});
            }
            // Insert rows are those SummaryCoGroupFunction created with a new id (summaryid 1); the
            // bookkeeping columns are removed so they are not passed to the insert statement.
            DbOutput insertOutput = new DbOutput("fias", dto.getInsertSQL(), dsXfilterInsert.getRowMeta());
            dsXfilterInsert.output(insertOutput);

            //7.updateOutput -需要update的数据
            DataSetX dsXfilterUpdate = incrementSummaryDataSetX.filter("summaryid = 0")
                    .select(dto.getUpdateSelectRows());
            // Rows that reused an existing summary id (summaryid 0) are projected to the columns the
            // update statement expects; rows still carrying the marker 9 match neither this filter nor
            // the insert one.
            DbOutput updateOutput = new DbOutput("fias", dto.getUpdateSQL(), dsXfilterUpdate.getRowMeta());
            dsXfilterUpdate.output(updateOutput);

            //8.执行计算任务
            session.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {
                @Override
                public void onFinished() {
                    // The lock is released in both callbacks, so it is freed whether the job succeeds
                    // or fails; a null lock is allowed.
                    if (dLock != null) {
                        dLock.unlock();
                    }
                    // Records completion in the distributed cache under FAF|taskId.
                    cache.put("FAF|" + taskId, "summarySuccess");
                }

                @Override
                public void onFailed(Exception e) {
                    if (dLock != null) {
                        dLock.unlock();
                    }
                    logger.error("pa.algox.summay.onFailed", e);
                    // The failure text is stored under the same key with an error: prefix.
                    cache.put("FAF|" + taskId, "error:" + (e.getCause() == null ? e : e.getCause()).getMessage());
                    // Only the SYNC_DATA scene runs the DTO's rollback statement.
                    if (FAFSummarySceneEnum.SYNC_DATA == summaryScene) {
                        //数据汇总回滚
                        rollbackSummary(dto);
                    }
                }
            });
        } catch (RuntimeException e) {
            // A job that fails before its callbacks can run still gives the lock back.
            if (dLock != null) {
                dLock.unlock();
            }
            throw e;
        }
    }

    /**
     * 增量汇总数据
     *
     * @param session
     * @param dto
     * @param modelDetailFilter
     * @param summaryTagId 本次标记的批次号
     * @return
     */
    private DataSetX summaryIncrementData(JobSession session, FAFSummaryDataDTO dto, QFilter modelDetailFilter,
                                          String summaryTagId) {

        //1.明细表的需要合并的数据
        OrmInput[] detailOrmInputs = buildModelDetailOrmInputs(dto, modelDetailFilter);
        // Detail rows are read through the same select field list as summary rows, so both sides
        // share the column layout that SummaryCoGroupFunction indexes by position.
        DataSetX detailDataSetX = session.fromInput(detailOrmInputs);

        //2.汇总表的数据
        OrmInput[] modelSummaryOrmInputs = buildModelSummaryOrmInputs(dto, summaryTagId, false);
        // With a non-blank tag only summary rows marked with this batch are read; with an empty
        // tag all summary rows of the org and period filter are read.
        DataSetX modelSummaryDataSetX = session.fromInput(modelSummaryOrmInputs);

        //3.明细、汇总数据合并 - coGroup - union联查数据，分组算子
        CoGroupDataSetX coGroupDataSetX = modelSummaryDataSetX.coGroup(detailDataSetX,
                new SummaryCoGroupFunction(modelSummaryDataSetX.getRowMeta(), dto));

        // 分组字段 --按字段分组
        String[] dimension = dto.getFields_dimension();
        for (String dim : dimension) {
            // Each dimension field is paired with itself, so a group holds the summary and detail
            // rows that agree on every dimension value.
            coGroupDataSetX.on(dim, dim);
        }

        //3.1 需要更新 summaryid 到明细表
        DataSetX dsxDetail = coGroupDataSetX.filter("collectstatus = 0");
        FAFSQLBuilder refUpdateSummarySQL = dto.getUpdateDetailSummarySQL();
        DbOutput updateDetail = new DbOutput("fias", refUpdateSummarySQL.toUpdateSQL(), refUpdateSummarySQL.getRowMeta());
        // Summary rows from the cogroup carry collectstatus 1, so the collectstatus = 0 filter
        // keeps the passed-through detail rows, whose summaryid holds the owning summary id;
        // selecting summaryid and id feeds the update that writes that link back to each detail
        // row.
        dsxDetail.select("summaryid", "id").output(updateDetail);

        //3.2得到增量数据数据
        DataSetX incrementSummaryDataSetX = coGroupDataSetX.filter("collectstatus = 1");

        // Only summary rows go on; their summaryid is 0 for an update or 1 for an insert.
        return incrementSummaryDataSetX;
    }

    /**
     * 增量数据的计算
     *
     * @param session
     * @param dto
     * @param incrementSummaryDataSetX
     * @param previousSummaryDataSetX
     * @return
     */
    private DataSetX calculateIncrementSummaryData(JobSession session, FAFSummaryDataDTO dto,
                                                   DataSetX incrementSummaryDataSetX, DataSetX previousSummaryDataSetX) {
        //1. 整合增量数据和需要用到计算的历史已有数据
        DataSetX totalSummaryDataSetX = incrementSummaryDataSetX.union(previousSummaryDataSetX);

        //2.执行计算,并整合数据
        FAFSummaryCalculateDTO calculateDTO = dto.buildCalculateDTO();
        // The link describes one extra table; the left join keeps every summary row even when it
        // has no match there, and FAFJoinLinkFunction builds the joined row.
        FAFJoinLinkInfo leftJoin = calculateDTO.getLink();
        OrmInput leftOrmInput = FAFAlgoX.createOrmInput(leftJoin);
        DataSetX dsXLeft = session.fromInput(leftOrmInput);
        // 链接主表的数据
        JoinDataSetX joinDataSetX = totalSummaryDataSetX.leftJoin(dsXLeft)
                .on(leftJoin.getLeftField(), leftJoin.getRightField())
                .withFunc(new FAFJoinLinkFunction(totalSummaryDataSetX.getRowMeta(), leftJoin));
        // 再次对汇总表数据按维度分组，计算指标值
        totalSummaryDataSetX = joinDataSetX.groupBy(replaceGrouperFields(dto.getFields_dimension(), leftJoin))
                .reduceGroup(new FAFSummaryCalculateGroupReduceFunction(totalSummaryDataSetX.getRowMeta(),
                        joinDataSetX.getRowMeta(), calculateDTO));
        // The reduce runs once per group of the dimension fields, with the join field swapped for
        // the link's replacement group field, and returns the calculated rows.
        return totalSummaryDataSetX;
    }

    /**
     * 用本次批次号标记与明细数据dimhash匹配的汇总表数据
     *
     * @param dto
     * @param modelDetailFilter
     * @return
     */
    private String tagIncrementSummaryData(FAFSummaryDataDTO dto, QFilter modelDetailFilter) {
        // Without a dimhash column there is nothing to match on, so no batch is made and the later
        // summary read is not narrowed by importbatch.
        if (!dto.isModelContainsDimHash()) {
            return "";
        }

        // SYNC_DATA also returns an empty tag, leaving the full org and period range of summary
        // rows in play.
        if (FAFSummarySceneEnum.SYNC_DATA == summaryScene) {
            //同步汇总数据不需要标记批次号
            return "";
        }

        //生成本次的批次号-importbatch
        String tagId = String.valueOf(DB.genGlobalLongId());
        QFilter summaryOrgQFilter = dto.getOrgQFilter();
        //更新汇总表的参数
        String summaryTableNumber = dto.getTableNumber();
        String detailEntityNumber = dto.getDetailEntityName();
        String orgFieldName = dto.getOrgNumber();
        // Turns the filter's property name into its column name by prefixing f, e.g. a field org
        // becomes forg in the condition; replaceAll treats the name as a regular expression and
        // replaces every occurrence.
        String summaryOrgQFilterCondition = summaryOrgQFilter.toString().replaceAll(orgFieldName, "f" + orgFieldName);
        //更新标记的sql
        String updateSql = String.format("update %s set f%s=? where %s and f%s=?", summaryTableNumber,
                "importbatch", summaryOrgQFilterCondition,
                "dimhash");
        //更新dimhash为空的数据的sql
        String updateEmptyDimhashSql = String.format("update %s set f%s=? where %s and (f%s=' ' or f%s='')",
                summaryTableNumber, "importbatch", summaryOrgQFilterCondition,
                "dimhash", "dimhash");

        DBRoute dbRoute = DBRoute.of("fias");
        long startTime = System.currentTimeMillis();
        int batchSize = 5000;
        List<Object[]> params = new ArrayList<>(batchSize);
        boolean hadIncrementDetails = false;
        //1.查询明细数据
        try (DataSet ds = QueryServiceHelper.queryDataSet("tagSummaryByDimHash", detailEntityNumber,
                "dimhash", new QFilter[]{modelDetailFilter}, null);) {
            for (Row row : ds) {
                // Set on the first row, so an empty detail set skips the blank-dimhash update
                // below.
                hadIncrementDetails = true;
                //2.获取dimhash
                String dimhash = row.getString("dimhash");
                // A detail row without a dimhash cannot be matched to a summary row, so the whole
                // summary stops with a business exception.
                if (StringUtils.isBlank(dimhash)) {
                    throw new KDBizException(
                            String.format("model %s data's dimhash is empty, stop summary", detailEntityNumber));
                }
                //3.设定参数
                params.add(new Object[]{tagId, dimhash});
                // Parameters are flushed every 5000 rows; 12001 detail rows run as batches of 5000
                // and 5000, and the final 2001 run after the loop.
                if (params.size() == batchSize) {
                    DB.executeBatch(dbRoute, updateSql, params);
                    params.clear();
                }
            }
        }

        //4.执行剩余的批次
        if (params.size() > 0) {
            // Flushes the last partial batch.
            DB.executeBatch(dbRoute, updateSql, params);
            params.clear();
        }

        //5.标记dimhash为空的汇总数据
        if (hadIncrementDetails) {
            // Summary rows whose dimhash is blank or a single space are tagged too, so they are
            // read along with the matched rows.
            DB.execute(dbRoute, updateEmptyDimhashSql, new Object[]{tagId});
        }

        long costTime = System.currentTimeMillis() - startTime;
        // Only runs slower than one second are logged.
        if (costTime > 1000) {
            logger.info("tag summary table {} data cost {}ms",
                    summaryTableNumber, costTime);
        }

        // The same tag later limits the summary read to rows of this batch.
        return tagId;
    }

    /**
     * 构造明细表的过滤条件
     *
     * @param dto
     * @return
     */
    private QFilter buildModelDetailQFilter(FAFSummaryDataDTO dto) {
        QFilter orgPeriodFilter = dto.getOrgPeriodQFilter(false);

        // SYNC_DATA and any scene other than IMPORT_DATA use the org and period filter alone;
        // IMPORT_DATA adds operationstatus equal to the unused code.
        if (FAFSummarySceneEnum.SYNC_DATA == summaryScene) {
            //同步数据汇总，不按操作状态过滤
        } else if (FAFSummarySceneEnum.IMPORT_DATA == summaryScene) {
            //只需要汇总未引用的数据
            orgPeriodFilter = orgPeriodFilter
                    .and("operationstatus", "=", OperationStatusEnum.UNUSED.getCode());
        }
        return orgPeriodFilter;
    }

    /**
     * 构造用于汇总的明细表orm数据集
     *
     * @param dto
     * @param modelDetailFilter
     * @return
     */
    private OrmInput[] buildModelDetailOrmInputs(FAFSummaryDataDTO dto, QFilter modelDetailFilter) {
        // Reads the detail entity with the DTO's select fields under the detail filter, wrapped as
        // a one-element array.
        OrmInput ormInput = new OrmInput("pa.summaryAndCalculate", dto.getDetailEntityName(),
                dto.getSelectFields(),
                new QFilter[]{modelDetailFilter});
        return new OrmInput[]{ormInput};
    }

    /**
     * 用于汇总计算的 汇总表orm数据集
     *
     * @param dto
     * @param summaryTagId
     * @param isExpandPeriod
     * @return
     */
    private OrmInput[] buildModelSummaryOrmInputs(FAFSummaryDataDTO dto, String summaryTagId,
                                                  boolean isExpandPeriod) {
        // isExpandPeriod true selects the expanded period filter used for calculation inputs;
        // false keeps the normal periods used for the cogroup.
        QFilter orgPeriodFilter = dto.getOrgPeriodQFilter(isExpandPeriod);
        if (StringUtils.isNotBlank(summaryTagId)) {
            orgPeriodFilter.and("importbatch", "=", summaryTagId);
        }
        // Reads the summary entity with the same select fields as the detail read.
        OrmInput ormInput = new OrmInput("pa.summaryAndCalculate", dto.getEntityName(),
                dto.getSelectFields(),
                new QFilter[]{orgPeriodFilter});
        return new OrmInput[]{ormInput};
    }

    /**
     * 执行汇总过程中，发生异常，要数据回滚
     *
     * @param dto
     */
    private void rollbackSummary(FAFSummaryDataDTO dto) {
        FAFExecuteDB excuteDB = dto.getRollbackExcuteDBs();
        // Nothing runs when the DTO supplies no rollback statement.
        if (excuteDB != null) {
            DB.execute(excuteDB.getDbRoute(), excuteDB.getSql(), excuteDB.getParams());
        }
    }

    /**
     * groupby 字段替换
     *
     * @param fields_dimension
     * @param leftJoin
     * @return
     */
    private String[] replaceGrouperFields(String[] fields_dimension, FAFJoinLinkInfo leftJoin) {
        // Replaces the join's left field with the link's replacement group field and keeps the
        // other fields in place; for dimensions a, b, c with left field b and replacement b2 the
        // result is a, b2, c.
        return Arrays.stream(fields_dimension).flatMap(field -> {
            if (field.equals(leftJoin.getLeftField())) {
                //关联字段替换为替换分组字段
                return Stream.of(leftJoin.getReplaceGroupField());
            }
            return Stream.of(field);
        }).toArray(String[]::new);
    }
}
