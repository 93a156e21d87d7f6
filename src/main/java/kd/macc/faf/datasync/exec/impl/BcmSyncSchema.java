/*
 * Builds the BCM side of a data sync. On construction it loads the configured data source and
 * pairs each selected dimension whose systemsource is "2" with its faf_cmdimmapping row. It also
 * collects the measures that have the same systemsource. getInputs then crosses the mapped
 * organisations, periods and the data source's scenario members into groups of BCMCustomizedInput
 * requests, one per measure, and all of them share one lazily built source RowMeta. Every later
 * getter reads the dimension and measure lists that initRefInfo fills once, so they reflect the
 * configuration as it was at construction.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasource.dynamic.BcmDataSource;
import kd.macc.faf.datasync.exec.data.DataSync;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.input.bcm.BCMCustomizedInput;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiFilter;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiRequest;
import kd.macc.faf.enums.OlapFromServiceEnum;

public class BcmSyncSchema extends DataSyncSchema {

    private static final long serialVersionUID = -2294932806082469384L;

    /**
     * Loaded once in the constructor from the schema's datasource_id; supplies the number, model
     * number, scenario members and shared filters for every request.
     */
    private final BcmDataSource dataSource;

    /**
     * Filled only by initRefInfo; its order sets both the leading columns of the source RowMeta
     * and the order of getImportDimensions.
     */
    private final List<BcmSyncDimension> bcmDimensions = new ArrayList<>();

    private final List<BcmSyncMeasure> bcmMeasures = new ArrayList<>();

    public BcmSyncSchema(DynamicObject dynamicObject, DataSyncModel syncModel) {
        super(dynamicObject, syncModel);
        long datasourceId = dynamicObject.getLong("datasource_id");
        DynamicObject dydatasource = BusinessDataServiceHelper.loadSingle(datasourceId, "pa_datasourceconfig");
        dataSource = new BcmDataSource(dydatasource);
        initRefInfo();
    }

    /**
     * Keys the chosen dimensions by primary key, so toMap throws IllegalStateException if one
     * dimension appears in two entries. Each faf_cmdimmapping row then becomes a BcmSyncDimension
     * carrying the source number, cmmodel, source dimension id and member entity name.
     */
    private void initRefInfo() {
        //维度
        Map<Object, DynamicObject> collect = dEntry.stream()
                .map(entry -> entry.getDynamicObject("dimension"))
                .filter(
                        dimension -> StringUtils.equals("2", dimension.getString("systemsource"))
                )
                .collect(Collectors.toMap(DataEntityBase::getPkValue, d -> d));
        // Restricts the mapping query to the keys collected above, so mapping rows of other
        // dimensions never reach the loop.
        QFilter qfilter = new QFilter("dimension", "in", collect.keySet());
        // dimension,cmmodel,cmdimension,cmdimnumber,membermodel
        try (DataSet dataSet = ORM.create().queryDataSet("BcmSyncDimension.new", "faf_cmdimmapping",
                "dimension,cmmodel,cmdimension,cmdimnumber,membermodel", qfilter.toArray())) {
            for (Row next : dataSet) {
                Object pkvalue = next.get("dimension");
                DynamicObject dimension = collect.get(pkvalue);
                BcmSyncDimension syncDimension = new BcmSyncDimension(dimension);
                syncDimension.setSourceNumber(next.getString("cmdimnumber"));
                syncDimension.setCmmodel(next.getLong("cmmodel"));
                syncDimension.setsDimensionId(next.getLong("cmdimension"));
                syncDimension.setsDimensionEntityname(next.getString("membermodel"));
                bcmDimensions.add(syncDimension);
            }
        }
        // The mapping row count must equal the number of selected dimensions. For example, 3
        // selected dimensions with only 2 mapping rows gives 2 != 3 and the import stops here; a
        // dimension with two mapping rows also changes the count.
        if (bcmDimensions.size() != collect.size()) {
            throw new KDBizException("import dimension setting not match size.");
        }
        // 指标
        for (DynamicObject entry : mEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            if (StringUtils.equals("2", measure.getString("systemsource"))) {
                bcmMeasures.add(new BcmSyncMeasure(measure));
            }
        }
    }

    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // Keyed by dimension number; two dimensions with the same number make toMap throw.
        return bcmDimensions.stream().collect(Collectors.toMap(DataSync::getNumber, d -> d));
    }

    /**
     * Source numbers in bcmDimensions order; the executor groups fetched rows by these columns.
     */
    public String[] getImportDimensions() {
        return bcmDimensions.stream().map(DataSyncDimension::getSourceNumber)
                .toArray(String[]::new);
    }

    /**
     * Resolves source numbers back to their BcmSyncDimension; duplicate source numbers make toMap
     * throw IllegalStateException.
     */
    public Map<String, BcmSyncDimension> getImportDimensionMap() {
        return bcmDimensions.stream()
                .collect(Collectors.toMap(DataSyncDimension::getSourceNumber, o -> o));
    }

    // 返回的数据的指标成员以及维度成员
    // 记录了record的指标的属性
    public Map<Map<String, String>, String> getImportMeasureMap() {
        // Each measure's member map becomes a key pointing at the measure number, so two measures
        // with equal member maps make toMap throw.
        return bcmMeasures.stream()
                .collect(Collectors.toMap(BcmSyncMeasure::getMembersMap, DataSync::getNumber));
    }

    /**
     * Builds one list per (organisation, period, scenario member) combination, each holding at
     * most one input per BCM measure. For example, 2 organisations, 3 periods, 1 scenario member
     * and 4 measures give 6 lists of up to 4 inputs each; the executor batches whole lists.
     */
    public List<List<Input>> getInputs(DataSyncParams params) {

        List<List<Input>> inputList = new ArrayList<>();

        // ** 手动传入组织参数
        List<Object> entityList = mappingOrgParams(params.getOrgIdSet());
        List<Map<String, Object>> periodList = mappingPeriodParams(params.getPeriodIdSet());

        List<String> scenarioMembers = dataSource.getScenarioMembers();

        for (Object entity : entityList) {
            for (Map<String, Object> period : periodList) {
                // 场景的成员
                for (String scenarioMember : scenarioMembers) {
                    List<Input> inputs = new ArrayList<>();
                    for (BcmSyncMeasure bcmMeasure : bcmMeasures) {
                        BcmApiRequest request = new BcmApiRequest();
                        request.setDataSourceNumber(dataSource.getNumber());
                        request.setModelNum(dataSource.getModelNum());
                        // Year, Period and Scenario fix the model slice each request reads; a new
                        // map per measure keeps requests from sharing one map.
                        Map<String, String> fixDim = new LinkedHashMap<>(4);
                        fixDim.put("Year", String.valueOf(period.get("Year")));
                        fixDim.put("Period", String.valueOf(period.get("Period")));
                        fixDim.put("Scenario", scenarioMember);
                        request.setFixDim(fixDim);
                        // Restricts each request to the current organisation value.
                        BcmApiFilter entityFilter = new BcmApiFilter("Entity", "10");
                        // A null organisation skips every measure, so its combination still adds
                        // an empty list after the measure loop.
                        if (entity == null) {
                            continue;
                        }
                        entityFilter.getVal().add(String.valueOf(entity));
                        request.getFilters().add(entityFilter);
                        request.getFilters().addAll(getSchemaFilters(bcmMeasure));
                        // Requests failing valid() are dropped, so a list can hold fewer inputs
                        // than there are measures.
                        if (request.valid()) {
                            inputs.add(new BCMCustomizedInput(getSourceRowMeta(), request));
                        }
                    }
                    inputList.add(inputs);
                }
            }
        }
        return inputList;
    }

    /**
     * Maps the selected org ids through the organisation field's mapping and keeps the distinct
     * Entity values, so two org ids mapped to one entity yield one request set. A null mapping
     * result raises a business error for the organisation dimension.
     */
    private List<Object> mappingOrgParams(Set<Long> orgIdSet) {
        String fieldNumber = syncModel.getOrgNumber();
        List<Map<String, Object>> mapList = mappingParams(fieldNumber, orgIdSet);
        if (mapList != null) {
            return mapList.stream().map(stringMap -> stringMap.get("Entity")).distinct()
                    .collect(Collectors.toList());
        }
        throw new KDBizException(
                ResManager.loadKDString("必要维度“组织”没有配置映射关系", "BcmSyncSchema_0",
                        "macc-faf-business"));
    }

    /**
     * getInputs reads the Year and Period keys of each returned map; a null result raises a
     * business error, as in the organisation case.
     */
    private List<Map<String, Object>> mappingPeriodParams(Set<Long> periodIdSet) {
        String fieldNumber = syncModel.getPeriodNumber();
        List<Map<String, Object>> mapList = mappingParams(fieldNumber, periodIdSet);
        if (mapList != null) {
            return mapList;
        }
        throw new KDBizException(
                ResManager.loadKDString("必要维度“期间”没有配置映射关系", "BcmSyncSchema_1",
                        "macc-faf-business"));
    }

    /**
     * Measure filters come first, then each data source filter not already in the measure's set by
     * BcmApiFilter equality, so a filter shared by both appears once.
     */
    private List<BcmApiFilter> getSchemaFilters(BcmSyncMeasure bcmMeasure) {
        Set<BcmApiFilter> measureFilters = bcmMeasure.getFilters();
        ArrayList<BcmApiFilter> list = new ArrayList<>(measureFilters);
        // 过滤掉重复去取过滤条件，实际情况应该实现filter实现contains方法
        List<BcmApiFilter> datasourcefilters = dataSource.getFilters();
        for (BcmApiFilter datasourcefilter : datasourcefilters) {
            if (!measureFilters.contains(datasourcefilter)) {
                list.add(datasourcefilter);
            }
        }
        return list;
    }

    /**
     * Builds on first use and returns the cached RowMeta afterwards, so all inputs get the same
     * instance.
     */
    private RowMeta getSourceRowMeta() {
        if (sourceRowMeta == null) {
            generatorSourceRowMeta();
        }
        return sourceRowMeta;
    }

    /**
     * Columns are the imported dimension source numbers in list order, then every extra dimension
     * number any measure needs for detail fetching, then the decimal amount column _faf_FMoney.
     * The extras come from Collectors.toSet, so their order is not fixed and a number needed by
     * several measures appears once. For example, 2 imported dimensions and measures needing {A,
     * B} give 5 fields.
     */
    private void generatorSourceRowMeta() {
        List<Field> list = new ArrayList<>(
                bcmDimensions.size() + bcmMeasures.size() + 1);
        for (BcmSyncDimension bcmDimension : bcmDimensions) {
            list.add(new Field(bcmDimension.getSourceNumber(),
                    DataType.StringType));
        }
        // 补充明细取数所需维度
        Set<String> collect = bcmMeasures.stream()
                .flatMap(bcmSyncMeasure -> bcmSyncMeasure.getBcmDimensionNumbers().stream())
                .collect(Collectors.toSet());
        for (String bcmDimensionNumber : collect) {
            list.add(new Field(bcmDimensionNumber, DataType.StringType));
        }
        list.add(new Field("_faf_FMoney", DataType.BigDecimalType));
        sourceRowMeta = new RowMeta(list.toArray(new Field[0]));
    }

    /**
     * Delegates to the sync model, tagging the insert with the BCM service code.
     */
    public String buildOutSQL(RowMeta rowMeta) {
        return syncModel.buildInsertDetailTableSQL(rowMeta, OlapFromServiceEnum.BCM.getCode());
    }

}
