// Stand-in for the outside persistence framework: a change recorded on a DataObject
// (1 insert, 2 update, 3 delete) and the row it concerns.
package com.adventnet.persistence;

import java.io.Serializable;

public class ActionInfo implements Serializable {

	private int operation;
	private Row value;

	public ActionInfo(int operation, Row value) {
		this.operation = operation;
		this.value = value;
	}

	public int getOperation() {
		return operation;
	}

	public Row getValue() {
		return value;
	}
}
