// Stand-in for the outside persistence framework: the definition of one column of a table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable {

	private String tableName;
	private String columnName;
	private String dataType;
	private int sqlType;
	private boolean nullable = true;
	private int maxLength;
	private boolean unique;
	private Object defaultValue;
	private UniqueValueGeneration uniqueValueGeneration;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/** The type name, e.g. "BIGINT", "INTEGER", "VARCHAR", "DOUBLE". */
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/** The java.sql.Types code. */
	public int getSQLType() {
		return sqlType;
	}

	public void setSQLType(int sqlType) {
		this.sqlType = sqlType;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public UniqueValueGeneration getUniqueValueGeneration() {
		return uniqueValueGeneration;
	}

	public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
		this.uniqueValueGeneration = uniqueValueGeneration;
	}

	public String toString() {
		return tableName + "." + columnName + " " + dataType;
	}
}
