/*
 * Runs the BCM sync in batches over the input groups that BcmSyncSchema builds in the constructor.
 * Each exec call takes the next batchSize groups and flattens them into one DataSetX. It then
 * groups rows by the imported dimension columns, reduces each group into one row with measure
 * columns, maps member numbers to ids, applies the schema's data transfers and writes the result
 * to the database. The pos cursor is shared by exec and haveMore, so a caller loops exec while
 * haveMore is true.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.datasync.exec.Exec;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.func.BcmNumberToIdMapFunction;
import kd.macc.faf.datasync.exec.func.BcmRowToColGroupReduceFunction;
import kd.macc.faf.datasync.exec.func.SyncMapFunction;

public class BcmSyncSchemaExec implements Exec<JobSession, DataSetX> {

    private static final Log logger = LogFactory.getLog(BcmSyncSchemaExec.class);

    /**
     * Counted in input groups, not inputs: a batch of 10 groups with 4 measures each feeds 40
     * inputs.
     */
    protected static int batchSize = 10;

    protected final BcmSyncSchema schema;

    protected final DataSyncParams params;

    protected List<List<Input>> inputs;

    /**
     * Index of the next group to read; every exec call that gets past the empty check advances it
     * by batchSize, even when the batch yields nothing.
     */
    protected int pos = 0;

    public BcmSyncSchemaExec(BcmSyncSchema schema, DataSyncParams params) {
        this.schema = schema;
        this.params = params;
        inputs = schema.getInputs(params);
    }

    public boolean hasInputs() {
        return inputs != null && !inputs.isEmpty();
    }

    public boolean haveMore() {
        return inputs != null && pos < inputs.size();
    }

    @Override
    public DataSetX exec(JobSession session) {
        // With no groups at all, returns null without moving pos.
        if (inputs == null || inputs.isEmpty()) {
            return null;
        }
        Input[] collect = inputs.stream().skip(pos).limit(batchSize)
                .flatMap(Collection::stream).toArray(Input[]::new);
        // For example, 25 groups are read at pos 0, 10 and 20, and the last batch holds 5; pos
        // then reaches 30 and haveMore turns false.
        pos += batchSize;
        // A batch whose groups are all empty lists, or a call past the last batch, yields null.
        if (collect.length == 0) {
            return null;
        }
        DataSetX dataSetX = session.fromInput(collect);

        String[] importDimension = schema.getImportDimensions();
        logger.info("[faf] bcm sync exec : import dimension {}",
                Arrays.toString(importDimension));
        Map<Map<String, String>, String> importMeasureMap = schema.getImportMeasureMap();

        logger.info("[faf] bcm sync exec : import measure map {}",
                importMeasureMap);
        // 根据bcm维度
        DataSetX dsxSource = dataSetX.groupBy(importDimension).reduceGroup(
                new BcmRowToColGroupReduceFunction(dataSetX.getRowMeta(), importDimension,
                        importMeasureMap));

        // 对成员进行映射
        Map<String, BcmSyncDimension> importDimensionMap = schema.getImportDimensionMap();
        DataSetX dsxMapped = dsxSource.map(new BcmNumberToIdMapFunction(dsxSource.getRowMeta(), importDimensionMap));

        List<DataSyncTransfer> dataTransfers = schema.getDataTransfers();
        DataSetX dsxOut = dsxMapped.map(new SyncMapFunction(dsxMapped.getRowMeta(), dataTransfers));

        // 写到结果集中
        outDB(dsxOut);

        return dsxOut;
    }

    /**
     * Both added columns take the same Date, so every row of one write shares createtime and the
     * matching createstamp in milliseconds. The SQL is built from the widened RowMeta, so it
     * includes both columns.
     */
    private void outDB(DataSetX dsxout) {
        // 扩展createtime字段
        Date date = new Date();
        DataSetX out = dsxout.addFields(new Field[]{
                        new Field("createtime", DataType.TimestampType),
                        new Field("createstamp", DataType.LongType) },
                new Object[]{ date, date.getTime() });

        // 获取写入指标sql
        String sql = schema.buildOutSQL(out.getRowMeta());
        out.output(new DbOutput("fias", sql, out.getRowMeta()));
    }

}
