// Stand-in for the outside persistence framework: rows grouped per table, with the inserts and
// updates recorded on them for the persistence service.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject implements Serializable {

	private Map tables = new LinkedHashMap();
	private List operations = new ArrayList();

	/** Snapshot of the table's rows, so rows may be added while it is walked. */
	public Iterator getRows(String tableName) throws DataAccessException {
		return new ArrayList(rows(tableName)).iterator();
	}

	public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
		List found = new ArrayList();
		for (Iterator it = getRows(tableName); it.hasNext();) {
			Row row = (Row) it.next();
			if (criteria == null || criteria.matches(row)) {
				found.add(row);
			}
		}
		return found.iterator();
	}

	public Iterator getRows(String tableName, Row template) throws DataAccessException {
		List found = new ArrayList();
		for (Iterator it = getRows(tableName); it.hasNext();) {
			Row row = (Row) it.next();
			if (template == null || row.matches(template)) {
				found.add(row);
			}
		}
		return found.iterator();
	}

	public Row getFirstRow(String tableName) throws DataAccessException {
		List rows = rows(tableName);
		if (rows.isEmpty()) {
			throw new DataAccessException("No row of " + tableName);
		}
		return (Row) rows.get(0);
	}

	/** The first row matching the template, or null. */
	public Row getFirstRow(String tableName, Row template) throws DataAccessException {
		Iterator it = getRows(tableName, template);
		return it.hasNext() ? (Row) it.next() : null;
	}

	public Object getFirstValue(String tableName, String column) throws DataAccessException {
		return getFirstRow(tableName).get(column);
	}

	public void addRow(Row row) throws DataAccessException {
		append(row);
		operations.add(new ActionInfo(1, row));
	}

	public void updateRow(Row row) throws DataAccessException {
		operations.add(new ActionInfo(2, row));
	}

	/** Takes the other object's rows that are not here yet, as rows read, not added. */
	public void merge(DataObject other) throws DataAccessException {
		for (Iterator t = other.tables.values().iterator(); t.hasNext();) {
			for (Iterator it = ((List) t.next()).iterator(); it.hasNext();) {
				Row row = (Row) it.next();
				if (!rows(row.getTableName()).contains(row)) {
					append(row);
				}
			}
		}
	}

	public List getTableNames() throws DataAccessException {
		List names = new ArrayList();
		for (Iterator it = tables.values().iterator(); it.hasNext();) {
			List rows = (List) it.next();
			names.add(((Row) rows.get(0)).getTableName());
		}
		return names;
	}

	public List getOperations() throws DataAccessException {
		return new ArrayList(operations);
	}

	/** Drops the recorded operations of the given kind, once they are carried out. */
	public void clearOperations(int operation) {
		for (Iterator it = operations.iterator(); it.hasNext();) {
			if (((ActionInfo) it.next()).getOperation() == operation) {
				it.remove();
			}
		}
	}

	/** Adds a row read from the database, which is no change. */
	public void append(Row row) {
		List rows = (List) tables.get(row.getTableName().toUpperCase());
		if (rows == null) {
			tables.put(row.getTableName().toUpperCase(), rows = new ArrayList());
		}
		rows.add(row);
	}

	private List rows(String tableName) {
		List rows = (List) tables.get(tableName.toUpperCase());
		return rows == null ? new ArrayList() : rows;
	}

	public String toString() {
		return tables.values().toString();
	}
}
