/*
 * What one sync of an analysis model works on: the model, the sync scheme (may be null when only
 * deleting), the org and period ids and the time range. It derives from the scheme the
 * target-to-source field mappings, default values, measure conditions and assist-accounting
 * (flex) fields, and from the model the detail table and its optional time columns.
 */
package kd.macc.faf.datasync;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.macc.faf.util.AnalysisModelUtil;

public class FAFDataSyncDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DynamicObject model;
	private final DynamicObject scheme;
	private final Long[] orgIds;
	private final Long[] periodIds;
	private final String timeType;
	private final Date startDate;
	private final Date endDate;
	private transient Boolean haveTime;
	private transient Boolean createStamp;

	public FAFDataSyncDTO(DynamicObject model, DynamicObject scheme, Long[] orgIds, Long[] periodIds, String timeType,
			Date startDate, Date endDate) {
		this.model = model;
		this.scheme = scheme;
		this.orgIds = orgIds;
		this.periodIds = periodIds;
		this.timeType = timeType;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public DynamicObject getModel() {
		return model;
	}

	public DynamicObject getScheme() {
		return scheme;
	}

	public Set<Long> getOrgIdSet() {
		return toSet(orgIds);
	}

	public Set<Long> getPeriodIdSet() {
		return toSet(periodIds);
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

	/** Detail table of the model, e.g. "t_pa_m1_d". */
	public String getTableNumber() {
		return "t_" + detailEntityNumber();
	}

	/**
	 * Target field -> source field: dimensions taken from a source field (type '1') map to that
	 * field, measures taken from a source field (type '3') to the field named like the measure.
	 */
	public Map<String, String> getFieldMappings() {
		Map<String, String> map = new LinkedHashMap<>();
		if (scheme == null) {
			return map;
		}
		for (DynamicObject entry : scheme.getDynamicObjectCollection("dimensionmapentry")) {
			if ("1".equals(entry.getString("dimensionselecttype"))) {
				map.put(entry.getString("dimension.number"), entry.getString("dimensionfield"));
			}
		}
		for (DynamicObject entry : scheme.getDynamicObjectCollection("measuremapentry")) {
			if ("3".equals(entry.getString("selecttype"))) {
				String number = entry.getString("measure.number");
				map.put(number, number);
			}
		}
		return map;
	}

	/**
	 * Dimensions with a default value (type '3'): number -> value, as a Long id when the dimension
	 * is based on an entity, else the text; a blank default gives null.
	 */
	public Map<String, Object> getDefaultValueMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		if (scheme == null) {
			return map;
		}
		for (DynamicObject entry : scheme.getDynamicObjectCollection("dimensionmapentry")) {
			if ("3".equals(entry.getString("dimensionselecttype"))) {
				DynamicObject dimension = entry.getDynamicObject("dimension");
				String value = entry.getString("dimdefaultvalue");
				Object converted = value;
				if (dimension.get("dimensionsource") != null) {
					converted = StringUtils.isBlank(value) ? null : Long.valueOf(value.trim());
				}
				map.put(dimension.getString("number"), converted);
			}
		}
		return map;
	}

	/** Measures computed by a condition (type '2'): number -> expression. */
	public Map<String, String> getConditionMap() {
		Map<String, String> map = new LinkedHashMap<>();
		if (scheme == null) {
			return map;
		}
		for (DynamicObject entry : scheme.getDynamicObjectCollection("measuremapentry")) {
			if ("2".equals(entry.getString("selecttype"))) {
				map.put(entry.getString("measure.number"), entry.getString("condition"));
			}
		}
		return map;
	}

	/** Distinct flex fields: the part before '.' of dotted source fields, e.g. "assgrp". */
	public Set<String> getFlexFields() {
		return dottedFields().stream().map(f -> f.substring(0, f.indexOf('.')))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** Assist types: the part after '.' of dotted source fields. */
	public Set<String> getAssTypeSet() {
		return dottedFields().stream().map(f -> f.substring(f.indexOf('.') + 1))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public boolean isHaveTime() {
		if (haveTime == null) {
			haveTime = detailEntityType().getProperty("createtime") != null;
		}
		return haveTime;
	}

	public boolean isCreateStamp() {
		if (createStamp == null) {
			createStamp = detailEntityType().getProperty("createstamp") != null;
		}
		return createStamp;
	}

	private Set<String> dottedFields() {
		return getFieldMappings().values().stream().filter(f -> f != null && f.contains("."))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private String detailEntityNumber() {
		return AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber"));
	}

	private MainEntityType detailEntityType() {
		return EntityMetadataCache.getDataEntityType(detailEntityNumber());
	}

	private static Set<Long> toSet(Long[] ids) {
		if (ids == null) {
			return new LinkedHashSet<>();
		}
		return Arrays.stream(ids).filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
	}
}
