// Stand-in for the outside persistence framework: a window of rows; a count of 0 means no limit.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {

	int startIndex;
	int numberOfRows;

	public Range(int startIndex, int numberOfRows) {
		this.startIndex = startIndex;
		this.numberOfRows = numberOfRows;
	}

	public String toString() {
		return "Range(" + startIndex + "," + numberOfRows + ")";
	}
}
