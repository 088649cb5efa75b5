// Stand-in for the outside persistence framework: the rows of a view, 0-based; a column past the
// select list reads as null.
package com.adventnet.model.table;

import java.io.Serializable;
import java.util.List;

public class CVTableModel implements Serializable {

	private List columnNames;
	private List rows;

	public CVTableModel(List columnNames, List rows) {
		this.columnNames = columnNames;
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnNames.size();
	}

	public String getColumnName(int column) {
		return (String) columnNames.get(column);
	}

	public Object getValueAt(int row, int column) {
		Object[] values = (Object[]) rows.get(row);
		return column < values.length ? values[column] : null;
	}
}
