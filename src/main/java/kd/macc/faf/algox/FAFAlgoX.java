/*
 * AlgoX helpers of the model summary: fills the dimension hash of model rows, either on the rows
 * of a job (map) or in the model tables for rows whose hash is blank, and reads a join link's
 * entity as an input. The hash is the md5 hex of the dimension values, less the period, joined by
 * '|', so that the rows of one dimension combination share it across periods.
 */
package kd.macc.faf.algox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.summary.FAFSummaryDataDTO;

public class FAFAlgoX {

	private static final int BATCH_SIZE = 5000;

	private FAFAlgoX() {
	}

	/**
	 * Sets each row's dimhash from its dimension values when the model keeps a hash; otherwise
	 * returns the input unchanged.
	 */
	public static DataSetX fillModelDimHash(FAFSummaryDataDTO dto, DataSetX dataSetX, boolean isDetail) {
		if (!dto.isModelContainsDimHash()) {
			return dataSetX;
		}
		return dataSetX.map(new DimHashMapFunction(dataSetX.getRowMeta(), hashDimensions(dto)));
	}

	/**
	 * Computes and stores the hash of the detail (isDetail) or summary rows under the filter whose
	 * dimhash is blank. The filter is not changed.
	 */
	public static void fillModelDimHash(FAFSummaryDataDTO dto, QFilter filter, boolean isDetail) {
		if (!dto.isModelContainsDimHash()) {
			return;
		}
		String entity = isDetail ? dto.getDetailEntityName() : dto.getEntityName();
		String[] dims = hashDimensions(dto);
		List<Object[]> params = new ArrayList<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet("faf.fillModelDimHash", entity,
				"id,dimhash," + String.join(",", dims), new QFilter[] { filter }, null)) {
			for (Row row : ds) {
				if (StringUtils.isBlank(row.getString("dimhash"))) {
					Object[] values = new Object[dims.length];
					for (int i = 0; i < dims.length; i++) {
						values[i] = row.get(dims[i]);
					}
					params.add(new Object[] { dimHash(values), row.get("id") });
				}
			}
		}
		String sql = "update t_" + entity + " set fdimhash=? where fid=?";
		for (int from = 0; from < params.size(); from += BATCH_SIZE) {
			DB.executeBatch(DBRoute.of("fias"), sql, params.subList(from, Math.min(from + BATCH_SIZE, params.size())));
		}
	}

	private static String[] hashDimensions(FAFSummaryDataDTO dto) {
		return Arrays.stream(dto.getFields_dimension()).filter(dim -> !dim.equals(dto.getPeriodNumber()))
				.toArray(String[]::new);
	}

	public static OrmInput createOrmInput(FAFJoinLinkInfo link) {
		return new OrmInput("faf.joinLink", link.getEntity(), link.getSelectFields(), new QFilter[0]);
	}

	/**
	 * md5 hex of the values joined by '|' (null as empty text).
	 */
	private static String dimHash(Object[] values) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				text.append('|');
			}
			text.append(values[i] == null ? "" : String.valueOf(values[i]));
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new KDException(BosErrorCode.systemError, e);
		}
	}

	/**
	 * Replaces the dimhash column of each row with the hash of its dimension columns.
	 */
	private static class DimHashMapFunction extends MapFunction {

		private static final long serialVersionUID = 1L;

		private final int hashIndex;
		private final int[] dimIndexes;

		DimHashMapFunction(RowMeta rowMeta, String[] dims) {
			setSourceRowMeta(rowMeta);
			this.hashIndex = rowMeta.getFieldIndex("dimhash");
			this.dimIndexes = new int[dims.length];
			for (int i = 0; i < dims.length; i++) {
				dimIndexes[i] = rowMeta.getFieldIndex(dims[i]);
			}
		}

		@Override
		public RowX map(RowX row) {
			RowX result = new RowX(row.size());
			for (int i = 0; i < row.size(); i++) {
				result.set(i, row.get(i));
			}
			Object[] values = new Object[dimIndexes.length];
			for (int i = 0; i < dimIndexes.length; i++) {
				values[i] = row.get(dimIndexes[i]);
			}
			result.set(hashIndex, dimHash(values));
			return result;
		}

		@Override
		public RowMeta getResultRowMeta() {
			return getSourceRowMeta();
		}
	}
}
