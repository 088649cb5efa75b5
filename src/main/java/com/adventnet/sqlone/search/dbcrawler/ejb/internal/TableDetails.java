package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one table's name, its ColumnDetails in insertion order, its row count and a dominance
 * value that starts at 1 until setDominant changes it.
 */
class TableDetails {

	private String tableName = null;

	// elements of this list would be of type ColumnDetails
	private List columnDetails = new ArrayList();

	private int rowCount = 0;

	private int dominant = 1;

	TableDetails(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @param cd
	 *            ColumnDetails
	 */
	void addColumnDetail(ColumnDetails cd) {
		columnDetails.add(cd);
	}

	void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * @return String table name
	 */
	String getTableName() {
		return tableName;
	}

	/**
	 * @return List - list of ColumnDetails
	 */
	List getColumnDetails() {
		// Returns the list itself, so anything the caller adds or removes changes this table's
		// columns.
		return columnDetails;
	}

	int getRowCount() {
		return rowCount;
	}

	/**
	 * @return ColumnDetails corresponding to parameter columnName
	 */
	ColumnDetails getColumnDetails(String columnName) {
		// Linear scan. The first column whose name matches exactly (case-sensitive) wins. Returns
		// null when none matches.
		for (int i = 0; i < columnDetails.size(); i++) {
			ColumnDetails cd = (ColumnDetails) columnDetails.get(i);

			if (cd.getColumnName().equals(columnName)) {
				return cd;
			}
		}

		return null;
	}

	/**
	 * returns list of columns that are primary keys
	 * 
	 * @return List ; returns null if none exists
	 */
	List getPKColumns() {

		List pkCols = new ArrayList();
		for (int i = 0; i < columnDetails.size(); i++) {
			ColumnDetails cd = (ColumnDetails) columnDetails.get(i);
			if (cd.isPrimary()) {
				pkCols.add(cd.getColumnName());
			}
		}
		// No primary key is reported as null, not as an empty list, so callers must check for
		// null.
		if (pkCols.size() == 0) {
			return null;
		}
		return pkCols;
	}

	void setDominant(int d) {
		dominant = d;
	}

	/**
	 * returns the extent of dominance of the table
	 * 
	 * @return int
	 */
	int getDominant() {
		return dominant;
	}

	/**
	 * returns string representation of object
	 * 
	 * @return String
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(tableName);
		buffer.append(columnDetails.toString());
		return buffer.toString();
	}

}
