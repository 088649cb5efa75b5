// Stand-in for the outside persistence framework: the primary key of a table, its column names in order.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable {

	private String name;
	private String tableName;
	private List columnList = new ArrayList();

	public void setName(String name) {
		this.name = name;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void addColumnName(String column) {
		columnList.add(column);
	}

	public List getColumnList() {
		return columnList;
	}

	public String toString() {
		return name + " " + tableName + columnList;
	}
}
