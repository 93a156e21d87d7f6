/*
 * Maps each source row to a result row laid out as a generated id column followed by one column
 * per DataSyncTransfer. The transfers run in an order where every type 2 mapping comes after the
 * columns it depends on.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

/**
 * 映射处理类
 *
 */
public class SyncMapFunction extends MapFunction {

	private static final long serialVersionUID = -6528044827391422282L;

	private final RowMeta resultRowMeta;

	private final List<DataSyncTransfer> dataTransfers;

	public SyncMapFunction(RowMeta rowMeta, List<DataSyncTransfer> dataTransfers) {
		this.setSourceRowMeta(rowMeta);
		List<Field> list = new ArrayList<>(dataTransfers.size());
		list.add(new Field("id", DataType.LongType));
		// Target columns start at 1 because column 0 holds the generated id. Indexes follow the
		// order of the incoming list and are fixed before sorting, so sorting changes only the
		// order of execution, not the column positions.
		int index = list.size();
		for (DataSyncTransfer syncTransfer : dataTransfers) {
			syncTransfer.setIndex(index++);
			list.add(new Field(syncTransfer.getFieldName(), syncTransfer.getDataType()));
			String sourceFieldName = syncTransfer.getSourceFieldName();
			if (sourceFieldName != null) {
				syncTransfer.setSourceFieldNameIndex(rowMeta.getFieldIndex(sourceFieldName));
			}
		}
		this.resultRowMeta = new RowMeta(list.toArray(new Field[0]));

		// Dependency indexes need the finished result meta, so they are resolved in a second pass.
		for (DataSyncTransfer dataTransfer : dataTransfers) {
			List<String> sourceFields = dataTransfer.getSourceFields();
			if (sourceFields != null) {
				List<Integer> indexs = sourceFields.stream().map(resultRowMeta::getFieldIndex).collect(Collectors.toList());
				dataTransfer.setSourceFieldsIndex(indexs);
			}
		}
		//对映射进行排序,根据依赖其他字段关系
		SyncTransferSort syncTransferSort = new SyncTransferSort(dataTransfers);
		this.dataTransfers = syncTransferSort.getsort();
	}

	@Override
	public RowX map(RowX row) {
		RowX resultRowX = new RowX(this.resultRowMeta.getFieldCount());
		// Each mapped row gets a new global id.
		resultRowX.set(0, DB.genGlobalLongId());
		for (DataSyncTransfer syncTransfer : dataTransfers) {
			syncTransfer.transfer(row, resultRowX);
		}
		return resultRowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}
}
