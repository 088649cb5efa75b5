// Stand-in for the outside persistence framework: a SELECT over a table and its joins.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public interface SelectQuery extends Serializable, Cloneable {

	void addSelectColumn(Column column);

	void removeSelectColumn(int index);

	List getSelectColumns();

	void addJoin(Join join);

	List getJoins();

	List getTableList();

	void addSortColumn(SortColumn sortColumn);

	void removeSortColumn(int index);

	List getSortColumns();

	void addGroupByColumn(Column column);

	void setGroupByClause(GroupByClause groupByClause);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setRange(Range range);

	Range getRange();

	Object clone();
}
