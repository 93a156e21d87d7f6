/*
 * Builds a data source from a configured record. The constructor walks the filter entries: the
 * Scenario dimension's members are kept apart, and the other dimensions' fetch scopes are
 * collected. It rejects a record that yields no scenario members. The model number is looked up
 * lazily from bcm_model, using the "system" id from the JSON parameter setting, and is then
 * cached. API filters are also built lazily, on the first getFilters call, from the collected
 * fetch scopes.
 */
package kd.macc.faf.datasource.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.IDataSource;
import kd.macc.faf.datasource.dto.DimensionFetchScope;
import kd.macc.faf.datasource.dto.MemberScope;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiFilter;

public class BcmDataSource implements IDataSource {
    private final DynamicObject dynamic;
    private String modelNum;
    private List<BcmApiFilter> filters;
    private List<MemberScope> scenarios;
    private final List<DimensionFetchScope> fetchScopes = new ArrayList<>();

    public BcmDataSource(DynamicObject dynamicObject) {
        this.dynamic = dynamicObject;
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentityfilterapi");
        for (DynamicObject dynamic : entryentity) {
            String textfilterTag = dynamic.getString("textfilter_tag");
            String dimNumber = dynamic.getString("bcmdimension.number");
            // A Scenario entry with an empty tag is skipped, and a later Scenario entry replaces the
            // members of an earlier one. Scenario scopes never reach fetchScopes, so they never
            // appear in getFilters.
            if ("Scenario".equals(dimNumber) && StringUtils.isNotEmpty(textfilterTag)) {
                DimensionFetchScope scope = SerializationUtils.fromJsonString(textfilterTag, DimensionFetchScope.class);
                scenarios = scope.getMembers();
            } else if (StringUtils.isNotEmpty(textfilterTag)) {
                DimensionFetchScope scope = SerializationUtils.fromJsonString(textfilterTag, DimensionFetchScope.class);
                // The dimension number from the entry overrides whatever the JSON scope carried.
                scope.setDimNumber(dimNumber);
                fetchScopes.add(scope);
            }
        }
        // This check covers both a record with no Scenario entry (null) and one whose Scenario
        // scope lists no members.
        if (scenarios == null || scenarios.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源（%1$s）请输入情景维度的取数范围。",
                "BcmDataSource_0", "macc-faf-business", new Object[0]), dynamicObject.getString("number")));
        }
    }

    public String getNumber() {
        return dynamic.getString("number");
    }

    public String getModelNum() {
        // Only a successful lookup is cached, so a failed lookup is retried on the next call.
        if (modelNum == null) {
            Map<String, Object> settingMap = getParamsSettingMap();
            Object systemPkValue = settingMap.get("system");
            QFilter qFilter = new QFilter("id","=",systemPkValue);
            try(DataSet dataSet = ORM.create().queryDataSet("BcmDataSource_orm", "bcm_model",
                "number", qFilter.toArray(), null, 1)){
                Iterator<Row> iterator = dataSet.iterator();
                if(iterator.hasNext()){
                    Row row = iterator.next();
                    modelNum = row.getString("number");
                    return modelNum;
                }
                throw new KDBizException("BcmDataSource not find modelNum");
            }
        }
        return modelNum;
    }

    public List<String> getScenarioMembers() {
        // The list is never null here, since the constructor throws otherwise.
        return scenarios.stream().map(MemberScope::getNumber).collect(Collectors.toList());
    }

    public List<BcmApiFilter> getFilters() {
        if (filters == null) {
            generatorFilters();
        }
        return filters;
    }

    private void generatorFilters() {
        // one filter per dimension and scope, collecting the member numbers
        Map<String, BcmApiFilter> filterMap = new HashMap<>();
        for (DimensionFetchScope fetchScope : fetchScopes) {
            String dimNumber = fetchScope.getDimNumber();
            List<MemberScope> members = fetchScope.getMembers();
            for (MemberScope member : members) {
                String scope = member.getScope();
                String number = member.getNumber();
                // Members are grouped by dimension plus scope. For example, Entity members A and B
                // with scope X and C with scope Y give two filters: Entity_X holding A and B, and
                // Entity_Y holding C.
                String key = dimNumber +"_"+ scope;
                BcmApiFilter filter = filterMap.get(key);
                if (filter == null) {
                    BcmApiFilter newFilter = new BcmApiFilter(dimNumber, scope);
                    newFilter.getVal().add(number);
                    filterMap.put(key,newFilter);
                } else {
                    filter.getVal().add(number);
                }
            }
        }
        // The filter order follows HashMap iteration, so callers cannot rely on it.
        filters = new ArrayList<>(filterMap.values());
    }

    private Map<String, Object> getParamsSettingMap() {
        String setting = this.dynamic.getString("paramsrc_tag");
        // getModelNum depends on this setting, so a blank setting stops the lookup before any
        // query is made.
        if (ObjectUtils.isEmpty(setting)) {
            throw new KDBizException("datasource setting params is empty.");
        }
        // The JSON is read as an untyped Map, so the "system" value is passed to the id filter as
        // whatever type deserialization produced.
        return SerializationUtils.fromJsonString(setting, Map.class);
    }
}
