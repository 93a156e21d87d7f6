/*
 * What a data extraction run covers: organisation and period ids, selected by period (no start and
 * end date is set). The id arrays are derived from the sets.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.macc.faf.enums.TimeTypeEnum;

public class DataExtractingDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Set<Long> orgIdSet;

	private final Set<Long> periodIdSet;

	private String timeType = TimeTypeEnum.PERIOD.getCode();

	private Date startDate;

	private Date endDate;

	public DataExtractingDTO(Set<Long> orgIds, Set<Long> periodIds) {
		this.orgIdSet = orgIds == null ? new HashSet<>() : orgIds;
		this.periodIdSet = periodIds == null ? new HashSet<>() : periodIds;
	}

	public Set<Long> getOrgIdSet() {
		return orgIdSet;
	}

	public Set<Long> getPeriodIdSet() {
		return periodIdSet;
	}

	public Long[] getOrgIds() {
		return orgIdSet.toArray(new Long[0]);
	}

	public Long[] getPeriodIds() {
		return periodIdSet.toArray(new Long[0]);
	}

	public String getTimeType() {
		return timeType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
