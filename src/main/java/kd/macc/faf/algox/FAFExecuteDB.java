/*
 * One SQL statement with its parameters and the database route it runs on.
 */
package kd.macc.faf.algox;

import kd.bos.db.DBRoute;

public class FAFExecuteDB {

	private final DBRoute dbRoute;
	private final String sql;
	private final Object[] params;

	public FAFExecuteDB(DBRoute dbRoute, String sql, Object[] params) {
		this.dbRoute = dbRoute;
		this.sql = sql;
		this.params = params;
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}
}
