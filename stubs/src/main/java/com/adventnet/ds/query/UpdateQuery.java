// Stand-in for the outside persistence framework: UPDATE table SET column = value WHERE criteria.
package com.adventnet.ds.query;

public interface UpdateQuery {

	void setCriteria(Criteria criteria);

	void setUpdateColumn(String column, Object value);
}
