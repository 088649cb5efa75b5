// Stand-in for the outside persistence framework: the definition of a table (columns in order, keys, indexes).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable {

	private String tableName;
	private String displayName;
	private String description;
	private List columns = new ArrayList();
	private PrimaryKeyDefinition primaryKey;
	private List foreignKeys = new ArrayList();
	private List uniqueKeys = new ArrayList();
	private List indexes = new ArrayList();

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** A new list of the column names in definition order. */
	public List getColumnNames() {
		List names = new ArrayList();
		for (int i = 0; i < columns.size(); i++) {
			names.add(((ColumnDefinition) columns.get(i)).getColumnName());
		}
		return names;
	}

	/** The column of that name, compared without regard to case; null if there is none. */
	public ColumnDefinition getColumnDefinitionByName(String name) {
		for (int i = 0; i < columns.size(); i++) {
			ColumnDefinition cd = (ColumnDefinition) columns.get(i);
			if (cd.getColumnName().equalsIgnoreCase(name)) {
				return cd;
			}
		}
		return null;
	}

	public void addColumnDefinition(ColumnDefinition cd) {
		columns.add(cd);
	}

	/** Null when the table has no primary key. */
	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
		this.primaryKey = primaryKey;
	}

	/** List of ForeignKeyDefinition, empty when there is none. */
	public List getForeignKeyList() {
		return foreignKeys;
	}

	public void addForeignKey(ForeignKeyDefinition fk) {
		foreignKeys.add(fk);
	}

	/** List of UniqueKeyDefinition (the primary key not among them), empty when there is none. */
	public List getUniqueKeys() {
		return uniqueKeys;
	}

	public void addUniqueKey(UniqueKeyDefinition uk) {
		uniqueKeys.add(uk);
	}

	public List getIndexes() {
		return indexes;
	}

	public void addIndex(IndexDefinition index) {
		indexes.add(index);
	}

	public String toString() {
		return tableName + " (" + displayName + ") " + columns + " PK " + primaryKey + " FK " + foreignKeys + " UK " + uniqueKeys;
	}
}
