// Stand-in for the outside persistence framework: a table of a query, with its alias.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable {

	private String tableName;
	private String tableAlias;

	public Table(String tableName) {
		this(tableName, tableName);
	}

	public Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias;
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String toString() {
		return tableName + " " + tableAlias;
	}
}
