// Stand-in for the outside persistence framework: GROUP BY columns with an optional HAVING criteria.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public class GroupByClause implements Serializable {

	List columns;
	Criteria having;

	public GroupByClause(List columns, Criteria having) {
		this.columns = columns;
		this.having = having;
	}
}
