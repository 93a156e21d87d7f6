/*
 * Reads a data sync scheme whose dimension and measure map entries describe how source fields fill
 * the fields of a DataSyncModel. Dimension wrappers and mapping objects are built lazily and
 * cached. The mapping step calls the dimension map first, so that source dimensions can reuse the
 * same wrappers. The model's organization and period numbers drive the getParamsQFilters methods,
 * which turn requested ids or a date range into source-side query filters, either directly or
 * through a mapping. getDataTransfers emits one transfer per dimension entry, then one per measure
 * entry.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.helper.FAFDimensionHelper;

public class DataSyncSchema extends DataSync {

	private static final long serialVersionUID = 6424260831306194599L;

	protected final DynamicObjectCollection dEntry;
	protected final DynamicObjectCollection mEntry;

	protected DataSyncModel syncModel;
	protected Map<String, DataSyncDimension> syncDimensionMap;
	protected Map<String, DataSyncMapping> syncMappingMap;
	
	
	protected RowMeta  sourceRowMeta;

	public DataSyncSchema(DynamicObject dynamic, DataSyncModel syncModel) {
		super(dynamic);
		this.syncModel = syncModel;
		this.dEntry = dynamic.getDynamicObjectCollection("dimensionmapentry");
		this.mEntry = dynamic.getDynamicObjectCollection("measuremapentry");
	}

	
	protected Map<String, DataSyncMapping> getSyncMappingMap() {
		if (syncMappingMap == null) {
			generatorSyncMapping();
		}
		return syncMappingMap;
	}
	
	/**
	 * Only entries with selection type 2 get a mapping, keyed by target dimension number, and a
	 * missing mapping throws. Each source dimension reuses the wrapper from getSyncDimensionMap
	 * when one exists for its number. Otherwise it gets a new wrapper whose source number defaults
	 * to its own number.
	 */
	protected void generatorSyncMapping() {
		this.syncMappingMap = new HashMap<String, DataSyncMapping>();
		
		Map<String, DataSyncDimension> dimensionMap = getSyncDimensionMap();
		for (DynamicObject entry : dEntry) {
			if (StringUtils.equals("2", entry.getString("dimensionselecttype"))) {
				String number = entry.getString("dimension.number");
				DynamicObject dynamicMapping = entry.getDynamicObject("mappingrelationship");
				if (dynamicMapping == null) {
					throw new KDBizException(
							String.format(
									ResManager.loadKDString("目标维度“%s”映射关系不能为空。", "DataSyncSchema_0", "macc-faf-business", new Object[0]),
									number));
				}
				DataSyncMapping syncMapping = new DataSyncMapping(dynamicMapping, number);
				DynamicObjectCollection sourcedim = dynamicMapping.getDynamicObjectCollection("sourcedim");
				List<DataSyncDimension> sourceDimensions = new ArrayList<DataSyncDimension>(sourcedim.size());
				for (DynamicObject dynamicObject : sourcedim) {
					DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
					DataSyncDimension syncDimension = dimensionMap.get(fbasedataid.getString("number"));
					if(syncDimension != null) {
						sourceDimensions.add(syncDimension);
					}else {
						sourceDimensions.add(new DataSyncDimension(fbasedataid));
					}
				}
				syncMapping.setSourceDimensions(sourceDimensions);
				syncMappingMap.put(number, syncMapping);
			}
		}
	}

	/**
	 * Hook for extra dimension wrappers. They are added before the scheme's own entries, so the
	 * containsKey check lets them win over an entry with the same number.
	 */
	protected Map<String, DataSyncDimension> getXSyncDimensionMap(){
		return new HashMap<String, DataSyncDimension>();
	}
	
	protected Map<String, DataSyncDimension> getSyncDimensionMap() {
		if (syncDimensionMap == null) {
			this.syncDimensionMap = new HashMap<String, DataSyncDimension>();
			this.syncDimensionMap.putAll(getXSyncDimensionMap());
			for (DynamicObject entry : dEntry) {
				DynamicObject dimension = entry.getDynamicObject("dimension");
				String number = dimension.getString("number");
				if(!syncDimensionMap.containsKey(number)) {
					DataSyncDimension syncDimension = new DataSyncDimension(dimension);
					syncDimension.setSourceNumber(entry.getString("dimensionfield"));
					syncDimensionMap.put(syncDimension.getNumber(), syncDimension); 
				}
			}
		}
		return this.syncDimensionMap;
	}

	
	/**
	 * Returns null rather than an empty list when fieldNumber has no mapping.
	 */
	public List<Map<String, Object>> mappingParams(String fieldNumber,Set<Long> idSet) {
		DataSyncMapping syncMapping = this.getSyncMappingMap().get(fieldNumber);
		if(syncMapping != null) {
			return syncMapping.mappingParams(fieldNumber, idSet);
		}
		return null;
	}

	/**
	 * Every id must be a Long, because each element is cast; duplicates collapse in the sets.
	 */
	public List<QFilter> getParamsQFilters(Object[] orgIds, Object[] periodIds) {
		Set<Long> orgIdSet = Arrays.stream(orgIds).map( o -> (Long)o).collect(Collectors.toSet());
		Set<Long> periodIdSet = Arrays.stream(periodIds).map(o -> (Long)o).collect(Collectors.toSet());
		return getParamsQFilters(orgIdSet, periodIdSet);
	}
	
	public Collection<? extends QFilter> getParamsQFilters(Object[] orgIds, Date startDate, Date endDate) {
		List<QFilter> list = new ArrayList<QFilter>();
		Set<Long> orgIdSet = Arrays.stream(orgIds).map( o -> (Long)o).collect(Collectors.toSet());
		list.add(mappingParamsQFilter(this.syncModel.getOrgNumber(),orgIdSet));
		DataSyncDimension periodDimension = getSyncDimensionMap().get(this.syncModel.getPeriodNumber());
		// The date range is half-open: startDate is included and endDate excluded, both on the
		// period dimension's source field.
		list.add(new QFilter(periodDimension.getSourceNumber(), ">=", startDate).and(new QFilter(periodDimension.getSourceNumber(),"<", endDate)));
		return list;
	}

	public List<QFilter> getParamsQFilters(Set<Long> orgIdSet, Set<Long> periodIdSet) {
		List<QFilter> list = new ArrayList<QFilter>();
		list.add(mappingParamsQFilter(this.syncModel.getOrgNumber(),orgIdSet));
		list.add(mappingParamsQFilter(this.syncModel.getPeriodNumber(),periodIdSet));
		return list;
	}

	/**
	 * Without a mapping, the filter is an in test on the dimension's source field. With a mapping,
	 * the ids are first translated into rows of source values, and an empty result throws. One
	 * source dimension gives an in test on the collected values. Several give an OR of AND groups:
	 * for example, rows {a=1,b=2} and {a=3,b=4} become (a=1 and b=2) or (a=3 and b=4).
	 */
	private QFilter mappingParamsQFilter(String fieldNumber, Set<Long> idSet) {
		DataSyncMapping syncMapping = this.getSyncMappingMap().get(fieldNumber);
		if(syncMapping == null) {
			DataSyncDimension dimension = getSyncDimensionMap().get(fieldNumber);
			return new QFilter(dimension.getSourceNumber(), "in", idSet);
		}
		List<Map<String, Object>> mapList = syncMapping.mappingParams(fieldNumber, idSet);
		List<DataSyncDimension> dimensions = syncMapping.getSourceDimensions();
		if (mapList == null || mapList.isEmpty() || dimensions.isEmpty() ) {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("编码为“%s”的维度，取数参数没有映射到任何源维度值。", "DataSyncSchema_1", "macc-faf-business", new Object[0]),
							fieldNumber));
		}
		if(dimensions.size() == 1) {
			DataSyncDimension dimension = dimensions.get(0);
			Set<Object> set = new HashSet<Object>(mapList.size());
			for (Map<String, Object> objectMap : mapList) {
				set.add(objectMap.get(dimension.getSourceNumber()));
			}
			return new QFilter(dimension.getSourceNumber(), "in", set);
		}
		QFilter orQfilter = null;
		// The results of and and or are not reassigned; the returned filter is the first one
		// created, with the others joined to it through those calls.
		for (Map<String, Object> objectMap : mapList) {
			QFilter andQfilter = null;
			for (DataSyncDimension dimension : dimensions) {
				QFilter temp = new QFilter(dimension.getSourceNumber(), "=", objectMap.get(dimension.getSourceNumber()));
				if(andQfilter==null) {
					andQfilter = temp;
				}else {
					andQfilter.and(temp);
				}
			}
			if(orQfilter == null) {
				orQfilter = andQfilter;
			}else {
				orQfilter.or(andQfilter);
			}
		}
		return orQfilter;
	}

	/**
	 * For dimensions, selection type 3 sets a default value, type 1 names a source field, and type
	 * 2 copies the source fields and source-to-target table from the mapping. generatorSyncMapping
	 * creates that mapping for every type 2 entry or throws. Every measure becomes a BigDecimal
	 * transfer, and only selection type 3 becomes transfer type 1, reading the source field that
	 * has the measure's own number.
	 */
	public List<DataSyncTransfer> getDataTransfers(){
		List<DataSyncTransfer> transfers = new ArrayList<DataSyncTransfer>();
		for (DynamicObject entry : dEntry) {
			DynamicObject dimension = entry.getDynamicObject("dimension");
			String fieldname = dimension.getString("number");
			DataType dataType = FAFDimensionHelper.getDimensionAlgoDataType(dimension);
			DataSyncTransfer syncTransfer = new DataSyncTransfer(fieldname, dataType);
			String dimensionselecttype = entry.getString("dimensionselecttype");
			syncTransfer.setTransferType(dimensionselecttype);
			if("3".equals(dimensionselecttype)) {
				String dimdefaultvalue = entry.getString("dimdefaultvalue");
				syncTransfer.setValue(dimdefaultvalue);
			}else if("1".equals(dimensionselecttype)) {//维度
				String dimensionfield = entry.getString("dimensionfield");
				syncTransfer.setSourceFieldName(dimensionfield);
			}else if("2".equals(dimensionselecttype)) {//映射
				DataSyncMapping syncMapping = this.getSyncMappingMap().get(fieldname);
				syncTransfer.setSourceFields(syncMapping.getSourceFields());
				syncTransfer.setS_sourceToTarget(syncMapping.getS_sourceToTarget());
			}
			
			transfers.add(syncTransfer);
		}
		for (DynamicObject entry : mEntry) {
			DynamicObject measure = entry.getDynamicObject("measure");
			String fieldname = measure.getString("number");
			String selecttype = entry.getString("selecttype");
			DataSyncTransfer syncTransfer = new DataSyncTransfer(fieldname, DataType.BigDecimalType);
			if("3".equals(selecttype)) {
				syncTransfer.setTransferType("1");
				syncTransfer.setSourceFieldName(fieldname);
			}
			transfers.add(syncTransfer);
		}

		return transfers;
	}
	
	
	
	

}
