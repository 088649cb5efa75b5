// Stand-in for the outside persistence framework: a join from a table already in the query
// (by name or alias) to another; type 1 is a left outer join, 2 an inner join.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {

	private String baseTableAlias;
	private String referencedTableName;
	private String referencedTableAlias;
	private String[] baseColumns;
	private String[] referencedColumns;
	private int type;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int type) {
		this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, type);
	}

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int type) {
		this(baseTable.getTableName(), referencedTable.getTableName(), baseColumns, referencedColumns, baseTable.getTableAlias(), referencedTable.getTableAlias(), type);
	}

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, String baseAlias, String referencedAlias, int type) {
		this.baseTableAlias = baseAlias;
		this.referencedTableName = referencedTable;
		this.referencedTableAlias = referencedAlias;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.type = type;
	}

	public String getBaseTableAlias() {
		return baseTableAlias;
	}

	public String getReferencedTableAlias() {
		return referencedTableAlias;
	}

	public String getBaseTableColumn(int i) {
		return baseColumns[i];
	}

	public String getReferencedTableColumn(int i) {
		return referencedColumns[i];
	}

	Table getReferencedTable() {
		return new Table(referencedTableName, referencedTableAlias);
	}

	String toSQL() {
		StringBuffer sql = new StringBuffer(type == 1 ? " LEFT OUTER JOIN " : " INNER JOIN ");
		sql.append(Column.quote(referencedTableName)).append(' ').append(Column.quote(referencedTableAlias)).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(new Column(baseTableAlias, baseColumns[i]).toSQL())
				.append(" = ").append(new Column(referencedTableAlias, referencedColumns[i]).toSQL());
		}
		return sql.toString();
	}

	public String toString() {
		return toSQL();
	}
}
