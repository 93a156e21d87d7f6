/*
 * Prepares the query side of a summary data sync from a model and the run parameters.
 * getMergeInputs splits the selected organisations into batches and adds a period condition to
 * each batch filter. Each batch becomes a MergeInput that holds inputs over the summary entity and
 * over the detail entity. When calculation is on and calculated measures use year or quarter
 * dimensions, the period set is widened with related periods first. getFAFSummaryDataDTO
 * separately returns a transfer object that is built once and then cached on the instance.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Input;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.input.sum.GroupSplitInput;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;
import kd.macc.faf.summary.FAFSummaryDataDTO;

/**
 * 汇总取数
 *
 */
public class DataSyncSummary implements Serializable {

	private static final long serialVersionUID = -5484876038590466914L;

	private final DataSyncModel model;
	private final DataSyncParams params;
	/**
	 * Built on the first call to getFAFSummaryDataDTO and reused after that.
	 */
	private FAFSummaryDataDTO dto;

	public DataSyncSummary(DynamicObject model, DataSyncParams params) {
		this(new DataSyncModel(model), params);
	}

	public DataSyncSummary(DataSyncModel model, DataSyncParams params) {
		this.model = model;
		this.params = params;
	}

	private List<QFilter> getMustQFilters() {
		List<QFilter> qFilters = new ArrayList<>(101);
		Set<Long> orgIdSet = params.getOrgIdSet();
		// The batch size grows with the org count, so the number of batches stays near 100.
		// Example: 250 orgs give a size of 3, which makes 83 full batches plus one batch of 1, so
		// 84 filters. With no orgs no filter is made, and getMergeInputs returns an empty list.
		int size = orgIdSet.size() / 100 + 1;
		List<Object> orgIdList = null;
		for (Long id : orgIdSet) {
			if (orgIdList == null) {
				orgIdList = new ArrayList<>(size);
			}
			orgIdList.add(id);
			if (orgIdList.size() >= size) {
				qFilters.add(new QFilter(model.getOrgNumber(), "in", orgIdList));
				orgIdList = null;
			}
		}
		// 剩余不足一批的组织
		if (orgIdList != null) {
			qFilters.add(new QFilter(model.getOrgNumber(), "in", orgIdList));
		}
		// The same period condition is added to every org batch. If processPeriods yields null or
		// an empty set, the batches filter on organisation only.
		Set<?> periodIdSet = processPeriods(params.getPeriodIdSet());
		if (periodIdSet != null && !periodIdSet.isEmpty()) {
			QFilter periodFilter = new QFilter(model.getPeriodNumber(), "in", periodIdSet);
			for (QFilter qFilter : qFilters) {
				qFilter.and(periodFilter);
			}
		}
		return qFilters;
	}

	/**
	 * 执行计算且计算度量涉及年度/季度维度时，扩展期间范围
	 *
	 * @param periodIdSet 期间列表
	 * @return periodIdSet
	 */
	private Set<?> processPeriods(Set<Long> periodIdSet) {
		// Widening happens only when calculation is on. Without calculated measures the selection
		// is returned unchanged.
		if (params.getExecCalc()) {
			List<DynamicObject> calculateMeasure = model.getCalculateMeasureList();
			if (calculateMeasure == null || calculateMeasure.isEmpty()) {
				return periodIdSet;
			}
			Object[] periodIdSetArray = periodIdSet.toArray(new Object[0]);
			Object periodtypeID = model.getPeriodtypeID();
			int year = 0;
			int quarter = 0;
			// Each measure sets at most one flag, but across several measures both flags can be
			// set, and the year branch below is then chosen over the quarter branch.
			for (DynamicObject dynamicObject : calculateMeasure) {
				String dimensionattrnb = dynamicObject.getString("dimensionattrnb");
				if (dimensionattrnb != null && dimensionattrnb.contains("periodquarter")) {
					quarter = 1;
				} else if (dimensionattrnb != null && dimensionattrnb.contains("periodyear")) {
					year = 1;
				}
			}
			Map<Object, DynamicObject> bdPeriod = BusinessDataServiceHelper.loadFromCache(periodIdSetArray, "bd_period");
			// With no selected period loaded there is nothing to widen, so the selection is returned.
			if (bdPeriod.isEmpty()) {
				return periodIdSet;
			}
			// The maximum caps the widened range, so no period numbered beyond the latest selected
			// one is added.
			Long maxPeriodNumber = bdPeriod.values().stream().map(period -> period.getLong("periodnumber")).max(Long::compare).get();
			Set<Integer> periodyear = bdPeriod.values().stream().map(period -> period.getInt("periodyear")).collect(Collectors.toSet());
			QFilter periodYearFilter = new QFilter("periodyear", "in", periodyear);
			QFilter orQfilter = null;
			if (year == 1) {
				orQfilter = periodYearFilter;
			} else if (quarter == 1) {
				Set<Integer> periodquarter = bdPeriod.values().stream().map(period -> period.getInt("periodquarter")).collect(Collectors.toSet());
				orQfilter = periodYearFilter.and(new QFilter("periodquarter", "in", periodquarter));
			}
			// The query keeps the selected ids and adds periods of the same years, or in quarter
			// mode of the collected quarters. It then narrows to the model's period type and to
			// numbers up to the maximum. Example: selecting only the last period of a quarter in
			// quarter mode also brings in the earlier periods of that quarter.
			QFilter qFilter = new QFilter("id", "in", periodIdSet).or(orQfilter).and("periodtype", "=", periodtypeID).and("periodnumber", "<=", maxPeriodNumber);
			Map<Object, DynamicObject> newPeriod = BusinessDataServiceHelper.loadFromCache("bd_period", qFilter.toArray());
			// Returns the primary keys of the loaded periods, which replace the caller's id set.
			return newPeriod.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
		}
		return periodIdSet;
	}

	public List<MergeInput> getMergeInputs() {
		List<QFilter> qFilters = getMustQFilters();
		List<MergeInput> mergeInputs = new ArrayList<>(qFilters.size());
		for (QFilter qFilter : qFilters) {
			MergeInput mergeInput = new MergeInput();
			// Both inputs share the same batch filter, so summary rows and detail rows cover the
			// same orgs and periods.
			mergeInput.setSumInput(createInput(model.getEntitynumber(), qFilter));
			mergeInput.setDetailInput(createInput(model.getEntitynumber_d(), qFilter));
			mergeInputs.add(mergeInput);
		}
		return mergeInputs;
	}

	private Input[] createInput(String entitynumber, QFilter qFilter) {
		GroupSplitInput inputs = new GroupSplitInput(entitynumber, model.getSelectFields());
		// The batch filter goes in first, followed by any extra filters from the run parameters.
		inputs.getqFilters().add(qFilter);
		inputs.getqFilters().addAll(params.getqFilters());
		// With group split on, the input is divided by the account field, so the returned array
		// may hold several inputs.
		if (params.getGroupSplit()) {
			inputs.split(model.getAccountFieldNumber());
		}
		return inputs.getInputs();
	}

	public FAFSummaryDataDTO getFAFSummaryDataDTO() {
		// A DTO passed in the parameter extensions under "dto" is reused as it is; otherwise one
		// is built from the model and the run parameters. The local variable shadows the field,
		// which is why the field is written as this.dto.
		if (dto == null) {
			Object dto = params.getExts().get("dto");
			if (dto instanceof FAFSummaryDataDTO) {
				this.dto = (FAFSummaryDataDTO) dto;
			} else {
				this.dto = new FAFSummaryDataDTO(model.getDynamic(),
						params.getOrgIdSet().toArray(new Long[0]),
						params.getPeriodIdSet().toArray(new Long[0]),
						params.getTimeType(), params.getStartDate(),
						params.getEndDate());
				// The calculation flag is set only on a newly built DTO, not on one taken from the
				// extensions.
				this.dto.setExecuteCalculte(params.getExecCalc());
			}
		}
		return this.dto;
	}
}
