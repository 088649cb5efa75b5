/*
 * Ranks tables by a computed weight and stores each table's mark and rank as TableWeight rows.
 * setTableDetails must be called before calculateTableWeights, because tdMap is read and filled
 * without a null check. calculateUniqueAndNonNullMark seeds tableMarkMap with a per-table base
 * mark. The main loop adds link counts, an index score and a row-share score to that base.
 * sortAndInsert keeps the parallel lists tables and marks in descending order of mark, and
 * populateTableWeights reads those lists to assign rank 1 to the highest mark.
 */
package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbcrawler.CrawlerException;

import java.rmi.RemoteException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class RankTables {

	private static String className = RankTables.class.getName();
	private static Logger logger = Logger.getLogger(className);

	private HashMap tdMap 	= null;
	private CrawlerUtility util = null;
	/**
	 * Holds the base mark for each table name from index statistics. Tables that are absent from
	 * it start at 0.
	 */
	private HashMap tableMarkMap = new HashMap();
	/**
	 * tables and marks are parallel lists: index i in one matches index i in the other. Both are
	 * kept sorted by mark, highest first.
	 */
	private List tables = new ArrayList();
	private List marks = new ArrayList();

	RankTables(CrawlerUtility util) {
		this.util = util;
	}
	
	void setTableDetails(HashMap map) {
		this.tdMap = map;
	}

	void calculateTableWeights(Long appId) throws DataAccessException, CustomViewException, RemoteException, 
												CrawlerException {
		long startTime = System.currentTimeMillis();
		
		// The returned total counts only tables that appear in the index statistics. It is 0 when
		// the application has none.
		int totalCount = calculateUniqueAndNonNullMark(appId);
		startTime = util.printTime("calculateUniqueAndNonNullMark", startTime);

		List relatedInfo 		= util.loadRelationshipInfo(appId);
		startTime = util.printTime("loadRelationshipInfo", startTime);
		
		HashMap dlinkMap 		= (HashMap)relatedInfo.get(0);
		HashMap olinkMap 		= (HashMap)relatedInfo.get(1);

		HashMap tablesMap 		= util.getTablesToIndex();
		// Only the configured tables are ranked. If none are configured, every table is ranked.
		List tablesList			= new ArrayList(tablesMap.keySet());
		if (tablesList.size() == 0) {
	    	tablesList		= util.getAllTables();
		}
		startTime = util.printTime("getAllTables", startTime);
		
		if (totalCount == 0) {
			// Falls back to summing row counts over the chosen list, so the row-share term below
			// still has a denominator.
			totalCount = calculateTotalCount(tablesList);
		}
		startTime = util.printTime("calculateTotalCount", startTime);
		logger.log(Level.FINE, "Total rows in datasource {0} is {1}", 
					new Object[] {appId, new Integer(totalCount)});
		
		for (Iterator it = tablesList.iterator(); it.hasNext();) {
			String tableName = (String)it.next();
			// Table names ending in "_m" get no mark, no rank and no TableWeight row.
			if (tableName.endsWith("_m")) {
				logger.log(Level.INFO, "Not processing the mirror table {0}", tableName);
				continue;
			}
			TableDetails td = (TableDetails)tdMap.get(tableName);
			if (td == null) {	
				td = util.getTableDetails(tableName, true);
				tdMap.put(tableName, td);
			}
			int colCount = td.getColumnDetails().size();
			logger.log(Level.FINER, "Number of columns in table {0} is {1}", 
						new Object[] {tableName, new Integer(colCount)});
			
			float indexCount = getIndexInfoOfTable(tableName, colCount);
			startTime = util.printTime(tableName+":getIndexInfoOfTable", startTime);
			int inLinks = getInLinks(tableName, (List)dlinkMap.get(tableName));
			startTime = util.printTime("InLinks", startTime);
			int outLinks = getOutLinks(tableName, (List)olinkMap.get(tableName));
			startTime = util.printTime("OutLinks", startTime);
			
			// A table with no outgoing links has its incoming link count doubled. For example, 3
			// in-links with 0 out-links count as 6.
			if (outLinks == 0) {
				inLinks = 2*inLinks;
			}

			Float tableMarkF = (Float)tableMarkMap.get(tableName);
			float tableMark = 0;
			if (tableMarkF != null) {
				tableMark += tableMarkF.floatValue();
			}
            // Worked example: a base of 2, in-links doubled to 6, 0 out-links and an index score
            // of 2.5 give 10.5. If the table also holds 100 of 1000 total rows, 5 is added below,
            // for 15.5.
            tableMark += inLinks-outLinks+indexCount;
			
			int rowCount	= td.getRowCount();
			logger.log(Level.FINER, "Number of rows in table {0} is {1}", 
						new Object[] {tableName, new Integer(rowCount)});
			// Skips the row-share term when the total is 0, which avoids division by zero.
			if (totalCount != 0) {
			    tableMark += ((float)rowCount/totalCount)*50; 
			}
            logger.log(Level.FINE, "Final tableMark for table {0} is {1}", 
					new Object[] {tableName, new Float(tableMark)});
            
			sortAndInsert(tableName, tableMark);
			startTime = util.printTime("Completiontime", startTime);
		}
		
	    populateTableWeights(appId);
	}
	
	private void populateTableWeights(Long appId) 
			throws DataAccessException, CustomViewException, RemoteException, 
					CrawlerException {
		DataObject twdao = DataAccess.constructDataObject();
		
		logger.log(Level.FINEST, "Tables to be populated {0}", tables);
		
		int size = tables.size();
		for (int i = 0; i < size; i++) {
			String tableName = (String)tables.get(i);
			TableDetails td = (TableDetails)tdMap.get(tableName);
			int colCount = td.getColumnDetails().size();
			
			Row row = new Row("TableWeight");
			row.set("APPLICATIONID", appId);
			row.set("TABLENAME", tableName);
			row.set("ISDOMINANT", new Integer(td.getDominant()));
			row.set("TABLEMARKS", marks.get(i));
			// Rank is the 1-based position in the sorted list, so the highest mark gets rank 1.
			row.set("TABLERANK", new Integer(i+1));
			row.set("NUMBEROFROWS", new Long(td.getRowCount()));
			row.set("NUMBEROFCOLS", new Integer(colCount));
			row.set("DSNAME", util.getIndexInfo().get("APPDSNAME"));
			
			twdao.addRow(row);
		}
		long startTime = System.currentTimeMillis();
		// All rows go to persistence in one add call, after the loop finishes.
		util.getPersistence().add(twdao);			
		startTime = util.printTime("populateTableWeights:DAADD", startTime);

	}
	
	private int calculateUniqueAndNonNullMark(Long appId) 
            throws CustomViewException, DataAccessException, RemoteException, CrawlerException {
		
		int totalCount = 0;
		SelectQuery query = new SelectQueryImpl(new Table("WordOccurrences"));
		String joinCol[] = {"COLUMNID"};
		// Per table, for this application, the query sums WORDCOUNT (read below as nonNullCount)
		// and counts WORDHASHID (read as uniqueCount). The results are grouped by
		// ColumnIndex.TABLENAME.
		query.addJoin(new Join("WordOccurrences", "ColumnIndex", joinCol, joinCol, 2));
		query.addSelectColumn(new Column("WordOccurrences", "WORDCOUNT").summation());
		query.addSelectColumn(new Column("WordOccurrences", "WORDHASHID").count());
		List gbList = new ArrayList(); 
			Column gbColumn = new Column("ColumnIndex", "TABLENAME");
			gbList.add(gbColumn);
		query.addSelectColumn(gbColumn);
			Criteria criteria = new Criteria(new Column("ColumnIndex", "APPLICATIONID"), appId, 0);
		query.setCriteria(criteria);
			GroupByClause gbClause = new GroupByClause(gbList, null);
		query.setGroupByClause(gbClause);
			Range range = new Range(1, 0);
		query.setRange(range);
		CustomViewRequest request = util.getCustomViewRequest(query, (String)util.getDefault().get("INDEXDSNAME"));
		ViewData viewData = util.getCVManager().getData(request);	
		CVTableModel model = (CVTableModel)viewData.getModel();
		int rowCount = model.getRowCount();
		
		for(int i = 0; i < rowCount; i++) {
			int nonNullCount = ((Integer)model.getValueAt(i, 0)).intValue();
			int uniqueCount = ((Integer)model.getValueAt(i, 1)).intValue();

			// Column positions follow the order in which the select columns were added: the sum at
			// 0, the count at 1 and the table name at 2.
			String tableName = (String)model.getValueAt(i, 2);
			TableDetails td = (TableDetails)tdMap.get(tableName);
			if(td == null) {
				td = util.getTableDetails(tableName, true);
				tdMap.put(tableName, td);
			}
			int numCols = td.getColumnDetails().size();
			int numRows = td.getRowCount();
			
			totalCount += numRows;
			
			logger.log(Level.FINER, "TABLENAME {0} UNIQUECOUNT {1} NONNULLCOUNT {2}", 
					   new Object[] {tableName, new Integer(uniqueCount), new Integer(nonNullCount)});

			// The float division and the cap keep the base between 0 and 4. For example, a unique
			// count of 50 and a non-null count of 150 over 20 rows and 5 columns give 2*200/100 =
			// 4. A zero rows-times-columns product yields Infinity, which is capped to 4, or NaN
			// if the sum is also 0.
			float tableMark = 2*((float)(uniqueCount+nonNullCount)/(numRows*numCols));
			if (tableMark > 4) {
					tableMark = 4;
			}
			tableMarkMap.put(tableName, new Float(tableMark));
		}
		
		return totalCount;
	}
	
	private int calculateTotalCount(List tablesList)
		throws DataAccessException, CustomViewException, RemoteException, CrawlerException {
		
		int size = tablesList.size();
		int totalCount = 0;

		for (int i=0; i  < size; i++) {
			String tableName = (String)tablesList.get(i);
			TableDetails td = (TableDetails)tdMap.get(tableName);
			if (td == null) {
				td = util.getTableDetails(tableName, true);
				tdMap.put(tableName, td);
			}
			int rowCount = td.getRowCount();
			logger.log(Level.FINEST, "Number of rows in table {0} is {1}", 
											new Object[] {tableName, new Integer(rowCount)});
			totalCount += rowCount; 
		}
		
		return totalCount;
	}

	/**
	 * Reads the in-link count as the size of the table's list from the first relationship map; a
	 * missing list counts as 0.
	 */
	private int getInLinks(String tableName, List dLinks) { 
		int links = 0;
		if (dLinks != null) {
			links = dLinks.size();
			logger.log(Level.FINER, "INLINKS for table {0} is {1} ", 
							new Object[] {tableName, new Integer(links)});
		}
		return links;
	}
	
	/**
	 * Reads the out-link count in the same way, from the second relationship map.
	 */
	private int getOutLinks(String tableName, List oLinks) { 
		int links = 0;
			if (oLinks != null) {
				links = oLinks.size();
				logger.log(Level.FINER, "OUTLINKS for table {0} is {1} ", 
											new Object[] {tableName, new Integer(links)});
			}
		return links;
	}
	
	/**
	 * Scores a table by how many of its JDBC index entries are plain indexes, excluding
	 * primary-key columns and foreign-key local columns. With 2 such entries out of 8 columns, the
	 * score is 10*2/8 = 2.5.
	 */
	private float getIndexInfoOfTable(String tableName, int colCount) 
										throws CrawlerException {
		ResultSet rs = null;
		List indexCols = new ArrayList();
		try {
			DatabaseMetaData dbMeta = util.getMetaData();
			// JDBC metadata is read with a null catalog and the crawler user name as the schema.
			// With unique set to false, non-unique indexes are included as well; one entry is
			// collected per returned row.
			rs = dbMeta.getIndexInfo(null, util.getUserName(), tableName,
					false, false);
			while (rs.next()) {
				indexCols.add(rs.getString("COLUMN_NAME"));
			}
			rs.close();
			
			// Table definitions are looked up under the application data source, then the thread
			// is switched back to the index data source.
			util.setDBThreadLocal(((String)util.getIndexInfo().get("APPDSNAME")));
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
			util.setDBThreadLocal(((String)util.getDefault().get("INDEXDSNAME")));
		
			PrimaryKeyDefinition pkDef = tableDef.getPrimaryKey();
			if (pkDef != null) {
				List pkCols = pkDef.getColumnList();
				// removeAll drops every occurrence of a primary-key column, even when it appears
				// in several indexes.
				indexCols.removeAll(pkCols);
			}
			List fkList = tableDef.getForeignKeyList();
			if (fkList != null) {
				for (int i = 0; i < fkList.size(); i++) {
					ForeignKeyDefinition fkDef = (ForeignKeyDefinition)fkList.get(i);
					List fkColDefs = fkDef.getForeignKeyColumns();
					for (int j = 0; j < fkColDefs.size(); j++) {
						ForeignKeyColumnDefinition fkColDef = (ForeignKeyColumnDefinition)fkColDefs.get(j);
						ColumnDefinition localColDef = fkColDef.getLocalColumnDefinition();
						// remove drops only the first occurrence of each foreign-key local column
						// name.
						indexCols.remove(localColDef.getColumnName());
					}
				}
			}
		} catch (SQLException e) {
			throw new CrawlerException(e.getMessage(), e);
		} catch (MetaDataException e) {
			throw new CrawlerException(e.getMessage(), e);
		}
		logger.log(Level.FINER, "Index count for table {0} is {1}", 
								new Object[] {tableName, new Integer(indexCols.size())});
		return 10*((float)indexCols.size()/colCount) ;
	}

	/**
	 * Inserts the new mark before the first existing mark that is less than or equal to it, which
	 * keeps the order descending. Ties place the newer table first: marks [9, 5] plus a new 5 give
	 * [9, 5(new), 5]. A mark lower than all existing ones is appended at the end.
	 */
	private void sortAndInsert(String tableName, float mark) {
	    logger.log(Level.FINEST, "Tablename {0} in sortAndInsert", tableName);
	    
		boolean inserted = false;
		int size = marks.size();
		for (int i = 0; i < size; i++) {
			float tempMark = ((Float)marks.get(i)).floatValue(); 
			if (mark >= tempMark) {
				marks.add(i, new Float(mark));
				tables.add(i, tableName);
				inserted = true;
				break;
			}
		}
		if (!inserted) {
			marks.add(new Float(mark));
			tables.add(tableName);
		}
	}
}
