// Stand-in for the outside persistence framework: a unique key, its column names in order.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UniqueKeyDefinition implements Serializable {

	private List columns = new ArrayList();

	public List getColumns() {
		return columns;
	}

	public void addColumn(String column) {
		columns.add(column);
	}

	public String toString() {
		return "UNIQUE" + columns;
	}
}
