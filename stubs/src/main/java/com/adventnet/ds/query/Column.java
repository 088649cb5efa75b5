// Stand-in for the outside persistence framework: a column of a query, by name or by 1-based
// position in its table's definition, plain or aggregated.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.util.List;

public class Column implements Serializable {

	private String tableAlias;
	private String columnName;
	private int position;
	String function;
	boolean distinct;
	String columnAlias;

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public Column(String tableName, int position) {
		this.tableAlias = tableName;
		this.position = position;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		if (columnName == null) {
			columnName = nameAt(tableAlias, position);
		}
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public Column count() {
		return with("COUNT");
	}

	public Column distinct() {
		Column c = with(function);
		c.distinct = true;
		return c;
	}

	public Column summation() {
		return with("SUM");
	}

	public Column average() {
		return with("AVG");
	}

	public Column minimum() {
		return with("MIN");
	}

	public Column maximum() {
		return with("MAX");
	}

	private Column with(String fn) {
		Column c = new Column(tableAlias, columnName);
		c.position = position;
		c.distinct = distinct;
		c.function = fn;
		return c;
	}

	/** The column's name at a 1-based position of the table's definition. */
	public static String nameAt(String tableName, int position) {
		return (String) columnsOf(tableName).get(position - 1);
	}

	/** The column names of the table's definition. */
	public static List columnsOf(String tableName) {
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			if (td == null) {
				throw new IllegalArgumentException("No table " + tableName);
			}
			return td.getColumnNames();
		} catch (MetaDataException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static String quote(String name) {
		return "\"" + name.toUpperCase() + "\"";
	}

	/** The column as an SQL expression. */
	public String toSQL() {
		boolean all = "*".equals(columnName);
		String expr = all ? "*" : quote(getColumnName());
		if (tableAlias != null && !(all && function != null)) {
			expr = quote(tableAlias) + "." + expr;
		}
		if (function != null) {
			expr = function + "(" + (distinct ? "DISTINCT " : "") + expr + ")";
		}
		return expr;
	}

	public boolean equals(Object o) {
		return o instanceof Column && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return (distinct ? "DISTINCT " : "") + toSQL().toUpperCase();
	}
}
