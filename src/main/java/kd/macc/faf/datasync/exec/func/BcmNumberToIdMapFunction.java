/*
 * Turns consolidation member numbers into ids: every column that is an import dimension with a
 * member entity becomes a Long column holding the id of that entity's record with the number
 * (null when there is none). Other columns are copied unchanged. Lookups are cached per entity and
 * number.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasync.exec.impl.BcmSyncDimension;

public class BcmNumberToIdMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private final RowMeta resultRowMeta;

	/** Per column: the member entity to look numbers up in, or null to copy the value. */
	private final String[] entities;

	private transient Map<String, Long> cache;

	public BcmNumberToIdMapFunction(RowMeta src, Map<String, BcmSyncDimension> bySourceNumber) {
		setSourceRowMeta(src);
		Field[] fields = src.getFields();
		Field[] result = new Field[fields.length];
		entities = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			BcmSyncDimension dimension = bySourceNumber.get(fields[i].getName());
			if (dimension != null && StringUtils.isNotEmpty(dimension.getsDimensionEntityname())) {
				entities[i] = dimension.getsDimensionEntityname();
				result[i] = new Field(fields[i].getName(), DataType.LongType);
			} else {
				result[i] = fields[i];
			}
		}
		resultRowMeta = new RowMeta(result);
	}

	@Override
	public RowX map(RowX row) {
		RowX out = new RowX(entities.length);
		for (int i = 0; i < entities.length; i++) {
			out.set(i, entities[i] == null ? row.get(i) : toId(entities[i], row.getString(i)));
		}
		return out;
	}

	private Long toId(String entity, String number) {
		if (number == null) {
			return null;
		}
		if (cache == null) {
			cache = new HashMap<>();
		}
		String key = entity + "\u0000" + number;
		if (!cache.containsKey(key)) {
			DynamicObjectCollection found = QueryServiceHelper.query(entity, "id,number",
					new QFilter[] { new QFilter("number", "=", number) });
			cache.put(key, found.isEmpty() ? null : found.get(0).getLong("id"));
		}
		return cache.get(key);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}
}
