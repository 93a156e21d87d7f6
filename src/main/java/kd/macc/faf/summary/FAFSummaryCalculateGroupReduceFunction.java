/*
 * Calculates the accumulated measures of one group of summary rows joined with their periods
 * (the group spans the periods of one year). Previous rows (summaryid 9) are dropped when the same
 * summary id also comes as a new or updated row; each calculation measure becomes the sum of its
 * base measure over the group's rows up to its own period (within the same quarter for quarter
 * measures). Rows are emitted in the source layout, sorted by period number.
 */
package kd.macc.faf.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.summary.FAFSummaryCalculateDTO.CalculateItem;

public class FAFSummaryCalculateGroupReduceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private static final long PREVIOUS = 9L;

	private final RowMeta srcRowMeta;
	private final int idIndex;
	private final int summaryIdIndex;
	private final int periodNumberIndex;
	private final int periodQuarterIndex;
	private final int[] measureIndexes;
	private final int[] baseIndexes;
	private final boolean[] quarters;

	public FAFSummaryCalculateGroupReduceFunction(RowMeta src, RowMeta joined, FAFSummaryCalculateDTO dto) {
		this.srcRowMeta = src;
		this.idIndex = joined.getFieldIndex("id");
		this.summaryIdIndex = joined.getFieldIndex("summaryid");
		this.periodNumberIndex = joined.getFieldIndex("periodnumber");
		this.periodQuarterIndex = joined.getFieldIndex("periodquarter");
		List<CalculateItem> items = dto.getItems();
		measureIndexes = new int[items.size()];
		baseIndexes = new int[items.size()];
		quarters = new boolean[items.size()];
		for (int i = 0; i < items.size(); i++) {
			measureIndexes[i] = src.getFieldIndex(items.get(i).getMeasure());
			baseIndexes[i] = src.getFieldIndex(items.get(i).getBaseMeasure());
			quarters[i] = items.get(i).isQuarter();
		}
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		List<RowX> all = new ArrayList<>();
		Set<Object> currentIds = new HashSet<>();
		for (RowX row : rows) {
			all.add(row);
			if (!isPrevious(row)) {
				currentIds.add(toLong(row.get(idIndex)));
			}
		}
		List<RowX> kept = new ArrayList<>();
		for (RowX row : all) {
			if (!isPrevious(row) || !currentIds.contains(toLong(row.get(idIndex)))) {
				kept.add(row);
			}
		}
		kept.sort(Comparator.comparing(this::periodNumber, Comparator.nullsLast(Comparator.naturalOrder())));

		int size = srcRowMeta.getFieldCount();
		for (RowX row : kept) {
			RowX result = new RowX(size);
			for (int i = 0; i < size; i++) {
				result.set(i, row.get(i));
			}
			Long number = periodNumber(row);
			for (int m = 0; m < measureIndexes.length; m++) {
				BigDecimal sum = BigDecimal.ZERO;
				if (number == null) {
					// Without a period the row cannot be placed in time and keeps its own value.
					sum = value(row, baseIndexes[m]);
				} else {
					for (RowX other : kept) {
						Long otherNumber = periodNumber(other);
						if (otherNumber != null && otherNumber <= number
								&& (!quarters[m] || Objects.equals(quarter(other), quarter(row)))) {
							sum = sum.add(value(other, baseIndexes[m]));
						}
					}
				}
				result.set(measureIndexes[m], sum);
			}
			collector.collect(result);
		}
	}

	private boolean isPrevious(RowX row) {
		Long summaryId = toLong(row.get(summaryIdIndex));
		return summaryId != null && summaryId == PREVIOUS;
	}

	private Long periodNumber(RowX row) {
		return toLong(row.get(periodNumberIndex));
	}

	private Long quarter(RowX row) {
		return toLong(row.get(periodQuarterIndex));
	}

	private static Long toLong(Object value) {
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
	}

	private static BigDecimal value(RowX row, int index) {
		BigDecimal value = row.getBigDecimal(index);
		return value == null ? BigDecimal.ZERO : value;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return srcRowMeta;
	}
}
