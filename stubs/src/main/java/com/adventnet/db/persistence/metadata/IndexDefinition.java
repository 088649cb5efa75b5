// Stand-in for the outside persistence framework: an index of a table, its columns in order.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IndexDefinition implements Serializable {

	private String name;
	private List columns = new ArrayList();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List getColumns() {
		return columns;
	}

	public void addColumn(String column) {
		columns.add(column);
	}
}
