/*
 * Reads an analysis model record and exposes what a data sync needs from it. The constructor
 * derives the main and detail entity numbers from the table number and picks out the organization,
 * period and account dimensions. A lazy pass then builds the select field list and the list of
 * usable calculation measures. That pass checks measures against the period dimension number set
 * by the constructor, so it depends on construction having finished.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.util.AnalysisModelHashUtil;
import kd.macc.faf.util.AnalysisModelUtil;

import org.apache.commons.lang3.StringUtils;

public class DataSyncModel extends DataSync {

	private static final long serialVersionUID = -3427836709756664553L;
	
	private final String entityname ;
	private final String entityname_d ;
	
	private String orgFieldNumber = "";
	private String periodFieldNumber = "";
	private String accountFieldNumber = "";
	
	private List<String> fields;
	private List<DynamicObject> calculateMeasure;
	private Object periodtypeID;
	
	/**
	 * An empty table number is rejected before any entity name is built. If several dimension
	 * entries share a necessity code, the last one wins. A code with no entry leaves its field
	 * number as the empty string.
	 */
	public DataSyncModel(DynamicObject dynamic) {
		super(dynamic);
		String tablenumber = dynamic.getString("tablenumber");
		if(StringUtils.isEmpty(tablenumber)){
			throw new KDBizException(ResManager.loadKDString("分析模型数据表不存在或被删除。", "DataSyncModel_0", "macc-faf-business", new Object[0]));
		}
		entityname = AnalysisModelUtil.buildEntityNumber(tablenumber);
		entityname_d = AnalysisModelUtil.buildDetailEntityNumber(tablenumber);
		
		DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
		for (DynamicObject dyn : entry) {
			DynamicObject dimension = dyn.getDynamicObject("dimension");
			String number = dimension.getString("number");
			String necessity = dyn.getString("necessity_dim");
			if("0".equals(necessity)) {//组织
				orgFieldNumber = number;
			}
			if(DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {//期间
				periodFieldNumber = number;
				this.periodtypeID = dimension.get("group_id");
			}
			if(DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {//科目
				accountFieldNumber = number;
			}
			
		}
	}
	
	public String getEntitynumber() {
		return entityname;
	}

	public String getEntitynumber_d() {
		return entityname_d;
	}
	
	/**
	 * Targets table t_ plus the detail entity number. It writes each row meta field name prefixed
	 * with f, in row meta order, then fixed status columns set to 0 and the source form id; for
	 * example, fields org and amount give forg, famount, fcollectstatus and so on.
	 */
	public String buildInsertDetailTableSQL(RowMeta rowMeta, String sourceformid)  {
		FAFSQLBuilder builder = new FAFSQLBuilder("t_" + getEntitynumber_d());
		for(String fieldName : rowMeta.getFieldNames()) {
			builder.insert("f" + fieldName);
		}
		return builder.insert("fcollectstatus", "0")
				.insert("foperationstatus", "0").insert("fdatastatus", "0")
				.insert("fdel", "0").insert("fsituationtype", "0")
				.insert("foffstatus", "0")
				.insertV("fsourceformid", sourceformid).toInsertSQL();
	}
	
	
	public String getOrgNumber() {
		return orgFieldNumber;
	}
	
	public String getPeriodNumber() {
		return periodFieldNumber;
	}
	
	public String getAccountFieldNumber() {
		return accountFieldNumber;
	}
	
	/**
	 * generator fills both fields and calculateMeasure, so calling either this getter or
	 * getCalculateMeasureList first also prepares the other.
	 */
	public String getSelectFields() {
		if (this.fields == null) {
			generator();
		}
		return String.join(",",fields);
	}
	
	public List<DynamicObject> getCalculateMeasureList(){
		if (calculateMeasure == null) {
			generator();
		}
		return calculateMeasure;
	}
	
	
	public Object getPeriodtypeID() {
		if(periodtypeID == null) {
			generator();
		}
		return periodtypeID;
	}
	
	
	/**
	 * Fields come in this order: id, operationstatus, collectstatus, dimhash only when both the
	 * main and detail entities contain it, every dimension number, the non-calculation measures,
	 * then the kept calculation measures. For example, dimensions org and period, measure amount
	 * and calculation measure rate give
	 * id,operationstatus,collectstatus,[dimhash],org,period,amount,rate.
	 */
	private void generator() {
		
		DynamicObjectCollection dEntry = dynamic.getDynamicObjectCollection("dimension_entry");
		DynamicObjectCollection mEntry = dynamic.getDynamicObjectCollection("measure_entry");
		this.fields = new ArrayList<String>(dEntry.size() + mEntry.size());
		fields.add("id");// 主键
		fields.add("operationstatus");// 状态
		fields.add("collectstatus");// 状态
		if(AnalysisModelHashUtil.isModelContainsDimHash(this.entityname) && AnalysisModelHashUtil.isModelContainsDimHash(this.entityname_d)) {
			fields.add("dimhash");// 维度哈希
		}
		
		for (DynamicObject entry : dEntry) {
			DynamicObject dimension = entry.getDynamicObject("dimension");
			String number = dimension.getString("number");
			this.fields.add(number);
		}
		
		this.calculateMeasure = new ArrayList<DynamicObject>(mEntry.size());
		List<String> tempCalculatefields = new ArrayList<String>(2);
		for (DynamicObject entry : mEntry) {
			DynamicObject measure = entry.getDynamicObject("measure");
			String number = measure.getString("number");
			String measuretype = measure.getString("measuretype");
			if(String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measuretype)) {
				// A calculation measure that fails ableCalculate is left out of both the field
				// list and calculateMeasure.
				if(ableCalculate(measure)) {
					tempCalculatefields.add(number);
					this.calculateMeasure.add(measure);
				}
			}else {
				this.fields.add(number);
			}
		}
		this.fields.addAll(tempCalculatefields);
	}
	
	/**
	 * Loads the measure's dimension from the cache. It accepts the measure only when that
	 * dimension's number equals the model's period dimension number and its dimension source key
	 * equals bd_period.
	 */
	private boolean ableCalculate(DynamicObject measure) {
		DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(measure.getDynamicObject("dimension").getPkValue(), "pa_dimension");
		String number = dimension.getString("number");
		return getPeriodNumber().equals(number) && "bd_period".equals(dimension.getDynamicObject("dimensionsource").getPkValue());
		
	}
	
}
