// Stand-in for the outside persistence framework: an ORDER BY column.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable {

	Column column;
	boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableName, String columnName, boolean ascending) {
		this(new Column(tableName, columnName), ascending);
	}
}
