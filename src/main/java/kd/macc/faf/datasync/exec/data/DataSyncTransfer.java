/*
 * Describes how one target column of a synced row is filled, and does the filling. transfer
 * chooses by transferType: type 3 writes a fixed value, and type 2 looks up a value keyed by other
 * target columns already written to the result row. Any other type copies a source column by
 * index, or writes null when no source index was resolved. Fixed values and lookup values pass
 * through convertTo so that they match the target data type. SyncMapFunction sets the column
 * indexes and orders the transfers so that dependencies are written first.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algox.RowX;
import kd.bos.logging.LogFactory;

/**
 * 字段映射
 *
 */
public class DataSyncTransfer implements Serializable {
	private static final long serialVersionUID = 2442471833780479888L;

	// 索引值
	private int index;
	// 目标字段名称
	private final String fieldName;
	// 目标取数类型
	private final DataType dataType;
	// 取数类型 3:默认取值
	private String transferType = "3";
	private Object value = null;
	// 默认源字段名称
	private String sourceFieldName;
	// 默认源字段名称位置
	private Integer sourceFieldNameIndex;
	// 依赖字段
	private List<String> sourceFields;
	// 依赖字段位置
	private List<Integer> sourceFieldsIndex;
	// key: 依赖字段值拼接 value:转换值
	private Map<String, Object> s_sourceToTarget;

	public DataSyncTransfer(String fieldName, DataType dataType) {
		this.fieldName = fieldName;
		this.dataType = dataType;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getTransferType() {
		return transferType;
	}

	public void setTransferType(String transferType) {
		this.transferType = transferType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = convertTo(value);
	}

	public String getSourceFieldName() {
		return sourceFieldName;
	}

	public void setSourceFieldName(String sourceFieldName) {
		this.sourceFieldName = sourceFieldName;
	}

	public void setSourceFieldNameIndex(Integer sourceFieldNameIndex) {
		this.sourceFieldNameIndex = sourceFieldNameIndex;
	}

	public DataType getDataType() {
		return dataType;
	}

	public List<String> getSourceFields() {
		return sourceFields;
	}

	public void setSourceFields(List<String> sourceFields) {
		this.sourceFields = sourceFields;
	}

	public List<Integer> getSourceFieldsIndex() {
		if (sourceFieldsIndex == null) {
			return Collections.emptyList();
		}
		return sourceFieldsIndex;
	}

	public void setSourceFieldsIndex(List<Integer> sourceFieldsIndex) {
		this.sourceFieldsIndex = sourceFieldsIndex;
	}

	/**
	 * Values are converted in place on the map passed in, and that same map is kept. Only existing
	 * keys are rewritten, so the loop adds no entries.
	 */
	public void setS_sourceToTarget(Map<String, Object> s_sourceToTarget) {
		// 转换类型
		Set<Map.Entry<String, Object>> entries = s_sourceToTarget.entrySet();
		for (Map.Entry<String, Object> entry : entries) {
			s_sourceToTarget.put(entry.getKey(), this.convertTo(entry.getValue()));
		}
		this.s_sourceToTarget = s_sourceToTarget;
	}


	@Override
	public String toString() {
		return "{" +
				"index=" + index +
				", fieldName='" + fieldName + '\'' +
				", dataType=" + dataType +
				", transferType='" + transferType + '\'' +
				'}';
	}
	public void transfer(RowX row, RowX resultRowX) {
		if ("3".equals(transferType)) {	// 默认取值
			resultRowX.set(this.index, value);
		} else if ("2".equals(transferType)) {
			// 获取依赖字段值作为key，即 A_B_C 格式
			String s_sourceKey = this.getSourceFieldsIndex().stream().map(resultRowX::getString)
					.collect(Collectors.joining("_"));
			Object val = this.s_sourceToTarget.get(s_sourceKey);
			resultRowX.set(this.index, val);
		} else if (this.sourceFieldNameIndex != null) {
			Object val = row.get(sourceFieldNameIndex);
			resultRowX.set(this.index, val);
		} else { // 无来源字段
			resultRowX.set(this.index, null);
		}
	}
	/**
	 * Returns null for null input, for the date type, and for any data type not handled below.
	 * Example: with LongType, "12" becomes 12L and an empty string becomes 0L. Non-numeric text
	 * makes Long.valueOf or the BigDecimal constructor throw NumberFormatException.
	 */
	public Object convertTo(Object val) {
		if (val == null) {
			return null;
		}
		if (DataType.LongType.equals(dataType)) {
			if (val instanceof Long) {
				return val;
			}
			if ("".equals(val)) {
				return 0L;
			}else {
				return Long.valueOf(String.valueOf(val));
			}
		} else if (DataType.BigDecimalType.equals(dataType)) {
			if (val instanceof BigDecimal) {
				return val;
			}
			return new BigDecimal(String.valueOf(val));
		} else if (DataType.StringType.equals(dataType)) {
			if (val instanceof String) {
				return val;
			}
			return String.valueOf(val);
		} else if (DataType.DateType.equals(dataType)) {
			// date 类型的列先不处理
			LogFactory.getLog(DataSyncTransfer.class).info("[faf] sync data convert datetype（Date）:{} val: {}",this,val );
		}
		return null;
	}
}
