// Stand-in for the outside persistence framework: UPDATE table SET column = value WHERE criteria.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery, Serializable {

	private String tableName;
	private Criteria criteria;
	private Map updateColumns = new LinkedHashMap();

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void setUpdateColumn(String column, Object value) {
		updateColumns.put(column, value);
	}

	/** The UPDATE statement, its values added to params. */
	public String toSQL(List params) {
		StringBuffer sql = new StringBuffer("UPDATE ").append(Column.quote(tableName)).append(" SET ");
		for (Iterator it = updateColumns.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			sql.append(Column.quote((String) e.getKey())).append(" = ?").append(it.hasNext() ? ", " : "");
			params.add(e.getValue());
		}
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		return sql.toString();
	}
}
