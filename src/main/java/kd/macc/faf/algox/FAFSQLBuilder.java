/*
 * Builds an insert or update statement for one table. insert(column) adds a ? parameter,
 * insert(column, sql) a literal SQL value and insertV(column, value) a quoted literal; set and
 * where add "column=?" parameters to an update, whose parameters getRowMeta describes.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class FAFSQLBuilder {

	private final String table;
	private final List<String> insertColumns = new ArrayList<>();
	private final List<String> insertValues = new ArrayList<>();
	private final List<String> setColumns = new ArrayList<>();
	private final List<String> whereColumns = new ArrayList<>();

	public FAFSQLBuilder(String table) {
		this.table = table;
	}

	public FAFSQLBuilder insert(String column) {
		return insert(column, "?");
	}

	public FAFSQLBuilder insert(String column, String literalSql) {
		insertColumns.add(column);
		insertValues.add(literalSql);
		return this;
	}

	public FAFSQLBuilder insertV(String column, Object value) {
		return insert(column, value == null ? "null" : "'" + String.valueOf(value).replace("'", "''") + "'");
	}

	public FAFSQLBuilder set(String column) {
		setColumns.add(column);
		return this;
	}

	public FAFSQLBuilder where(String column) {
		whereColumns.add(column);
		return this;
	}

	public String toInsertSQL() {
		return "insert into " + table + " (" + String.join(",", insertColumns) + ") values ("
				+ String.join(",", insertValues) + ")";
	}

	public String toUpdateSQL() {
		StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
		sql.append(String.join(", ", setColumns.stream().map(c -> c + "=?").toArray(String[]::new)));
		if (!whereColumns.isEmpty()) {
			sql.append(" where ").append(String.join(" and ", whereColumns.stream().map(c -> c + "=?").toArray(String[]::new)));
		}
		return sql.toString();
	}

	/**
	 * The update parameters in statement order (set columns, then where columns), named without
	 * the f column prefix, all LongType.
	 */
	public RowMeta getRowMeta() {
		List<Field> fields = new ArrayList<>();
		List<String> columns = new ArrayList<>(setColumns);
		columns.addAll(whereColumns);
		for (String column : columns) {
			String name = column.startsWith("f") ? column.substring(1) : column;
			fields.add(new Field(name, DataType.LongType));
		}
		return new RowMeta(fields.toArray(new Field[0]));
	}
}
