// Stand-in for the outside persistence framework: one column pair of a foreign key.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ForeignKeyColumnDefinition implements Serializable {

	private ColumnDefinition local;
	private ColumnDefinition referenced;

	public ForeignKeyColumnDefinition(ColumnDefinition local, ColumnDefinition referenced) {
		this.local = local;
		this.referenced = referenced;
	}

	public ColumnDefinition getLocalColumnDefinition() {
		return local;
	}

	public ColumnDefinition getReferencedColumnDefinition() {
		return referenced;
	}

	public String toString() {
		return local + " -> " + referenced;
	}
}
