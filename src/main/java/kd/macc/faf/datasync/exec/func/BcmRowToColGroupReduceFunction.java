/*
 * Pivots consolidation rows into measure columns: each group of rows sharing the import dimension
 * values becomes one row of those values followed by one decimal column per measure. A source row's
 * amount (_faf_FMoney) is added to every measure whose members all equal the row's columns.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class BcmRowToColGroupReduceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private static final String MONEY = "_faf_FMoney";

	private final RowMeta resultRowMeta;

	/** Source indexes of the import dimensions, in output order. */
	private final int[] dimIndexes;

	private final int moneyIndex;

	/** Per measure (in output order): source indexes and members that must match; -1 never matches. */
	private final int[][] memberIndexes;

	private final String[][] memberValues;

	public BcmRowToColGroupReduceFunction(RowMeta src, String[] importDimensions,
			Map<Map<String, String>, String> measureMap) {
		List<Field> fields = new ArrayList<>();
		dimIndexes = new int[importDimensions.length];
		for (int i = 0; i < importDimensions.length; i++) {
			dimIndexes[i] = src.getFieldIndex(importDimensions[i]);
			fields.add(new Field(importDimensions[i], src.getField(dimIndexes[i]).getDataType()));
		}
		moneyIndex = src.getFieldIndex(MONEY);
		// The measure order is fixed here once, from the map's iteration order.
		memberIndexes = new int[measureMap.size()][];
		memberValues = new String[measureMap.size()][];
		int m = 0;
		for (Map.Entry<Map<String, String>, String> measure : measureMap.entrySet()) {
			Map<String, String> members = measure.getKey();
			memberIndexes[m] = new int[members.size()];
			memberValues[m] = new String[members.size()];
			int k = 0;
			for (Map.Entry<String, String> member : members.entrySet()) {
				memberIndexes[m][k] = src.getFieldIndex(member.getKey(), false);
				memberValues[m][k] = member.getValue();
				k++;
			}
			fields.add(new Field(measure.getValue(), DataType.BigDecimalType));
			m++;
		}
		resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		RowX result = null;
		BigDecimal[] sums = new BigDecimal[memberIndexes.length];
		for (RowX row : rows) {
			if (result == null) {
				result = new RowX(resultRowMeta.getFieldCount());
				for (int i = 0; i < dimIndexes.length; i++) {
					result.set(i, row.get(dimIndexes[i]));
				}
			}
			BigDecimal money = row.getBigDecimal(moneyIndex);
			if (money == null) {
				continue;
			}
			for (int m = 0; m < memberIndexes.length; m++) {
				if (matches(row, m)) {
					sums[m] = sums[m] == null ? money : sums[m].add(money);
				}
			}
		}
		if (result == null) {
			return;
		}
		for (int m = 0; m < sums.length; m++) {
			result.set(dimIndexes.length + m, sums[m] == null ? BigDecimal.ZERO : sums[m]);
		}
		collector.collect(result);
	}

	private boolean matches(RowX row, int measure) {
		for (int k = 0; k < memberIndexes[measure].length; k++) {
			int index = memberIndexes[measure][k];
			if (index < 0 || !Objects.equals(memberValues[measure][k], row.getString(index))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}
}
