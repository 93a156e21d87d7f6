/*
 * Copies balance rows returned by GlServiceHelper into records of an output entity and saves them.
 * executeGlInvocationTask first runs initializeParam. That method checks that the model's account
 * dimension comes from bd_accountview and its period dimension from bd_period. It then builds the
 * field-to-property mappings, default values, relationship transformer and calculated conditions
 * that every later step reads from the shared fields. The task then walks the parameters produced
 * by FAFGlBalanceParamIterator and queries each one. balanceDataProcess fills, enriches and writes
 * each non-empty result in batches of at most 5000 records.
 */
package kd.macc.faf.datasync.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.FAFGlBalanceParamIterator;
import kd.macc.faf.datasync.param.BalanceQueryParam;
import kd.macc.faf.datasync.util.GlServiceHelper;
import kd.macc.faf.engine.task.impl.FAFDataSyncTaskBuilder;
import kd.macc.faf.engine.transformer.RelationShipWritePosTransformer;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

public class FAFInvocationInterfaceTask {

    private static final Log logger = LogFactory.getLog(FAFInvocationInterfaceTask.class);

    protected FAFDataSyncDTO syncDTO;
    protected Long bookTypeId;
    protected Long acctTableId;
    protected MainEntityType outputDynEntity;
    /**
     * Parallel to sourceFieldNames: the property at index j receives the balance value named at
     * index j.
     */
    protected IDataEntityProperty[] outputDimDynProps;
    protected List<String> sourceFieldNames;
    protected String assgrpField;//辅助核算映射的字段
    /**
     * Keyed by the part of the source field name after the flex field and one separator character,
     * giving the output property for that assist type.
     */
    protected Map<String, IDataEntityProperty> assgrpPropertyMap;//辅助核算的映射
    protected Map<IDataEntityProperty, Object> defaultValuePropertyMap = new HashMap<>(16);//默认值
    protected RelationShipWritePosTransformer relationShipWritePosLookupService;
    /**
     * Maps an output field name to the condition whose result is written into that field. It is
     * filled in initializeParam.
     */
    protected Map<String, CalculateCondition> conditionMap = new HashMap<>(10);
    /**
     * Account columns read from bd_accountview when conditions are evaluated.
     */
    protected Set<String> accountSelectField = new HashSet<>(10);
    /**
     * Output field that receives the source account value. setConditionValue reads each record's
     * account id from it.
     */
    protected String accountMapField;


    public FAFInvocationInterfaceTask(FAFDataSyncDTO syncDTO) {
        this.syncDTO = syncDTO;
    }

    /**
     * Returns false when the account dimension is not from bd_accountview or the period dimension
     * is not from bd_period. The loop does not stop at the first mismatch, so every mismatch is
     * logged. When it returns false, nothing after the checks is initialized.
     */
    private boolean initializeParam(FAFDataSyncDTO syncDTO) {
        boolean canExecute = true;
        DynamicObject scheme = syncDTO.getScheme();
        long dataSourceId = scheme.getDynamicObject("datasource").getLong("id");
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "pa_datasourceconfig");
        this.bookTypeId = dataSource.getLong("accountbookstype.id");

        DynamicObject model = syncDTO.getModel();
        DynamicObjectCollection dimEntry = model.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dim : dimEntry) {
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(dim.get("necessity_dim"))) {
                String entityNumber = dim.getDynamicObject("dimension").getString("dimensionsource.number");
                if ("bd_accountview".equals(entityNumber)) {
                    this.acctTableId = dim.getDynamicObject("dimension").getLong("group.id");
                } else {
                    canExecute = false;
                    logger.info("MACC-BALANCE: accountType noMatch" + entityNumber);
                }
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                String entityNumber = dim.getDynamicObject("dimension").getString("dimensionsource.number");
                if (!"bd_period".equals(entityNumber)) {
                    canExecute = false;
                    logger.info("MACC-BALANCE: periodType noMatch" + entityNumber);
                }
            }
        }
        if (canExecute) {
            if (!syncDTO.getFlexFields().isEmpty()) {
                // Each pass overwrites both fields, so only the last flex field is kept, and its
                // property map starts empty.
                for (String flexField : syncDTO.getFlexFields()) {
                    assgrpField = flexField;
                    assgrpPropertyMap = new HashMap<>(32);
                }
            }
            String tableNumber = syncDTO.getTableNumber();
            // The output entity name is the table number without its first two characters.
            this.outputDynEntity = EntityMetadataCache.getDataEntityType(tableNumber.substring(2));

            Map<String, String> fieldMappings = syncDTO.getFieldMappings();
            List<IDataEntityProperty> dimPropList = new ArrayList<>(fieldMappings.size());
            this.sourceFieldNames = new ArrayList<>(fieldMappings.size());
            for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
                // Mapped values starting with the flex field go only to assgrpPropertyMap, keyed
                // by the rest after one separator character; for flex field f and value f.x the
                // key is x. All other mappings, including account, join the parallel dimension
                // lists.
                if (assgrpField != null && entry.getValue().startsWith(assgrpField)) {
                    assgrpPropertyMap.put(entry.getValue().substring(assgrpField.length() + 1), outputDynEntity.getProperty(entry.getKey()));
                    continue;
                } else if ("account".equals(entry.getValue())) {
                    accountMapField = entry.getKey();
                }
                dimPropList.add(outputDynEntity.getProperty(entry.getKey()));
                sourceFieldNames.add(entry.getValue());
            }
            this.outputDimDynProps = dimPropList.toArray(new IDataEntityProperty[0]);

            Map<String, Object> defaultValueMap = syncDTO.getDefaultValueMap();
            for (Map.Entry<String, Object> entry : defaultValueMap.entrySet()) {
                defaultValuePropertyMap.put(outputDynEntity.getProperty(entry.getKey()), entry.getValue());
            }

            // Built only once per task instance, from the scheme's mapping relationships.
            if (this.relationShipWritePosLookupService == null) {
                this.relationShipWritePosLookupService = RelationShipWritePosTransformer.buildRelationShipWritePosTransformer(outputDynEntity.getName(),
                        FAFDataSyncTaskBuilder.buildMappingRelationShip(syncDTO.getScheme().getLong("id")));
            }

            // This local map of expression strings shadows the field; the built conditions go into
            // this.conditionMap.
            Map<String, String> conditionMap = syncDTO.getConditionMap();
            for (Map.Entry<String, String> entry : conditionMap.entrySet()) {
                CalculateCondition condition = new CalculateCondition("gl_balance", entry.getValue());
                this.conditionMap.put(entry.getKey(), condition);
                Set<String> propertys = condition.parseProperty();
                for (String property : propertys) {
                    // Account attributes used by any condition are collected without their prefix,
                    // so that one query per batch can fetch them all.
                    if (property.contains("account.")) {
                        accountSelectField.add(property.substring("account.".length()));
                    }
                }
            }
            // id is needed to key the account query results in setConditionValue.
            accountSelectField.add("id");
        }
        return canExecute;
    }


    /**
     * Returns true when at least one query returned rows. A null parameter from the iterator ends
     * the loop early.
     */
    public boolean executeGlInvocationTask() {
        boolean canExecute = initializeParam(syncDTO);
        if (!canExecute) {
            return false;
        }
        boolean existData = false;
        FAFGlBalanceParamIterator iterator = new FAFGlBalanceParamIterator(syncDTO.getOrgIdSet(), syncDTO.getPeriodIdSet(), this.acctTableId, this.bookTypeId, syncDTO);
        logger.info("MACC-FAF Gl-balance ：" + " start getdata");
        while (iterator.hasNext()) {
            BalanceQueryParam param = iterator.next();
            if (param == null) {
                break;
            }
            List<Map<String, Object>> balance = GlServiceHelper.getBalance(param);
            if (CollectionUtils.isNotEmpty(balance)) {
                existData = true;
                // The parameter's period id, not a row value, is passed on and written into any
                // field mapped from period.
                balanceDataProcess(balance, param.getPeriodId());
            }
        }
        logger.info("MACC-FAF Gl-balance ：" + " end getdata");
        return existData;
    }

    /**
     * balanceSize is the buffer capacity: the whole list if it has fewer than 5000 rows, else
     * 5000. A full buffer is flushed before the next row is placed. With 12000 rows, flushes
     * happen before rows 5000 and 10000 as batches 0 and 1. The remaining 2000 rows are flushed
     * after the loop as batch 2, with the buffer trimmed to length i.
     */
    private void balanceDataProcess(List<Map<String, Object>> balance, long period) {
        Date date = new Date();
        int balanceSize = Math.min(balance.size(), 5000);
        Set<Object> accountIds = new HashSet<>(balanceSize);
        DynamicObject[] writeDataBuffer = new DynamicObject[balanceSize];
        Map<Object, Set<Integer>> writeDataIndex = new HashMap<>(balanceSize);
        int i = 0, batch = 0;
        for (Map<String, Object> balanceData : balance) {
            if (i == balanceSize) {
                if (StringUtils.isNotEmpty(assgrpField)) {
                    disposeGlBalanceAssgrpData(writeDataIndex, writeDataBuffer);
                }
                if (!conditionMap.isEmpty()) {
                    // The batch number lets setConditionValue find the balance rows behind each
                    // buffer slot.
                    setConditionValue(accountIds, writeDataBuffer, conditionMap, balance, batch, balanceSize);
                }
                saveBufferRecords(writeDataBuffer);
                // New buffers, index and account set are created because the old ones belong to
                // the batch just saved.
                writeDataBuffer = new DynamicObject[balanceSize];
                writeDataIndex = new HashMap<>(balanceSize);
                accountIds = new HashSet<>(balanceSize);
                i = 0;
                batch++;
            }
            DynamicObject dynObj = new DynamicObject(this.outputDynEntity);
            writeDataBuffer[i] = dynObj;
            for (int j = 0; j < this.outputDimDynProps.length; j++) {
                IDataEntityProperty property = outputDimDynProps[j];
                String sourceFieldName = sourceFieldNames.get(j);
                if ("period".equals(sourceFieldName)) {
                    property.setValueFast(dynObj, period);
                } else {
                    property.setValueFast(dynObj, balanceData.get(sourceFieldName));
                }
            }
            if (StringUtils.isNotEmpty(assgrpField)) {
                Object assgrpId = balanceData.get(this.assgrpField);
                //辅助核算id为整数0的数据跳过
                if (!(assgrpId instanceof Integer) || !assgrpId.equals(0)) {
                    // Rows that share an assist id share one index entry, so a single lookup row
                    // fills all of them. Only an Integer zero is skipped; a zero of another
                    // numeric type is still indexed.
                    if (writeDataIndex.get(assgrpId) == null) {
                        writeDataIndex.put(assgrpId, new HashSet<>(Collections.singletonList(i)));
                    } else {
                        writeDataIndex.get(assgrpId).add(i);
                    }
                }
            }
            accountIds.add(balanceData.get("account"));
            // Default values are applied after the mapped fields, so they overwrite any mapped
            // value on the same property. They are applied before the relationship conversion
            // runs.
            for (Map.Entry<IDataEntityProperty, Object> entry : defaultValuePropertyMap.entrySet()) {
                entry.getKey().setValueFast(dynObj, entry.getValue());
            }

            setRelationShipValue(dynObj);
            // All records created in one call share the same time value.
            if (syncDTO.isHaveTime()) {
                dynObj.set("createtime", date);
            }
            if (syncDTO.isCreateStamp()) {
                dynObj.set("createstamp", date.getTime());
            }
            dynObj.set("sourceformid", DataSourceTypeEnum.GLBALANCE.getFormId());
            i++;
        }
        if (i > 0) {
            if (StringUtils.isNotEmpty(assgrpField)) {
                // The untrimmed buffer is passed here, which works because only filled slots
                // appear in the index.
                disposeGlBalanceAssgrpData(writeDataIndex, writeDataBuffer);
            }
            if (!conditionMap.isEmpty()) {
                setConditionValue(accountIds, Arrays.copyOf(writeDataBuffer, i), conditionMap, balance, batch, balanceSize);
            }
            saveBufferRecords(Arrays.copyOf(writeDataBuffer, i));
        }
    }

    /**
     * Loads the listed account columns for this batch's account ids, then evaluates each condition
     * for each record. Account-prefixed variables come from the account row matched by the
     * record's accountMapField value. Other variables come from the balance row at batch times
     * batchCount plus the slot; for example, slot 3 of batch 2 with 5000 per batch reads row
     * 10003. A null result leaves the target field unset.
     */
    private void setConditionValue(Set<Object> accountIds, DynamicObject[] writeDataBuffer, Map<String, CalculateCondition> conditionMap, List<Map<String, Object>> balance, int batch, int batchCount) {
        Map<Long, Map<String, Object>> accountFieldValueMap = new HashMap<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf.datasync.task.accountView",
                "bd_accountview", String.join(",", accountSelectField), new QFilter[]{new QFilter("id", "in", accountIds)}, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Map<String, Object> fieldValueMap = new HashMap<>(accountSelectField.size());
                for (String field : accountSelectField) {
                    fieldValueMap.put(field, next.get(field));
                }
                accountFieldValueMap.put(next.getLong("id"), fieldValueMap);
            }
        }
        int startIndex = batch * batchCount;
        for (int i = 0; i < writeDataBuffer.length; i++) {
            Map<String, Object> valueMap = balance.get(startIndex + i);
            DynamicObject dyn = writeDataBuffer[i];
            for (Map.Entry<String, CalculateCondition> entry : conditionMap.entrySet()) {
                Set<String> fieldSet = entry.getValue().parseProperty();
                Map<String, Object> ctx = new HashMap<>(fieldSet.size());
                for (String field : fieldSet) {
                    if (field.startsWith("account.")) {
                        ctx.put(field, accountFieldValueMap.get(dyn.getLong(accountMapField)).get(field.substring("account.".length())));
                    } else {
                        ctx.put(field, valueMap.get(field));
                    }
                }
                Object value = ConditionExecutor.exeMeasureCondition(ctx, entry.getValue());
                if (value == null) {
                    continue;
                }
                dyn.set(entry.getKey(), value);
            }
        }
    }

    /**
     * Does nothing when no transformer was built; otherwise passes the record to the transformer's
     * convert method.
     */
    protected void setRelationShipValue(DynamicObject dynObj) {
        if (relationShipWritePosLookupService != null) {
            relationShipWritePosLookupService.convert(dynObj);
        }
    }

    /**
     * Reads gl_assist_bd rows whose hg is one of the batch's assist ids and whose asstype is among
     * the configured types. Each row's assval is written into the output property mapped to its
     * asstype, on every record indexed under that hg.
     */
    private void disposeGlBalanceAssgrpData(Map<Object, Set<Integer>> writeDataIndex, DynamicObject[] writeDataBuffer) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf.datasync.task.disposeGlBalanceAssgrpData",
                "gl_assist_bd", "hg, asstype, assval", new QFilter[]{new QFilter("hg", "in", writeDataIndex.keySet()).and("asstype", "in", syncDTO.getAssTypeSet())}, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Object hgId = next.get("hg");
                Set<Integer> dataBufferSet = writeDataIndex.get(hgId);
                if (dataBufferSet != null) {
                    for (Integer index : dataBufferSet) {
                        DynamicObject dynObj = writeDataBuffer[index];
                        IDataEntityProperty property = assgrpPropertyMap.get(next.getString("asstype"));
                        property.setValueFast(dynObj, next.get("assval"));
                    }
                }
            }
        }
    }


    /**
     * Writes one batch of output records through BusinessDataWriter. It is protected, like
     * setRelationShipValue, so a subclass can replace it.
     */
    protected void saveBufferRecords(Object[] srcDatas) {
        BusinessDataWriter.save(this.outputDynEntity, srcDatas);
    }

}
