// Stand-in for the outside persistence framework: a row of a table, its columns matched without
// regard to case; 1-based positions follow the table's definition.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row implements Serializable {

	private String tableName;
	private Map values = new LinkedHashMap();
	private Set changed = new LinkedHashSet();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String column) {
		return values.get(column.toUpperCase());
	}

	public Object get(int position) {
		return get(Column.nameAt(tableName, position));
	}

	public void set(String column, Object value) {
		values.put(column.toUpperCase(), value);
		changed.add(column.toUpperCase());
	}

	/** The column names of the table's definition, in order. */
	public List getColumns() {
		return Column.columnsOf(tableName);
	}

	/** The 1-based positions of the columns set since the row was read. */
	public List getChangedColumnIndices() {
		List columns = getColumns();
		List indices = new ArrayList();
		for (int i = 0; i < columns.size(); i++) {
			if (changed.contains(((String) columns.get(i)).toUpperCase())) {
				indices.add(new Integer(i + 1));
			}
		}
		return indices;
	}

	/** The column values, by upper-case name. */
	public Map getValues() {
		return values;
	}

	/** The names of the columns set since the row was read or written. */
	public Set getChangedColumns() {
		return changed;
	}

	/** Takes a value read from the database, which is no change. */
	public void load(String column, Object value) {
		values.put(column.toUpperCase(), value);
		changed.remove(column.toUpperCase());
	}

	/** Whether every column set in the template holds an equal value here. */
	public boolean matches(Row template) {
		for (Iterator it = template.values.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (!sameValue(values.get(e.getKey()), e.getValue(), true)) {
				return false;
			}
		}
		return true;
	}

	/** Equality of two column values; numbers by value, strings with or without case. */
	public static boolean sameValue(Object a, Object b, boolean caseSensitive) {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		if (a == null || b == null) {
			return a == b;
		}
		return caseSensitive ? a.equals(b) : a.toString().equalsIgnoreCase(b.toString());
	}

	public boolean equals(Object o) {
		return o instanceof Row && tableName.equalsIgnoreCase(((Row) o).tableName) && values.equals(((Row) o).values);
	}

	public int hashCode() {
		return tableName.toUpperCase().hashCode() ^ values.hashCode();
	}

	public String toString() {
		return tableName + values;
	}
}
