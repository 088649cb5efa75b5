package com.adventnet.sqlone.search.dbsearch;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.io.Serializable;
import java.util.List;

/**
 * Serialized as a whole, so the lists, query and output it holds must be serializable for that to
 * succeed.
 */
public class TableOutput implements Serializable {

	private String tableName;
	private int fromIndex = 0;
	private List searchWords;
	private int total = 0;
	private List selectColumns = null;
	private SelectQuery query = null;
	private String groupByColumn = null;
	private String groupByCategory = null;
	private List relatedTables = null; // elements of the list are String type
	private List tableDetails = null; // index 0 - columnNames, 1 - uniqueColumnNames, 2 - pksList

	private DataObject output = null;
	private float staticWeight = 0;
	private float dynamicWeight = 0;

    /**
     * tableDetails must hold at least three lists in this order: column names, unique column
     * names, primary keys. The getters index into it directly.
     */
    public TableOutput(String tableName, List tableDetails){
        this.tableName = tableName;
        this.tableDetails = tableDetails;
    }

	/**
	 * @param input
	 *            List of names of the related tables
	 */
	public void setRelatedTables(List input) {
		relatedTables = input;
	}

	public void setFromIndex(int fromIndex) {
		this.fromIndex = fromIndex;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setQuery(SelectQuery query) {

		this.query = query;
	}

	/**
	 * @param words
	 *            List
	 */
	public void setSearchWords(List words) {
		searchWords = words;
	}

	public void setSelectColumns(List selectColumns) {
		this.selectColumns = selectColumns;
	}

	/**
	 * @param input
	 *            String, the column present in the table,on which grouping is
	 *            required.
	 */
	public void setGroupByColumn(String input) {
		groupByColumn = input;
	}

	/**
	 * @param input
	 *            String, the value of the string.
	 */
	public void setGroupByCategory(String input) {
		groupByCategory = input;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * @return List - primary keys of table.
	 */
	public List getPkColumns() {
		// Throws IndexOutOfBoundsException if tableDetails has fewer than three entries, and
		// NullPointerException if it is null.
		return (List)tableDetails.get(2);
	}

	/**
	 * @return List - columns that are unique.
	 */
	public List getUniqueColumns() {
		return (List)tableDetails.get(1);
	}

	public int getFromIndex() {
		return fromIndex;
	}

	public List getSearchWords() {
		return searchWords;
	}

	public int getTotal() {
		return total;
	}

	/**
	 * @return List of column names
	 */
	public List getColumnNames() {
		return (List)tableDetails.get(0);
	}

	public List getSelectColumns() {
		return selectColumns;
	}

	/*
	 * Returns the set of all tables related to the current table elements of
	 * the list are of type String
	 * 
	 * @return List
	 */
	public List getRelatedTables() {
		return relatedTables;
	}

	public SelectQuery getQuery() {
		return query;
	}

	public String getGroupByColumn() {
		return groupByColumn;
	}

	public String getGroupByCategory() {
		return groupByCategory;
	}

	/**
	 * @param out
	 *            The output of the database query
	 */
	public void setOutput(DataObject out) {
		output = out;
	}

	/**
	 * @return The output of the database query
	 */
	public DataObject getOutput() {
		return output;
	}

	/**
	 * @return the staticWeight float
	 */
	public float getStaticWeight() {
		return staticWeight;
	}

	/**
	 * @return the dynamicWeight float
	 */
	public float getDynamicWeight() {
		return dynamicWeight;
	}

	/**
	 * @param staticWt
	 *            float
	 * @param dynamicWt
	 *            float
	 */
	public void setWeights(float staticWt, float dynamicWt) {
		staticWeight = staticWt;
		dynamicWeight = dynamicWt;
	}

	/**
	 * @return the weight of the table float
	 */
	public float getWeight() {
		// Total weight is the plain sum. For example, static 1.5 and dynamic 0.5 give 2.0.
		return staticWeight + dynamicWeight;
	}

	/**
	 * returns string representation of object
	 * 
	 * @return String
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(tableName + " { ");
		buffer.append(tableDetails + ", ");
		buffer.append(relatedTables + ", ");
		buffer.append("" + total + ", ");
		buffer.append("" + fromIndex + ", ");
		buffer.append(searchWords + ", ");
		buffer.append(query + " }");
		return buffer.toString();
	}

	/**
	 * Table name followed by the related table names, comma-separated with no spaces. For example,
	 * "A" with related ["B","C"] gives "A,B,C". A null or empty relatedTables gives just the table
	 * name.
	 */
	public String getDisplayName(){
	    String displayName = tableName;
	    if(relatedTables!=null){
		int size = relatedTables.size();
		for(int i=0; i<size; i++){
		    // Throws ClassCastException if any related table entry is not a String.
		    displayName = displayName+","+(String)relatedTables.get(i);
		}
		return displayName;
	    }else{
		return displayName;
	    }
	}
}
