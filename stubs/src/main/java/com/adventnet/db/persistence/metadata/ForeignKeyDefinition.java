// Stand-in for the outside persistence framework: a foreign key, its column pairs in key order.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Serializable {

	private String name;
	private List columns = new ArrayList();

	public ForeignKeyDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List getForeignKeyColumns() {
		return columns;
	}

	public void addForeignKeyColumn(ForeignKeyColumnDefinition column) {
		columns.add(column);
	}

	public String toString() {
		return name + columns;
	}
}
