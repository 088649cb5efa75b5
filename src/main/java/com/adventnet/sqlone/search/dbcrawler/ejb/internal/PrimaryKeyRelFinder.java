/*
 * Finds likely key relationships for tables whose primary key is not a single INTEGER or BIGINT
 * column, and stores them as relationship rows. The constructor caches its collaborators and data
 * source names, then runs the whole search at once. For each such table, the index database is
 * asked which other columns share word hashes with its key columns. Pairings that fail
 * isRightRelation are dropped. Each remaining candidate is checked by comparing a join count
 * against the referenced table's row count, and the accepted rows are saved one table at a time.
 */
package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrimaryKeyRelFinder {

	private String className = PrimaryKeyRelFinder.class.getName();
	private Logger logger = Logger.getLogger(className);

	private CrawlerUtility util = null;
	private Connection con = null;
	private Connection icon = null;
	private HashMap tdMap = null;
	private DataObject dao = null;
    String appdsName = null;
    String indexDS = null;
	
	public PrimaryKeyRelFinder(CrawlerUtility util, DataObject dao, HashMap tdMap, String dsName, Long appId) 
			throws DataAccessException, RemoteException, CustomViewException, CrawlerException {
		
		this.util = util;
		this.dao = dao;
		// The application data source name comes from the first AppIndexingInfo value, and every
		// count query runs against it.
		this.appdsName = (String)dao.getFirstValue("AppIndexingInfo", "APPDSNAME");
		
		Row indexRow = this.util.getDefault();
		// The index data source name is restored after each switch to the application source, so
		// index queries keep working.
		this.indexDS = (String)indexRow.get("INDEXDSNAME");
		this.tdMap = tdMap;
		con = util.getConnection();
		icon = util.getIndexDBConnection();

		// All work happens inside the constructor, so building the object performs the whole scan
		// and persistence.
		investigateKeys(dsName, appId);
		
	}

	private void investigateKeys(String dsName, Long appId) throws DataAccessException, RemoteException, 
			CustomViewException, CrawlerException {

		int pkSize = 0;
		
		HashMap pkMap = util.getPKMap();
		Iterator keys = pkMap.keySet().iterator();
		
		while (keys.hasNext()) {
			// This local DataObject shadows the field and collects only the current table's
			// relationship rows; it is saved at the end of each outer pass.
			DataObject dao = DataAccess.constructDataObject();
			String tableName = (String)keys.next();
			logger.log(Level.FINEST, "The table currently processed is {0}", tableName);
			
			TableDetails td = (TableDetails)tdMap.get(tableName);
			List columnList = (List)pkMap.get(tableName);
			if (td == null) {
				logger.log(Level.FINEST, "Table details is null for {0}", tableName);
				// Missing details are loaded and cached in the shared map, so later users of tdMap
				// see them too.
				td = util.getTableDetails(tableName, true);
				tdMap.put(tableName, td);
			}
			logger.log(Level.FINEST, "Table {0} is currently processed and has columns {1}", 
					new Object[] {tableName, columnList});
			
			pkSize = columnList.size();
			
			// A single integer-typed key column skips the table entirely, with no index query and
			// no save. A two-column key, or a single VARCHAR key, goes on to the search.
			if (pkSize == 1) {
				String colName = (String)columnList.get(0);
				ColumnDetails cd = td.getColumnDetails(colName);
				int dataType = cd.getDataType();
				if (dataType == Types.INTEGER || dataType == Types.BIGINT) {
					logger.log(Level.FINEST, "{0} of table {1} is already a dominant key", 
							new Object[] {colName, tableName});
					continue;
				} 
			}
			
			List colIdList = new ArrayList();
			for (int i = 0; i < columnList.size(); i++) {
				String colName = (String)columnList.get(i);
				logger.log(Level.FINEST, "The PKs of the table are {0}", colName);
				// Key column names are turned into index column IDs, which the relationship query
				// filters on.
				long colId = util.getColumnIndex(tableName, colName);
				colIdList.add(new Long(colId));
			}
			
			SelectQuery query = getQueryToFindReferPks(colIdList, appId);
			KeyUtil keyUtil = new KeyUtil(util, appId);
			CVTableModel model = keyUtil.executeQuery(query);
			HashMap tableVsCols = keyUtil.getColumnMapping(model);
			logger.log(Level.FINEST, "Table versus Columns obtained is {0}", tableVsCols);
			
			Iterator tableItr = tableVsCols.keySet().iterator();
			while (tableItr.hasNext()) {
				String tableRel = (String)tableItr.next();
				List colList = (List)tableVsCols.get(tableRel);
				for (int ind = 0; ind < colList.size(); ind++) {
					String key = (String)colList.get(ind);
					// Rejected pairings are blanked to "" rather than removed, so list positions
					// stay stable. A blank string gives StringTokenizer no tokens, so it is
					// skipped later.
					if (!keyUtil.isRightRelation(key, appdsName)) {
						colList.set(ind, "");
					}
				}
				tableVsCols.put(tableRel, colList);
			}
			
			logger.log(Level.FINEST, "Table versus Columns after removing wrong relations  is {0}", tableVsCols);
			
			Iterator keysItr = tableVsCols.keySet().iterator();
			// Numbers the relationships accepted for this table, starting at 1. It increases only
			// when a candidate passes the count check.
			int fkIdentifier = 1;
			while (keysItr.hasNext()) {
				String mTableName = (String)keysItr.next();
				List pkCols = (List)pkMap.get(mTableName);
				// pkSize still holds the current table's key column count. A candidate that is
				// absent from pkMap, or has a shorter key, is skipped; for example, a 1-column key
				// against a 2-column key.
				if (pkCols == null || (pkCols != null && pkCols.size() < pkSize)) {
					continue;
				}
				List cols = (List)tableVsCols.get(mTableName);
				List mappedColList = new ArrayList();
				List origColList = new ArrayList();
				for (int i = 0; i < cols.size(); i++) {
				    // Each entry holds two column IDs separated by "-": the mapped column first,
				    // then the original one.
				    StringTokenizer token = new StringTokenizer((String)cols.get(i), "-");
					if (token.hasMoreTokens()) {
						String mCol = token.nextToken();
						mappedColList.add(mCol);
						String tcol = token.nextToken();
						origColList.add(tcol);
					}
				}
				logger.log(Level.FINEST, 
						"MappedColList   {0} and OrigColList  {1} for Tablename   {2}", 
						new Object[] {mappedColList, origColList, mTableName});
				if (mappedColList.isEmpty()) {
					continue;
				}
				List riRows = new ArrayList();
				// The referenced table is resolved from the first mapped column ID, which is
				// parsed from its string form.
				String mapTableName = util.getTableName(new Long((String)mappedColList.get(0)));
				List mapColNames = keyUtil.getColNames(mappedColList);
		        
				// The count queries run against the application data source.
				util.setDBThreadLocal(appdsName);
					SelectQuery sq = new SelectQueryImpl(new Table(mapTableName));
					sq.addSelectColumn((new Column(null, "*")).count());
					model = keyUtil.executeQuery(sq);
					// dCount is the total row count of the referenced table.
					int dCount = ((Integer)model.getValueAt(0, 0)).intValue();
				
				String origTableName = util.getTableName(new Long((String)origColList.get(0)));
				List origColNames = keyUtil.getColNames(origColList);
		        
		        util.setDBThreadLocal(appdsName);
					sq = new SelectQueryImpl(new Table(origTableName));
					String col[] = new String[origColNames.size()];
					String joinCol[] = new String[origColNames.size()];
					// Original and mapped columns are paired by position. This assumes mapColNames
					// has at least as many entries as origColNames.
					for(int i = 0; i < origColNames.size(); i++) {
						col[i] = (String)origColNames.get(i);
						joinCol[i] = (String)mapColNames.get(i);
					}
					sq.addJoin(new Join(origTableName, mapTableName, col, joinCol, 2));
					sq.addSelectColumn((new Column(null, "*")).count());
					model = keyUtil.executeQuery(sq);
					// count is the number of rows produced by joining the original table to the
					// referenced table on the paired columns.
					int count = ((Integer)model.getValueAt(0, 0)).intValue();
				logger.log(Level.FINEST, "The count after comparing 2 tables are {0}", new Integer(count));
				// Switches back to the index data source before any further index work.
				util.setDBThreadLocal(indexDS);
				
				// An exact match accepts the relationship. For example, a join count of 100
				// against 100 referenced rows adds rows with fkIdentifier 1, then moves it to 2.
				if (count == dCount) {
					logger.log(Level.FINEST, "Count matches between {0} and {1}", new Object[] {
							origColList, mappedColList});
					riRows = 
						keyUtil.formRelationshipInfoRows(origColList, mappedColList, dsName, appId, 
								2, fkIdentifier);
					fkIdentifier++;
				}
				else {
					// When the counts differ, keyUtil.calculatePercentMatch decides whether the
					// gap is small enough to accept.
					boolean isWithinLimits = keyUtil.calculatePercentMatch(dCount, count);
					if (isWithinLimits) {
						logger.log(Level.FINEST, "Count deviation is within the configured limit between {0} and {1}", new Object[] {
								origColList, mappedColList});
						riRows = 
							keyUtil.formRelationshipInfoRows(origColList, mappedColList, dsName, appId, 
									2, fkIdentifier);
						fkIdentifier++;
					}
				}
				
				logger.log(Level.FINEST, "The new rows formed are {0}", riRows);
				for (int q = 0; q < riRows.size(); q++) {
					Row row = (Row)riRows.get(q);
					logger.log(Level.FINEST, "New relationship added is {0}", row);
					try {
						dao.addRow(row);
					} catch (DataAccessException e) {
						// A row that cannot be added is logged and skipped; the other rows still
						// go in.
						logger.log(Level.FINEST, e.getMessage());
					}
				}
				
			}
			try {
				util.getPersistence().add(dao);
			} catch (DataAccessException e) {
				logger.log(Level.FINEST, e.getMessage());
				// A failed save is rethrown, which stops processing of any tables not yet visited.
				throw e;
			}
		}
	}

	/**
	 * Builds a self-join on WordOccurrences over WORDHASHID. It selects each distinct column (w1)
	 * that shares a word hash with one of the given key columns (w0), limited through ColumnIndex
	 * to this application and a COLUMNTYPE of 5. The criteria comparison codes are passed to
	 * Criteria unchanged.
	 */
	private SelectQuery getQueryToFindReferPks(List colIdList, Long appId) {
		
		// Sets the thread-local data source to the index store before the query is built.
		util.setDBThreadLocal(indexDS);
		SelectQuery query = new SelectQueryImpl(new Table("WordOccurrences", "w0"));
		String column[] = {"WORDHASHID"};
		String joinColumn[] = {"COLUMNID"};
		query.addJoin(new Join("WordOccurrences", "WordOccurrences", column, column, "w0", "w1", 2));
		query.addJoin(new Join("WordOccurrences", "ColumnIndex", joinColumn, joinColumn, "w1", "c1", 2));
		query.addSelectColumn((new Column("w1", "COLUMNID")).distinct());
		query.addSelectColumn(new Column("w0", "COLUMNID"));
			Criteria criteria = new Criteria(new Column("w0", "COLUMNID"), colIdList.toArray(), 8);
			criteria = criteria.and(new Criteria(new Column("w1", "COLUMNID"), colIdList.toArray(), 9));
			criteria = criteria.and(new Criteria(new Column("c1", "COLUMNTYPE"), new Integer(5), 0));
			criteria = criteria.and(new Criteria(new Column("c1", "APPLICATIONID"), appId, 0));
		query.setCriteria(criteria);
		query.setRange(new Range(0, 100));
		logger.log(Level.FINEST, "Query formed for finding Relationship is {0}", query);
		
		return query;
	}
}
