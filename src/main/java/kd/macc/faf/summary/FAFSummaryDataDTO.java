/*
 * Describes one summary run of an analysis model: the model (as a DataSyncModel), the selected
 * orgs and periods or date range, and whether calculation measures are computed. It gives the
 * fields, filters and SQL statements the summary jobs read and write with.
 */
package kd.macc.faf.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.util.AnalysisModelHashUtil;

public class FAFSummaryDataDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataSyncModel model;
	private final Long[] orgIds;
	private final Long[] periodIds;
	private final String timeType;
	private final Date startDate;
	private final Date endDate;
	private Boolean executeCalculte = Boolean.TRUE;
	private final boolean incrementSummary = false;
	/**
	 * Widened period ids, computed on first use.
	 */
	private Set<Object> expandedPeriodIds;

	public FAFSummaryDataDTO(DynamicObject model, Long[] orgIds, Long[] periodIds, String timeType, Date startDate,
			Date endDate) {
		this.model = new DataSyncModel(model);
		this.orgIds = orgIds == null ? new Long[0] : orgIds;
		this.periodIds = periodIds == null ? new Long[0] : periodIds;
		this.timeType = timeType;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public String getSelectFields() {
		return model.getSelectFields();
	}

	public String[] getFields_dimension() {
		return model.getDynamic().getDynamicObjectCollection("dimension_entry").stream()
				.map(entry -> entry.getDynamicObject("dimension").getString("number")).toArray(String[]::new);
	}

	/**
	 * The select fields after the bookkeeping columns and dimensions, less the calculation
	 * measures, in select order.
	 */
	public List<String> getOrdinaryMeasureNumbers() {
		Set<String> skip = new HashSet<>(Arrays.asList("id", "operationstatus", "collectstatus", "dimhash"));
		skip.addAll(Arrays.asList(getFields_dimension()));
		skip.addAll(getCalculateMeasureNumbers());
		List<String> numbers = new ArrayList<>();
		for (String field : getSelectFields().split(",")) {
			if (!skip.contains(field)) {
				numbers.add(field);
			}
		}
		return numbers;
	}

	public List<String> getCalculateMeasureNumbers() {
		List<String> numbers = new ArrayList<>();
		for (DynamicObject measure : model.getCalculateMeasureList()) {
			numbers.add(measure.getString("number"));
		}
		return numbers;
	}

	public boolean isIncrementSummary() {
		return incrementSummary;
	}

	public QFilter getOrgQFilter() {
		return new QFilter(getOrgNumber(), "in", new ArrayList<>(Arrays.asList(orgIds)));
	}

	public QFilter getOrgPeriodQFilter(boolean expandPeriod) {
		return getOrgPeriodQFilter(expandPeriod, true);
	}

	/**
	 * Org filter plus the periods (widened when expandPeriod and calculation measures exist), or,
	 * for a date time type, the half-open date range on the period field when withDate. Always a
	 * new filter.
	 */
	public QFilter getOrgPeriodQFilter(boolean expandPeriod, boolean withDate) {
		QFilter filter = getOrgQFilter();
		String period = model.getPeriodNumber();
		if (isPeriodTimeType()) {
			Set<Object> ids = expandPeriod ? getExpandedPeriodIds() : new LinkedHashSet<>(Arrays.asList(periodIds));
			filter.and(new QFilter(period, "in", new ArrayList<>(ids)));
		} else if (withDate) {
			filter.and(new QFilter(period, ">=", startDate)).and(new QFilter(period, "<", endDate));
		}
		return filter;
	}

	private boolean isPeriodTimeType() {
		return timeType == null || TimeTypeEnum.PERIOD.getCode().equals(timeType);
	}

	/**
	 * The selected periods plus, for calculation measures, the periods of the same years (or of
	 * the same years and quarters when only quarter measures exist) of the model's period type,
	 * up to the latest selected period number.
	 */
	private Set<Object> getExpandedPeriodIds() {
		if (expandedPeriodIds != null) {
			return expandedPeriodIds;
		}
		Set<Object> ids = new LinkedHashSet<>(Arrays.asList(periodIds));
		List<DynamicObject> calculateMeasures = model.getCalculateMeasureList();
		boolean year = false;
		boolean quarter = false;
		for (DynamicObject measure : calculateMeasures) {
			String attr = measure.getString("dimensionattrnb");
			if (attr != null && attr.contains("periodquarter")) {
				quarter = true;
			} else if (attr != null && attr.contains("periodyear")) {
				year = true;
			}
		}
		if ((year || quarter) && periodIds.length > 0) {
			Map<Object, DynamicObject> selected = BusinessDataServiceHelper.loadFromCache(periodIds, "bd_period");
			if (!selected.isEmpty()) {
				long maxNumber = selected.values().stream().mapToLong(p -> p.getLong("periodnumber")).max().getAsLong();
				Set<Integer> years = new HashSet<>();
				Set<Integer> quarters = new HashSet<>();
				for (DynamicObject p : selected.values()) {
					years.add(p.getInt("periodyear"));
					quarters.add(p.getInt("periodquarter"));
				}
				QFilter filter = new QFilter("periodyear", "in", new ArrayList<>(years));
				if (!year) {
					filter.and("periodquarter", "in", new ArrayList<>(quarters));
				}
				filter.and("periodtype", "=", model.getPeriodtypeID()).and("periodnumber", "<=", maxNumber);
				ids.addAll(BusinessDataServiceHelper.loadFromCache("bd_period", filter.toArray()).keySet());
			}
		}
		expandedPeriodIds = ids;
		return ids;
	}

	public String getTableNumber() {
		return "t_" + getEntityName();
	}

	public String getEntityName() {
		return model.getEntitynumber();
	}

	public String getDetailEntityName() {
		return model.getEntitynumber_d();
	}

	public String getOrgNumber() {
		return model.getOrgNumber();
	}

	public String getPeriodNumber() {
		return model.getPeriodNumber();
	}

	/**
	 * Insert into the summary table: the select fields except operationstatus and collectstatus as
	 * parameters in select order, then fcreatetime when present, with operationstatus 0 and
	 * collectstatus 1.
	 */
	public String getInsertSQL() {
		FAFSQLBuilder builder = new FAFSQLBuilder(getTableNumber());
		for (String field : getSelectFields().split(",")) {
			if (!"operationstatus".equals(field) && !"collectstatus".equals(field)) {
				builder.insert("f" + field);
			}
		}
		if (isHaveTime()) {
			builder.insert("fcreatetime");
		}
		return builder.insert("foperationstatus", "0").insert("fcollectstatus", "1").toInsertSQL();
	}

	public String getUpdateSQL() {
		FAFSQLBuilder builder = new FAFSQLBuilder(getTableNumber());
		for (String measure : getMeasureNumbers()) {
			builder.set("f" + measure);
		}
		return builder.where("fid").toUpdateSQL();
	}

	/**
	 * Columns matching the parameters of getUpdateSQL: the measures (calculation measures only when
	 * they are calculated), then id.
	 */
	public String[] getUpdateSelectRows() {
		List<String> rows = getMeasureNumbers();
		rows.add("id");
		return rows.toArray(new String[0]);
	}

	private List<String> getMeasureNumbers() {
		List<String> measures = getOrdinaryMeasureNumbers();
		if (needCaculate()) {
			measures.addAll(getCalculateMeasureNumbers());
		}
		return measures;
	}

	public FAFSQLBuilder getUpdateDetailSummarySQL() {
		return new FAFSQLBuilder("t_" + getDetailEntityName()).set("fsummaryid").where("fid");
	}

	public boolean needCaculate() {
		return Boolean.TRUE.equals(executeCalculte) && !getCalculateMeasureNumbers().isEmpty();
	}

	public void setExecuteCalculte(Boolean executeCalculte) {
		this.executeCalculte = executeCalculte;
	}

	public FAFSummaryCalculateDTO buildCalculateDTO() {
		return new FAFSummaryCalculateDTO(model.getPeriodNumber(), model.getCalculateMeasureList());
	}

	public boolean isHaveTime() {
		return EntityMetadataCache.getDataEntityType(getEntityName()).getProperty("createtime") != null;
	}

	public boolean isModelContainsDimHash() {
		return AnalysisModelHashUtil.isModelContainsDimHash(getEntityName())
				&& AnalysisModelHashUtil.isModelContainsDimHash(getDetailEntityName());
	}

	/**
	 * Clears the summary link of the detail rows of the selected orgs and periods (or date range);
	 * null when nothing is selected.
	 */
	public FAFExecuteDB getRollbackExcuteDBs() {
		if (orgIds.length == 0) {
			return null;
		}
		List<Object> params = new ArrayList<>(Arrays.asList(orgIds));
		StringBuilder sql = new StringBuilder("update t_").append(getDetailEntityName()).append(" set fsummaryid=0 where f")
				.append(getOrgNumber()).append(" in (").append(placeholders(orgIds.length)).append(") and f")
				.append(model.getPeriodNumber());
		if (isPeriodTimeType()) {
			if (periodIds.length == 0) {
				return null;
			}
			sql.append(" in (").append(placeholders(periodIds.length)).append(")");
			params.addAll(Arrays.asList(periodIds));
		} else {
			sql.append(" >= ? and f").append(model.getPeriodNumber()).append(" < ?");
			params.add(startDate);
			params.add(endDate);
		}
		return new FAFExecuteDB(DBRoute.of("fias"), sql.toString(), params.toArray());
	}

	private static String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}
}
