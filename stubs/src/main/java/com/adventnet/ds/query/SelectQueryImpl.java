// Stand-in for the outside persistence framework: a SELECT over a table and its joins, rendered as
// SQL with every value as a parameter.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private List tables = new ArrayList();
	private List joins = new ArrayList();
	private List selectColumns = new ArrayList();
	private List sortColumns = new ArrayList();
	private List groupByColumns = new ArrayList();
	private Criteria having;
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table table) {
		tables.add(table);
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void removeSelectColumn(int index) {
		selectColumns.remove(index);
	}

	public List getSelectColumns() {
		return selectColumns;
	}

	public void addJoin(Join join) {
		joins.add(join);
		tables.add(join.getReferencedTable());
	}

	public List getJoins() {
		return joins;
	}

	public List getTableList() {
		return tables;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void removeSortColumn(int index) {
		sortColumns.remove(index);
	}

	public List getSortColumns() {
		return sortColumns;
	}

	public void addGroupByColumn(Column column) {
		groupByColumns.add(column);
	}

	public void setGroupByClause(GroupByClause groupByClause) {
		groupByColumns = new ArrayList(groupByClause.columns);
		having = groupByClause.having;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public Range getRange() {
		return range;
	}

	public Object clone() {
		try {
			SelectQueryImpl copy = (SelectQueryImpl) super.clone();
			copy.tables = new ArrayList(tables);
			copy.joins = new ArrayList(joins);
			copy.selectColumns = new ArrayList(selectColumns);
			copy.sortColumns = new ArrayList(sortColumns);
			copy.groupByColumns = new ArrayList(groupByColumns);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** The SELECT statement over the given select columns, its values added to params. A start
	 * of a range is 1-based (0 is taken as 1); a count of 0 reads to the end. */
	public String toSQL(List columns, List params) {
		StringBuffer sql = new StringBuffer("SELECT ");
		for (Iterator it = columns.iterator(); it.hasNext();) {
			Column c = (Column) it.next();
			if (c.distinct && c.function == null) {
				sql.append("DISTINCT ");
				break;
			}
		}
		// A grouped or aggregate query reads a column it does not group by as any value of the group,
		// as the databases the code was written for do.
		boolean grouped = !groupByColumns.isEmpty();
		for (Iterator it = columns.iterator(); it.hasNext();) {
			grouped |= ((Column) it.next()).function != null;
		}
		appendList(sql, "", columns, true, grouped);
		Table base = (Table) tables.get(0);
		sql.append(" FROM ").append(Column.quote(base.getTableName())).append(' ').append(Column.quote(base.getTableAlias()));
		for (Iterator it = joins.iterator(); it.hasNext();) {
			sql.append(((Join) it.next()).toSQL());
		}
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		appendList(sql, " GROUP BY ", groupByColumns, false, false);
		if (having != null) {
			sql.append(" HAVING ").append(having.toSQL(params));
		}
		if (!sortColumns.isEmpty()) {
			sql.append(" ORDER BY ");
			for (int i = 0; i < sortColumns.size(); i++) {
				SortColumn s = (SortColumn) sortColumns.get(i);
				sql.append(i > 0 ? ", " : "").append(expression(s.column, grouped)).append(s.ascending ? " ASC" : " DESC");
			}
		}
		if (range != null) {
			sql.append(" OFFSET ").append(Math.max(range.startIndex - 1, 0)).append(" ROWS");
			if (range.numberOfRows > 0) {
				sql.append(" FETCH NEXT ").append(range.numberOfRows).append(" ROWS ONLY");
			}
		}
		return sql.toString();
	}

	private void appendList(StringBuffer sql, String keyword, List columns, boolean aliases, boolean grouped) {
		for (int i = 0; i < columns.size(); i++) {
			Column c = (Column) columns.get(i);
			sql.append(i > 0 ? ", " : keyword).append(expression(c, grouped));
			if (aliases && c.columnAlias != null) {
				sql.append(" AS ").append(Column.quote(c.columnAlias));
			}
		}
	}

	/** In a grouped query, ANY_VALUE of a plain column not grouped by; a plain "*" is every column
	 * of the query's tables. */
	private String expression(Column c, boolean grouped) {
		String sql = c.toSQL();
		if (!grouped || c.function != null || groupByColumns.contains(c)) {
			return sql;
		}
		if (!"*".equals(sql)) {
			return "ANY_VALUE(" + sql + ")";
		}
		StringBuffer all = new StringBuffer();
		for (Iterator it = tables.iterator(); it.hasNext();) {
			Table t = (Table) it.next();
			for (Iterator names = Column.columnsOf(t.getTableName()).iterator(); names.hasNext();) {
				all.append(all.length() > 0 ? ", " : "").append(expression(new Column(t.getTableAlias(), (String) names.next()), true));
			}
		}
		return all.toString();
	}

	public String toString() {
		return toSQL(selectColumns, new ArrayList());
	}
}
