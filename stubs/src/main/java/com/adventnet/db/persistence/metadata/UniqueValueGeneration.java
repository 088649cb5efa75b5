// Stand-in for the outside persistence framework: marks a column whose values the database generates.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class UniqueValueGeneration implements Serializable {

	private String generatorName;

	public void setGeneratorName(String generatorName) {
		this.generatorName = generatorName;
	}

	public String toString() {
		return "UniqueValueGeneration(" + generatorName + ")";
	}
}
