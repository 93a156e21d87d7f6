/*
 * Merges, for one dimension group, the existing summary row with its detail rows, emitting each
 * detail row with its owning summary id and one summary row whose ordinary measures are summed.
 * The constructor extends the summary row layout with a trailing summaryid column and locates
 * where the ordinary measures start. coGroup then flags the summary row 0 when it reuses an
 * existing id or 1 when a new id is generated.
 */
package kd.macc.faf.summary;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;

/**
 * 汇总表与明细表的合并， 并区分需要新增还是更新
 *
 */
public class SummaryCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Row layout of summary rows; detail rows are indexed with it too, since both reads use the
     * same select fields.
     */
    private final RowMeta rowMeta;
    /**
     * 汇总表的结构外加一列summaryid（汇总行为是否新增标记：0更新，1新增；明细行为所属汇总id）
     */
    private final RowMeta newRowMeta;
    /**
     * Names of the ordinary measures, the only columns summed here.
     */
    private final List<String> omNumbers;
    private final int startMeasureIndex;
    /**
     * 新增列在RowMeta里的index
     */
    private final int isnew_index;
    /**
     * 是否增量汇总
     */
    private final boolean incrementSummary;

    public SummaryCoGroupFunction(RowMeta rowMeta, FAFSummaryDataDTO dto) {
        this.rowMeta = rowMeta;
        this.omNumbers = dto.getOrdinaryMeasureNumbers();
        String[] fieldNames = rowMeta.getFieldNames();
        DataType[] dataTypes = rowMeta.getDataTypes();
        // Copies with one extra slot, so summaryid becomes the last column, at an index equal to
        // the original field count.
        String[] names = Arrays.copyOf(fieldNames, fieldNames.length + 1);
        DataType[] types = Arrays.copyOf(dataTypes, dataTypes.length + 1);
        //增加一列是否需要insert操作标记
        names[fieldNames.length] = "summaryid";
        types[dataTypes.length] = DataType.LongType;
        isnew_index = fieldNames.length;
        this.newRowMeta = new RowMeta(names, types);
        //普通指标开始下标=字段个数-普通指标个数-计算指标个数
        int size = dto.getCalculateMeasureNumbers().size();
        // Measures sit at the end of the row, ordinary before calculated: with 10 fields, 3
        // ordinary and 2 calculated measures, ordinary measures start at index 5, and columns 8
        // and 9 are not set by coGroup.
        this.startMeasureIndex = rowMeta.getFieldCount() - omNumbers.size() - size;
        //是否为增量汇总
        this.incrementSummary = dto.isIncrementSummary();
    }

    /**
     * 对数据进行聚合，区分分组中是否已存在汇总数据
     *
     * @param summaryRows 汇总表数据
     * @param detailRows  明细表数据
     * @param collector 收集器
     */
    @Override
    public void coGroup(Iterable<RowX> summaryRows, Iterable<RowX> detailRows, Collector collector) {
        //不论新增、更新都需要创建一行汇总数据
        RowX collectRowX = new RowX(newRowMeta.getFieldCount());
        // True when the group has no existing summary row and a new id is generated.
        boolean isAdd = false;
        //1.遍历汇总数据
        Iterator<RowX> sum = summaryRows.iterator();
        Long summaryId;
        //初始为0，再累加原始值和明细值
        BigDecimal[] bigDecimals = new BigDecimal[omNumbers.size()];
        // Each sum starts at zero, so a null measure adds nothing.
        Arrays.fill(bigDecimals, BigDecimal.ZERO);
        //2. 取一条数据来设置汇总表数据
        if (sum.hasNext()) {
            //已有数据，则使用id更新
            RowX next = sum.next();
            // Only the first summary row is read; its id in column 0 is reused and the row is
            // flagged 0 for update.
            summaryId = next.getLong(0);
            collectRowX.set(isnew_index, 0L);

            //从汇总表获取数据，拼装到新一行
            for (int i = 1; i < startMeasureIndex; i++) {
                // Column 0 is set from summaryId below, so copying starts at 1 and stops before
                // the measures.
                collectRowX.set(i, next.get(i));
            }

            // 如果是增量汇总,需要保留指标中原来的值
            if (incrementSummary) {
                // Incremental mode adds the stored totals first: a stored 100 plus detail values
                // 20 and 5 gives 125, while non-incremental mode gives 25.
                for (int i = 0; i < omNumbers.size(); i++) {
                    // 获得每个原始指标值
                    BigDecimal originValue = next.getBigDecimal(startMeasureIndex + i);
                    // 每个bigDecimals保存的是原始的和
                    if (originValue != null) {
                        bigDecimals[i] = bigDecimals[i].add(originValue);
                    }
                }
            }
        } else {
            //无数据，则使用新id
            isAdd = true;
            // A group with only detail rows gets a fresh global id and flag 1 for insert.
            summaryId = DB.genGlobalLongId();
            collectRowX.set(isnew_index, 1L);
        }
        //设置主键---id
        collectRowX.set(0, summaryId);

        //明细表第一行
        RowX initRow = null;

        //3.遍历明细表数据，将明细表数据set到行中
        for (RowX row : detailRows) {
            // The first detail row later fills the non-measure columns of a new summary row.
            if (initRow == null) {
                initRow = row;
            }
            RowX detailRow = new RowX(newRowMeta.getFieldCount());
            for (int i = 0; i < row.size(); i++) {
                // Copied by position into the wider layout, leaving the summaryid slot free.
                detailRow.set(i, row.get(i));
            }
            //设置主表summary_id
            detailRow.set(isnew_index, summaryId);
            // Every detail row is emitted, before the summary row, with the summary id it belongs
            // to.
            collector.collect(detailRow);
            //累加指标 ---通过 原始的指标值累加
            for (int i = 0; i < omNumbers.size(); i++) {
                // The measure index is looked up by name in the summary layout for each row.
                BigDecimal bigDecimal = row.getBigDecimal(rowMeta.getFieldIndex(omNumbers.get(i)));
                if (bigDecimal != null) {
                    bigDecimals[i] = bigDecimals[i].add(bigDecimal);
                }
            }
        }

        if (isAdd && initRow != null) {
            for (int i = 1; i < startMeasureIndex; i++) {
                collectRowX.set(i, initRow.get(i));
            }
        }
        //4. 将合并后迭代的数据放入
        for (int i = 0; i < bigDecimals.length; i++) {
            // Writes each sum at its ordinary measure position.
            collectRowX.set(startMeasureIndex + i, bigDecimals[i]);
        }

        //汇总行的操作状态置为0
        collectRowX.set(newRowMeta.getFieldIndex("operationstatus"), 0L);
        //5. 设置汇总行标志，1：汇总行
        collectRowX.set(newRowMeta.getFieldIndex("collectstatus"), 1L);

        //6.将汇总数据添加到数据集合中
        collector.collect(collectRowX);
    }

    /**
     * Layout of every emitted row, summary and detail alike, with the trailing summaryid column.
     */
    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }
}
