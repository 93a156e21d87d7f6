/*
 * Holds the serializable parameters of a data sync run: organization and period id sets, a time
 * type with optional start and end dates, extra key-value settings, query filters and three flags.
 * The set, list and map getters return the live collection, creating an empty one when it is
 * missing, so callers can add to it directly.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.macc.faf.enums.TimeTypeEnum;

public class DataSyncParams implements Serializable {

	private static final long serialVersionUID = -3427836709756664553L;

	/**
	 * Keeps insertion order; because the field is final, getExts always returns this same map.
	 */
	private final Map<String, Object> ext = new LinkedHashMap<>();

	private Set<Long> orgIdSet;
	private Set<Long> periodIdSet;
	
	private String timeType;// 期间类型
	private Date startDate;
	private Date endDate;

	/**
	 * By default calculation expressions run and groupSplit and onlyCalc are off; the constructor
	 * sets the time type to the period code.
	 */
	private Boolean execCalc = Boolean.TRUE;// 执行计算表达式
	
	private List<QFilter> qFilters;

	private Boolean groupSplit = Boolean.FALSE;//是否分拆按组向任务
	private Boolean onlyCalc = Boolean.FALSE;//仅触发计算
	public DataSyncParams() {
		this.timeType = TimeTypeEnum.PERIOD.getCode();
	}
	
	public Map<String, Object> getExts() {
		return ext;
	}

	public Set<Long> getOrgIdSet() {
		// A null set, including one left by setOrgIdSet(null), is replaced by a new empty set on
		// the next call.
		if (orgIdSet == null) {
			orgIdSet = new HashSet<Long>();
		}
		return orgIdSet;
	}

	public void setOrgIdSet(Set<Long> orgIdSet) {
		this.orgIdSet = orgIdSet;
	}

	public Set<Long> getPeriodIdSet() {
		if (periodIdSet == null) {
			periodIdSet = new HashSet<Long>();
		}
		return periodIdSet;
	}

	public void setPeriodIdSet(Set<Long> periodIdSet) {
		this.periodIdSet = periodIdSet;
	}

	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public Boolean getExecCalc() {
		return execCalc;
	}

	public void setExecCalc(Boolean execCalc) {
		this.execCalc = execCalc;
	}

	public Boolean getGroupSplit() {
		return groupSplit;
	}

	public void setGroupSplit(Boolean groupSplit) {
		this.groupSplit = groupSplit;
	}

	public Boolean getOnlyCalc() {
		return onlyCalc;
	}

	public void setOnlyCalc(Boolean onlyCalc) {
		this.onlyCalc = onlyCalc;
	}

	public List<QFilter> getqFilters() {
		if(qFilters==null) {
			qFilters = new ArrayList<>();
		}
		return qFilters;
	}

	public void setqFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}
	
}
