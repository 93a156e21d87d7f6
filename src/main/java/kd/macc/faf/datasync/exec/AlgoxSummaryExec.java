/*
 * Summarizes detail rows into summary rows, working through merge inputs in batches of batchSize.
 * For each merge input, summary and detail data are co-grouped on the dimension fields. Detail
 * rows get their summary id written back, new summary rows are inserted, and existing ones are
 * updated. An optional calculation left-joins a link table and regroups. Callers loop haveMore
 * then exec, and pos carries progress between calls.
 */
package kd.macc.faf.datasync.exec;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.macc.faf.algox.FAFAlgoX;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.datasync.exec.data.DataSyncSummary;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;
import kd.macc.faf.summary.FAFSummaryCalculateDTO;
import kd.macc.faf.summary.FAFSummaryCalculateGroupReduceFunction;
import kd.macc.faf.summary.FAFSummaryDataDTO;
import kd.macc.faf.summary.SummaryCoGroupFunction;

public class AlgoxSummaryExec implements Exec<JobSession, Boolean> {

	/**
	 * 每批汇总的合并输入数量
	 */
	private static final int batchSize = 1000;
	private final DataSyncSummary syncSummary;
	private final List<MergeInput> mergeInputs;

	/**
	 * pos advances by batchSize on each exec and can overshoot the size. For example, with 2500
	 * inputs the calls take 0–999, 1000–1999 and 2000–2499, leaving pos at 3000, so haveMore
	 * becomes false.
	 */
	private int pos = 0;

	public AlgoxSummaryExec(DataSyncSummary syncSummary) {
		this.syncSummary = syncSummary;
		this.mergeInputs = syncSummary.getMergeInputs();
	}

	/**
	 * Keeps the field order but swaps the join's left field for the replacement group field. For
	 * example, dimensions [a, b] with left field b become [a, g], where g is the replacement.
	 */
	private static String[] replaceGrouperFields(String[] fields_dimension, FAFJoinLinkInfo leftJoin) {
		return Arrays.stream(fields_dimension).flatMap(field -> {
			if (field.equals(leftJoin.getLeftField())) {
				return Stream.of(leftJoin.getReplaceGroupField());
			}
			return Stream.of(field);
		}).toArray(String[]::new);
	}

	public boolean hasInputs() {
		return this.mergeInputs != null && !this.mergeInputs.isEmpty();
	}

	public boolean haveMore() {
		return this.mergeInputs != null && pos < this.mergeInputs.size();
	}

	@Override
	public Boolean exec(JobSession session) {
		if (!this.hasInputs()) {
			return Boolean.FALSE;
		}
		List<MergeInput> collect = this.mergeInputs.stream().skip(pos).limit(batchSize).collect(Collectors.toList());
		pos += batchSize;
		if (collect.isEmpty()) {
			return null;
		}
		for (MergeInput mergeInput : collect) {
			summary(session, mergeInput);
		}
		return Boolean.TRUE;
	}

	private void summary(JobSession session, MergeInput mergeInput) {

		FAFSummaryDataDTO dto = syncSummary.getFAFSummaryDataDTO();

		DataSetX dsxD = session.fromInput(mergeInput.getDetailInput());
		dsxD = FAFAlgoX.fillModelDimHash(dto, dsxD, true);

		DataSetX dsxS = session.fromInput(mergeInput.getSumInput());
		dsxS = FAFAlgoX.fillModelDimHash(dto, dsxS, false);

		RowMeta rowMeta = dsxD.getRowMeta();
		// Summary data is the left side. The function gets the detail row meta, and the output
		// carries the collectstatus, summaryid and operationstatus flags used by the filters
		// below.
		CoGroupDataSetX coGroupDataSetX = dsxS.coGroup(dsxD, new SummaryCoGroupFunction(rowMeta, dto));

		// 发生额维度字段为key
		String[] dimension = dto.getFields_dimension();
		for (String dim : dimension) {
			coGroupDataSetX.on(dim, dim);
		}
		// collectstatus 1 marks summary rows, while collectstatus 0, filtered further down, marks
		// detail rows.
		DataSetX dsxSum = coGroupDataSetX.filter("collectstatus = 1");

		if (dto.needCaculate()) {
			FAFSummaryCalculateDTO calculateDTO = dto.buildCalculateDTO();
			FAFJoinLinkInfo leftJoin = calculateDTO.getLink();
			OrmInput leftOrmInput = FAFAlgoX.createOrmInput(leftJoin);
			DataSetX dsXLeft = session.fromInput(leftOrmInput);
			// Each summary row is left-joined to the link table. The result is then regrouped on
			// the dimension list with the left field replaced, so grouping follows the linked
			// value.
			JoinDataSetX joinDataSetX = dsxSum.leftJoin(dsXLeft).on(leftJoin.getLeftField(), leftJoin.getRightField())
					.withFunc(new FAFJoinLinkFunction(dsxSum.getRowMeta(), leftJoin));

			dsxSum = joinDataSetX.groupBy(replaceGrouperFields(dto.getFields_dimension(), leftJoin))
					.reduceGroup(new FAFSummaryCalculateGroupReduceFunction(dsxSum.getRowMeta(), joinDataSetX.getRowMeta(), calculateDTO));
		}


		// 明细表更新summaryid
		DataSetX dsxDetail = coGroupDataSetX.filter("collectstatus = 0");

		FAFSQLBuilder refUpdateSummarySQL = dto.getUpdateDetailSummarySQL();
		DbOutput updateDetail = new DbOutput("fias", refUpdateSummarySQL.toUpdateSQL(), refUpdateSummarySQL.getRowMeta());
		// Only summaryid and id are projected, matching the row meta of the update statement from
		// the builder.
		dsxDetail.select(new String[] { "summaryid", "id" }).output(updateDetail);
		// 插入操作

		DataSetX dsXfilterInsert = dsxSum.filter("summaryid = 1")
				.removeFields(new String[] { "summaryid", "operationstatus", "collectstatus" });
		if (dto.isHaveTime()) {
			// 补充创建时间字段
			dsXfilterInsert = dsXfilterInsert.addFields(new Field[] { new Field("fcreatetime", DataType.TimestampType) },
					new Object[] { new Date() });
		}
		DbOutput insertOutput = new DbOutput("fias", dto.getInsertSQL(), dsXfilterInsert.getRowMeta());
		dsXfilterInsert.output(insertOutput);

		// 更新操作
		DataSetX dsXfilterUpdate = dsxSum.filter("summaryid = 0").select(dto.getUpdateSelectRows());
		DbOutput updateOutput = new DbOutput("fias", dto.getUpdateSQL(), dsXfilterUpdate.getRowMeta());
		dsXfilterUpdate.output(updateOutput);
	}

}
