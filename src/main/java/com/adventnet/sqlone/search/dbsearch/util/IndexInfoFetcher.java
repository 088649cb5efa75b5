/*
 * Reads search-index metadata through a cached persistence bean and a custom view manager. The
 * metadata covers column index rows, table weights, relationship rows, application settings,
 * vocabulary maps, sort settings and category groupings, and both beans are looked up over JNDI
 * when the shared instance is built. Most methods fetch a whole table or a filtered row set,
 * filter further in memory, and return maps or lists keyed by table name, column id or application
 * id, timing each call with SearchUtil.printTime. Relationship data moves in stages:
 * findRelationships groups relationship rows by origin table and foreign key name and fills the
 * caller's list of tables to select, then getJoinConditions turns that grouping into alternative
 * sets of join conditions. getTotalWords runs grouped queries through the custom view manager,
 * using requests built by getCustomViewRequest.
 */
package com.adventnet.sqlone.search.dbsearch.util;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.ejb.EJBRemoteCustomViewManagerHome;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.persistence.ejb.PersistenceRemoteHome;
import com.adventnet.sqlone.search.dbsearch.SearchException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class IndexInfoFetcher 
{
	/**
	 * Used both as the logger name and as the source class in logger.throwing calls.
	 */
	private String className = IndexInfoFetcher.class.getName();

	private Logger logger = Logger.getLogger(className);


	/**
	 * Remote persistence handle behind every DataObject read here; set once by the constructor and
	 * not replaced afterwards.
	 */
	private PersistenceRemote cachedPersistence = null;

	/**
	 * Created by the first getInstance call and then shared by all later callers.
	 */
	private static IndexInfoFetcher instance = null;

	/**
	 * Custom view manager returned by getCVManager and used by getTotalWords; set by
	 * lookUpCVManager.
	 */
	private CustomViewManager cvMgr = null;

	/**
	 * Persistence is looked up first, then the view manager; printTime's return value becomes the
	 * new start, so the second timing covers only the manager lookup.
	 */
	private IndexInfoFetcher() throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis();

		lookUpCachedPersistence ();

		startTime = SearchUtil.printTime ("lookUpCachedPersistence", startTime);

		lookUpCVManager ();

		SearchUtil.printTime ("lookUpCVManager", startTime);
	}

	/**
	 * If the constructor throws, instance stays null and the next call tries both lookups again.
	 */
	public static IndexInfoFetcher getInstance() throws DataAccessException, RemoteException
	{
		if (instance == null)
		{
			instance = new IndexInfoFetcher ();
		}

		return instance;
	}

	/**
	 * Returns COLUMNID to its ColumnIndex row for each requested id that has a row; ids without a
	 * row are absent, and a duplicate id yields one entry. For example, ids [7, 3] are sorted to
	 * [3, 7], and rows with COLUMNID 3 and 7 are kept while one with 5 is dropped.
	 */
	public HashMap getColumnInfo (Long[] columnIds) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis();

		// binarySearch below needs a sorted array; this sorts the caller's array in place, so its
		// order changes after the call.
		Arrays.sort (columnIds);

		// Every ColumnIndex row is loaded because filtering by id happens in memory.
		DataObject colIndexDo = cachedPersistence.get("ColumnIndex", (Criteria)null);

		HashMap colMap = new HashMap ();

		Iterator it = colIndexDo.getRows("ColumnIndex");

		while (it.hasNext())
		{
			Row ciRow = (Row) it.next();

			Long cid = (Long) ciRow.get ("COLUMNID");

			// A non-negative index means cid is one of the requested ids.
			int index = Arrays.binarySearch (columnIds, cid);

			if (index >= 0)
			{
				colMap.put (cid, ciRow);
			}

		}

		SearchUtil.printTime ("getColumnInfo", startTime);

		return colMap;
	}

	/**
	 * Issues one grouped query per id, summing WORDCOUNT over that id's WordOccurrences rows, and
	 * maps the id to the sum. Ids with no occurrence rows return no row and are left out of the
	 * map.
	 */
	public HashMap getTotalWords (Long[] cids) throws CustomViewException, RemoteException, DataAccessException
	{
		long startTime = System.currentTimeMillis();

		HashMap cidWordCountMap = new HashMap ();

		for (int i = 0; i < cids.length; i++)
		{
			Long cid = cids[i];

			SelectQuery query = new SelectQueryImpl (new Table ("WordOccurrences"));

			query.addSelectColumn (new Column ("WordOccurrences", "COLUMNID"));

			query.addSelectColumn (new Column ("WordOccurrences", "WORDCOUNT").summation ());

			query.setCriteria (new Criteria (new Column ("WordOccurrences", "COLUMNID"), cid, 0));

			List gbColumns = new ArrayList ();

			gbColumns.add (new Column ("WordOccurrences", "COLUMNID"));

			GroupByClause gbClause = new GroupByClause (gbColumns, null);

			query.setGroupByClause (gbClause);

			query.setRange (new Range (1, 0));

			// A null data source name means no DATASOURCE_LIST is set on the request.
			CustomViewRequest request = getCustomViewRequest (null, query);

			ViewData viewData = getCVManager().getData (request);

			CVTableModel model = (CVTableModel) viewData.getModel ();

			int rowCount = model.getRowCount ();

			if (rowCount != 0)
			{
				// Column 0 is COLUMNID and column 1 the summed WORDCOUNT, following the order of
				// addSelectColumn above.
				Long columnId = (Long) model.getValueAt (0, 0);

				Integer wordCount = (Integer) model.getValueAt (0, 1);

				cidWordCountMap.put (columnId, wordCount);
			}
		}

		SearchUtil.printTime ("getTotalWords", startTime);

		return cidWordCountMap;
	}

	/**
	 * The first list in the returned list is the list of the columns of the table with the given tablename 
	 * The second list is the list of columns which are constraints unique for the given table and 
	 * the third one is the list of primary key columns
	 */

	public HashMap getTableDetails (Long appId, List tablesList) throws DataAccessException, RemoteException
	{
		// Makes one pass over the app's ColumnIndex rows, building a three-list entry per
		// requested table. A table with no ColumnIndex rows gets no key. For example, a type 5
		// column ID lands in all three lists, a type 3 column in the first two, and any other type
		// in the first only.
		logger.log (Level.FINER, "getTableDetails ::: appId {0} and tablesList {1}", new Object[] {appId, tablesList});

		long time = System.currentTimeMillis ();

		Criteria criteria = new Criteria (new Column ("ColumnIndex", 2), appId, 0);

		DataObject colIndexDo = cachedPersistence.get ("ColumnIndex", criteria);

		HashMap tableDetailsMap = new HashMap ();

		Iterator colIt = colIndexDo.getRows ("ColumnIndex");

		while (colIt.hasNext())
		{
			Row cidRow = (Row) colIt.next ();

			String tableName = (String) cidRow.get ("TABLENAME");

			// List.contains uses equals, so table names must match case exactly.
			if (!tablesList.contains (tableName))
			{
				continue;
			}

			List tableDetails = (List) tableDetailsMap.get (tableName);

			// The three lists keep a fixed order: all columns, unique columns, primary key
			// columns.
			if (tableDetails == null)
			{
				tableDetails = new ArrayList ();
				tableDetails.add (new ArrayList ());
				tableDetails.add (new ArrayList ());
				tableDetails.add (new ArrayList ());
			}

			List columns = (List) tableDetails.get (0);

			List uniqueColumns = (List) tableDetails.get (1);

			List primaryColumns = (List) tableDetails.get (2);

			String columnName = (String) cidRow.get ("COLUMNNAME");

			columns.add (columnName);

			int columnType = ((Integer) cidRow.get ("COLUMNTYPE")).intValue ();

			// column types 3 and 5 are unique, 5 is also the primary key
			if ((columnType == 3) || (columnType == 5))
			{
				uniqueColumns.add (columnName);
			}

			if (columnType == 5)
			{
				primaryColumns.add (columnName);
			}

			logger.log (Level.FINEST, "The columns is {0} ---- The uniqueCols is {1} and primary columns id {2}", new Object[] { columns, uniqueColumns, primaryColumns });
			logger.log (Level.FINEST, "The tablename is {0} and table details is {1}", new Object[] { tableName, tableDetails });

			// The same list reference is put back on each row, so rewriting the key changes
			// nothing after the first time.
			tableDetailsMap.put (tableName, tableDetails);
		}

		SearchUtil.printTime ("getTableDetailsForList", time);

		return tableDetailsMap;
	}

	/**
	 * The first list in the returned list is the list of the columns of the table with the given tablename 
	 * The second list is the list of columns which are constraints unique for the given table and 
	 * the third one is the list of primary key columns
	 */

	public List getTableDetails (Long appId, String tableName) throws DataAccessException, RemoteException
	{
		// Wraps the single name in a list and reuses the map version, returning null when the app
		// has no ColumnIndex rows for that table.
		long startTime = System.currentTimeMillis ();

		List tablesList = new ArrayList ();

		tablesList.add (tableName);

		HashMap map = getTableDetails (appId, tablesList);

		SearchUtil.printTime ("getTableDetails", startTime);

		return (List) map.get (tableName);
	}

	/**
	 * Collects the tables of the app's ColumnIndex rows whose column name matches ignoring case.
	 * Names are lowercased, unlike the other methods, which return table names as stored. A table
	 * appears once per matching row.
	 */
	public List getTableList (Long appId, String columnName) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		Criteria criteria = new Criteria (new Column ("ColumnIndex", "APPLICATIONID"), appId ,2);

		DataObject colIndexDo = cachedPersistence.get ("ColumnIndex", criteria);

		List tableList = new ArrayList ();

		Iterator itr = colIndexDo.getRows ("ColumnIndex");

		while (itr.hasNext())
		{
			Row row = (Row)itr.next ();

			String colName = (String) row.get ("COLUMNNAME");

			if (colName.equalsIgnoreCase (columnName))
			{
				String tableName = (String) row.get ("TABLENAME");

				tableList.add (tableName.toLowerCase ());
			}
		}

		SearchUtil.printTime ("getTableList", startTime);

		logger.log (Level.FINEST, " tableList inside getTableList() is {0} ", tableList);

		return tableList;
	}

	/**
	 * Keys are the app id and table name joined by a dot, so app 4 and table Emp give "4.Emp";
	 * each value is the whole TableWeight row. Tables without a weight row are absent.
	 */
	public HashMap getTableRanks (Long appId , List tables ) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		Criteria criteria = new Criteria (new Column ("TableWeight", 1), appId, 0);

		DataObject tableWtDo = cachedPersistence.get ("TableWeight", criteria);

		HashMap map = new HashMap ();

		Iterator twit = tableWtDo.getRows ("TableWeight");

		String appStr = appId.toString ();

		while (twit.hasNext())
		{
			Row twRow = (Row) twit.next ();

			String tableName = (String) twRow.get ("TABLENAME");

			if (tables.contains (tableName))
			{
				map.put (appStr + "." + tableName, twRow);
			}	
		}	

		SearchUtil.printTime ("getTableRanks", startTime);

		return map;
	}


	/**
	 * The keys of the HashMap returned are the tables of the input list that take part in a relationship.
	 * The value of each key is the list of tables related to that table.
	 */

	public HashMap getRelatedTables (DataObject dao, List tables) throws DataAccessException, RemoteException
	{
		// Reads the RelationshipInfo rows already held in dao, for example one from
		// loadRelationshipInfo. The first pass handles rows whose destination is requested and
		// records the origin; the second handles rows whose origin is requested and records the
		// destination. With tables [Emp, Dept] and a qualifying row Emp to Dept, the result is
		// Dept:[Emp] and Emp:[Dept].
		logger.log (Level.FINER, "The input for the getRelatedTables is {0}", tables);

		long startTime = System.currentTimeMillis ();

		Iterator dIt = dao.getRows ("RelationshipInfo");

		HashMap relatedTablesMap = new HashMap ();

		while (dIt.hasNext())
		{
			Row row = (Row) dIt.next ();

			String tName = (String) row.get ("DESTTABLENAME");  // targeted

			if (!tables.contains (tName))
			{
				continue;
			}	

			// Both passes share relatedTablesMap, so the second pass extends lists begun in the
			// first.
			List relTables = (List) relatedTablesMap.get (tName);

			if (relTables == null)
			{
				relTables = new ArrayList ();
			}

			String reltName = (String) row.get ("ORIGINTABLENAME");

			// Skipping names already present keeps each related table once even when several rows
			// link the same pair.
			if (!relTables.contains (reltName))
			{
				int keyType = ((Integer) row.get ("KEYTYPE")).intValue ();

				int relLevel = ((Integer) row.get ("RELLEVEL")).intValue ();

				// Only key type 2, or key type 1 at relation level 1, adds a table; a requested
				// table seen only in other rows still gets a key, with an empty list.
				if (keyType == 2 || 
						(keyType == 1 && relLevel == 1))
				{
					relTables.add (reltName);
				}
			}

			logger.log (Level.FINEST, "FROM DEST --- The related tables got for table name {0} is {1}", new Object[] {tName, relTables});

			relatedTablesMap.put (tName, relTables);
		}	

		Iterator oIt = dao.getRows ("RelationshipInfo");

		while (oIt.hasNext())
		{
			Row row = (Row) oIt.next ();

			String tName = (String) row.get ("ORIGINTABLENAME");

			if (!tables.contains (tName))
			{
				continue;
			}

			List relTables = (List) relatedTablesMap.get (tName);

			if (relTables == null)
			{
				relTables = new ArrayList ();
			}

			String reltName = (String) row.get ("DESTTABLENAME");

			if (!relTables.contains (reltName))
			{
				int keyType = ((Integer) row.get ("KEYTYPE")).intValue ();

				int relLevel = ((Integer) row.get ("RELLEVEL")).intValue ();

				if (keyType == 2 || 
						(keyType == 1 && relLevel == 1))
				{
					relTables.add (reltName);
				}	
			}

			logger.log (Level.FINEST, "FROM ORIGIN ---- The related tables got for table name {0} is {1}", new Object[] {tName, relTables});

			relatedTablesMap.put (tName, relTables);
		}	

		SearchUtil.printTime ("getRelatedTablesFromDO", startTime);

		logger.log (Level.FINER, "The output of getRelatedTabels is {0} ", relatedTablesMap);

		return relatedTablesMap;
	}

	/**
	 * Returns the first AppIndexingInfo row matching the id, or null when none matches.
	 */
	public Row getAppDetails (Long appId) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		Criteria criteria = new Criteria (new Column ("AppIndexingInfo", 2), appId, 0);

		DataObject appDo = cachedPersistence.get ("AppIndexingInfo", criteria);

		Iterator appItr = appDo.getRows ("AppIndexingInfo");

		if (appItr.hasNext())
		{
			SearchUtil.printTime ("getAppDetails", startTime);

			return (Row) appItr.next ();
		}

		SearchUtil.printTime ("getAppDetails", startTime);

		return null;
	}

	/**
	 * Same lookup as the id version, but matched on the application name; null when no row
	 * matches.
	 */
	public Row getAppDetails (String appName) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		Criteria criteria = new Criteria (new Column ("AppIndexingInfo", 3), appName, 0);

		DataObject appDo = cachedPersistence.get ("AppIndexingInfo", criteria);

		Iterator appItr = appDo.getRows ("AppIndexingInfo");

		if (appItr.hasNext())
		{
			SearchUtil.printTime ("getAppDetails", startTime);

			return (Row) appItr.next ();
		}

		SearchUtil.printTime ("getAppDetails", startTime);

		return null;
	}

	/**
	 * Maps each APPLICATIONID to its INDEXINGDELIMITERS value, which may itself be null; unlike
	 * most methods here it is not timed.
	 */
	public HashMap getAllDelimiters () throws DataAccessException, RemoteException
	{
		HashMap delimiters = new HashMap ();

		DataObject appDo = cachedPersistence.get ("AppIndexingInfo", (Criteria)null);

		Iterator appItr = appDo.getRows ("AppIndexingInfo");

		while (appItr.hasNext())
		{
			Row row = (Row) appItr.next ();

			String delimiter = (String) row.get ("INDEXINGDELIMITERS");

			delimiters.put (row.get ("APPLICATIONID"), delimiter);
		}

		return delimiters;
	}

	/**
	 * Joins AppCategories to TableInCategory on CATEGORYID, filters on app and category, and
	 * returns TABLENAME values in row order; the list is empty when nothing matches.
	 */
	public List getTablesOfCategory (Long appId, String category) throws DataAccessException, RemoteException 
	{
		long startTime = System.currentTimeMillis ();

		SelectQuery query = new SelectQueryImpl (new Table ("AppCategories"));

		String[] joinCol = {"CATEGORYID"};

		query.addJoin (new Join ("AppCategories", "TableInCategory", joinCol, joinCol, 2));

		query.addSelectColumn (new Column ("TableInCategory", "*"));

		Criteria criteria = new Criteria (new Column ("AppCategories", "APPLICATIONID"), appId, 0);

		criteria = criteria.and (new Criteria (new Column ("AppCategories", "CATEGORY"), category, 0));

		query.setCriteria (criteria);

		DataObject dao = cachedPersistence.get (query);

		Iterator it = dao.getRows ("TableInCategory");

		List tables = new ArrayList ();

		while (it.hasNext ())
		{
			Row row = (Row) it.next ();

			tables.add (row.get ("TABLENAME"));
		}

		SearchUtil.printTime ("getTablesOfCategory", startTime);

		return tables;
	}

	/**
	 * originTablesMap has the shape findRelationships returns: origin table to a map of foreign
	 * key name to relationship rows. The result is a list of alternatives, each a list of
	 * String[4] holding origin table, origin column, destination table and destination column. A
	 * second foreign key between an already joined table pair forks the alternatives instead of
	 * adding to them.
	 */
	public List getJoinConditions (HashMap originTablesMap , List tables) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		logger.log (Level.FINER, "Processing joinConditions for tables list {0}", tables);

		List riRows = new ArrayList ();

		List destRows = new ArrayList ();

		// Gathers every row whose origin is a requested table, across all its foreign keys.
		for (int i=0; i<tables.size (); i++)
		{
			String tableName = (String) tables.get (i);

			HashMap fkToRows = (HashMap) originTablesMap.get (tableName);

			if (fkToRows != null)
			{
				Iterator itr = fkToRows.keySet ().iterator ();

				while (itr.hasNext ())
				{
					String key  = (String) itr.next ();

					List dRows = (List) fkToRows.get (key);

					if (dRows != null)
					{
						destRows.addAll (dRows);
					}
				}
			}
		}

		// Keeps each row once, and only when its destination is requested too, so both ends of
		// every kept row are in tables.
		for (int j=0; j<destRows.size (); j++)
		{
			Row dRow = (Row) destRows.get (j);

			String dTableName = (String) dRow.get ("DESTTABLENAME");

			if (((tables.contains (dTableName)) && (!riRows.contains (dRow))))
			{
				riRows.add (dRow);
			}
		}

		// seenJoins holds forward keys, and checking both orders drops a row that restates a known
		// join in reverse: Emp.DEPTID to Dept.ID and Dept.ID to Emp.DEPTID give one condition.
		List seenJoins = new ArrayList ();

		List returnList = new ArrayList ();

		List originAndDest = new ArrayList ();

		List fkNames = new ArrayList ();

		for (int k=0; k<riRows.size (); k++)
		{
			Row riRow = (Row) riRows.get (k);

			String fkDefName = (String)riRow.get ("FKNAME");

			String[] joinStr = new String [4];

			joinStr [0] = (String) riRow.get ("ORIGINTABLENAME");

			joinStr [1] = (String) riRow.get ("ORIGINCOLUMNNAME");

			joinStr [2] = (String) riRow.get ("DESTTABLENAME");

			joinStr [3] = (String) riRow.get ("DESTCOLUMNNAME");

			// The four names are joined without separators, so the key depends only on the
			// concatenated text.
			String forward = joinStr [0] + joinStr [1] + joinStr [2] + joinStr [3];

			String reverse = joinStr [2] + joinStr [3] + joinStr [0] + joinStr [1];

			if (seenJoins.contains (forward) || seenJoins.contains (reverse))
			{
				continue;
			}	

			seenJoins.add (forward);

			// tablePair keeps the unswapped origin+destination order. It is compared against
			// values built the same way.
			String tablePair = joinStr [0] + joinStr [2];

			int originIndex = tables.indexOf (joinStr [0]);

			int destIndex = tables.indexOf (joinStr [2]);

			logger.log (Level.FINEST, "FT {0} and RT {1} and its indices are {2} and {3} ", new Object [] {joinStr [0], joinStr [2], new Integer (originIndex),new Integer (destIndex)});

			String[] newJoinStr = new String [4];

			// Orients the condition so that the table listed earlier in tables comes first. For
			// example, with tables [Emp, Dept], a row Dept->Emp has originIndex 1 and
			// destIndex 0, so it is turned into Emp->Dept. An origin that is not in the list
			// also causes a swap.
			if ((originIndex >= destIndex) || (originIndex == -1))
			{
				newJoinStr [0] = joinStr [2];

				newJoinStr [1] = joinStr [3];

				newJoinStr [2] = joinStr [0];

				newJoinStr [3] = joinStr [1];

				logger.log (Level.FINEST, "New join condition formed is {0}", reverse);
			}	
			else
			{
				newJoinStr [0] = joinStr [0];

				newJoinStr [1] = joinStr [1];

				newJoinStr [2] = joinStr [2];

				newJoinStr [3] = joinStr [3];

				logger.log (Level.FINEST, "New join condition formed is {0}", forward);
			}

			logger.log (Level.FINEST, "The originAndDest is {0}, fkNames is {1} and current fkName is {2} and table names is {3}", new Object[] {originAndDest, fkNames, fkDefName, tablePair});

			// A pair already joined, reached through a new foreign key, becomes an alternative:
			// each existing list is copied, its condition for the same oriented pair removed, and
			// the new one added. [[A-B via fk1]] plus fk2 on A-B gives [[A-B fk1], [A-B fk2]].
			if (originAndDest.contains (tablePair) && (!fkNames.contains (fkDefName)))
			{
				List newMembers = new ArrayList ();

				// New lists are gathered in newMembers and appended after the loop, so the loop
				// only walks the alternatives that existed before this row.
				for (int i = 0; i < returnList.size (); i++)
				{
					List joinList = new ArrayList ();

					joinList.addAll ((List)returnList.get (i));

					joinList = removeFromJoinList (joinList,newJoinStr [0], newJoinStr [2]);

					joinList.add (newJoinStr);

					newMembers.add (joinList);

					logger.log (Level.FINEST, "Adding from 3.......{0},{1},{2},{3}", new Object [] {newJoinStr [0],newJoinStr [1],newJoinStr [2],newJoinStr [3]});
				}

				returnList.addAll (newMembers);
			}
			else
			{
				// The first condition starts the first alternative and records its pair and
				// foreign key.
				if (returnList.size() == 0)
				{
					List joinList = new ArrayList ();			

					joinList.add (newJoinStr);

					originAndDest.add (tablePair);

					returnList.add (joinList);

					logger.log (Level.FINEST, "Adding from 1.......{0},{1},{2},{3}", new Object [] {newJoinStr [0],newJoinStr [1],newJoinStr [2],newJoinStr [3]});

					if (!fkNames.contains (fkDefName))
					{
						fkNames.add (fkDefName);
					}	

					continue;
				}

				// Otherwise the condition is appended in place to every alternative; originAndDest
				// then gains the pair once per alternative, which only matters to contains checks.
				for (int i = 0; i < returnList.size (); i++)
				{
					List joinList  = (List)returnList.get (i);

					joinList.add (newJoinStr);

					originAndDest.add (tablePair);

					returnList.set (i, joinList);

					logger.log (Level.FINEST, "Adding from 2.......{0},{1},{2},{3}", new Object [] {newJoinStr [0],newJoinStr [1],newJoinStr [2],newJoinStr [3]});
				}
			}

			// Recording the key means later rows of the same multi-column foreign key are added to
			// every alternative rather than forking them.
			if (!fkNames.contains (fkDefName))
			{
				fkNames.add (fkDefName);
			}
		}

		logger.log (Level.FINER, "Size of return list .......{0}",Integer.toString (returnList.size ()));

		// Only logs the result; returnList is not changed here.
		for (int i = 0; i < returnList.size (); i++)
		{	
			List joinList = (List)returnList.get (i);

			logger.log (Level.FINER, "*****JOIN LIST MEMBERS BEGIN*********");

			for (int j = 0; j < joinList.size (); j++)
			{
				String[] joinStr = (String[])joinList.get (j);

				logger.log (Level.FINER, "The current join string is {0},{1},{2},{3}", joinStr);
			}

			logger.log (Level.FINER, "*****JOIN LIST MEMBERS END*********");
		}

		SearchUtil.printTime ("getJoinConditions", startTime);

		return returnList;
	}

	/**
	 * Loads every AppIndexingInfo row and uses a template row holding only APPLICATIONID to pick
	 * the first match, then reads its APPDSNAME.
	 */
	public String getDSName (Long appId) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		DataObject appDo = cachedPersistence.get ("AppIndexingInfo", (Criteria)null);

		Row appRow = new Row ("AppIndexingInfo");

		appRow.set ("APPLICATIONID", appId);

		appRow = appDo.getFirstRow ("AppIndexingInfo", appRow);

		SearchUtil.printTime ("getDSName", startTime);

		return (String) appRow.get ("APPDSNAME");
	}

	/**
	 * Fetches DatabaseWordCount rows matching the template row's DSNAME and returns the first
	 * WORDCOUNT, or 0 when there is none.
	 */
	public int getWordCount (String dsName) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		Row row = new Row ("DatabaseWordCount");

		row.set ("DSNAME", dsName);

		DataObject dbWordCountDo = cachedPersistence.get ("DatabaseWordCount", row);

		Iterator wcItr = dbWordCountDo.getRows ("DatabaseWordCount");

		if (wcItr.hasNext())
		{
			row = (Row) wcItr.next ();

			SearchUtil.printTime ("getWordCount", startTime);

			return ((Integer)row.get ("WORDCOUNT")).intValue ();
		}

		SearchUtil.printTime ("getWordCount", startTime);

		return 0;
	}

	/**
	 * Keys join application id, table and column with dots, such as "4.Emp.STATUS", and each value
	 * maps ORIGINALVALUE to DBVALUE for that vocabulary.
	 */
	public HashMap getVocabularyInfo () throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		SelectQuery query = new SelectQueryImpl (new Table ("VocabularyInfo"));

		String[] cols = {"VOCABULARYID"};

		query.addJoin (new Join ("VocabularyInfo", "VocabularyValueMap", cols, cols, 2));

		query.addSelectColumn (new Column (null, "*"));

		DataObject vocDo = cachedPersistence.get (query);

		Iterator itr = vocDo.getRows ("VocabularyInfo");

		HashMap viMap = new HashMap ();

		while (itr.hasNext ())
		{
			Row row = (Row) itr.next ();

			Long appId = (Long)row.get ("APPLICATIONID");

			String tabName = (String) row.get ("TABLENAME");

			String colName = (String) row.get ("COLUMNNAME");

			String key = appId + "."+ tabName + "." + colName;

			// Value rows are taken from the same joined DataObject, filtered to the current
			// VOCABULARYID.
			Iterator valueIt = vocDo.getRows ("VocabularyValueMap", new Criteria  (new Column ("VocabularyValueMap", "VOCABULARYID"), row.get ("VOCABULARYID"), 0));

			HashMap valueMap = new HashMap ();

			while (valueIt.hasNext ())
			{
				Row vmRow = (Row) valueIt.next ();

				String orgValue = (String) vmRow.get ("ORIGINALVALUE");

				String dbValue = (String) vmRow.get ("DBVALUE");

				valueMap.put (orgValue, dbValue);

				// The put sits inside the value loop, so a vocabulary with no value rows gets no
				// key at all.
				viMap.put (key, valueMap);
			}
		}

		SearchUtil.printTime ("getVocabularyInfo", startTime);

		return viMap;
	}

	/**
	 * Removes the first condition whose origin and destination tables match and returns the same
	 * list it was given. getJoinConditions passes a fresh copy, so existing alternatives stay
	 * intact.
	 */
	private List removeFromJoinList (List joinList , String origin, String destination)
	{
		int toBeRemoved = -1;

		for (int i = 0; i < joinList.size (); i++)
		{
			String[] joinStr = (String[])joinList.get (i);

			if (joinStr[0].equals (origin) && joinStr[2].equals (destination) )
			{
				toBeRemoved = i;

				break;
			}
		}

		joinList.remove (toBeRemoved);

		return joinList;
	}

	/**
	 * Lookup failures are logged and thrown, so no instance is kept without cachedPersistence.
	 */
	private void lookUpCachedPersistence() throws DataAccessException, RemoteException {

		// A lookup or create failure is logged; naming and create errors are wrapped in
		// DataAccessException, while RemoteException is rethrown unchanged.
		try {

			InitialContext context = new InitialContext();

			PersistenceRemoteHome prHome = (PersistenceRemoteHome) context.lookup("CachedPersistence");

			cachedPersistence = prHome.create() ;

		} catch(NamingException e) {
			logger.throwing (className, "lookUpPersistence", e);
			throw new DataAccessException (e.getMessage (), e);
		} catch(RemoteException e) {
			logger.throwing (className, "lookUpPersistence", e);
			throw e;
		} catch (CreateException e) {
			logger.throwing (className, "lookUpPersistence", e);
			throw new DataAccessException (e.getMessage (), e);
		}	
	}

	/**
	 * Failures are logged and thrown, so no instance is kept without cvMgr. An already obtained
	 * manager is kept and not looked up again.
	 */
	private void lookUpCVManager () throws DataAccessException, RemoteException
	{
		try 
		{
			// The null check is what keeps a manager already obtained from being looked up again.
			if (cvMgr == null)
			{
				InitialContext context = new InitialContext();

				EJBRemoteCustomViewManagerHome cvMgrHome = (EJBRemoteCustomViewManagerHome) context.lookup("MDSTableViewManager");

				cvMgr  = cvMgrHome.create();
			}	

		} catch(NamingException e) {
			logger.throwing (className, "lookUpCVManager", e);
			throw new DataAccessException (e.getMessage (), e);
		} catch(RemoteException e) {
			logger.throwing (className, "lookUpCVManager", e);
			throw e;
		} catch (CreateException e) {
			logger.throwing (className, "lookUpCVManager", e);
			throw new DataAccessException (e.getMessage (), e);
		} catch (CustomViewException e) {
			logger.throwing (className, "lookUpCVManager", e);
			throw new DataAccessException (e.getMessage (), e);
		}	
	}

	/**
	 * Adds both ends of every qualifying relationship row for the app that has tableName on either
	 * side to tablesToSelect, without duplicates. It changes the caller's list in place and also
	 * returns it.
	 */
	private List getTablesToSelect (DataObject relInfoDo, String tableName, Long appId, List tablesToSelect) throws DataAccessException, RemoteException
	{
		Criteria criteria = new Criteria (new Column ("RelationshipInfo", 3), appId, 0);

		Criteria tabCriteria = new Criteria (new Column ("RelationshipInfo", 4), tableName, 0);

		tabCriteria = tabCriteria.or (new Criteria (new Column ("RelationshipInfo", 6), tableName, 0));

		criteria = criteria.and (tabCriteria);

		Iterator relIt = relInfoDo.getRows ("RelationshipInfo", criteria);

		while (relIt.hasNext ())
		{
			Row destRow = (Row) relIt.next ();

			String originTab = (String) destRow.get ("ORIGINTABLENAME");

			int keyType = ((Integer) destRow.get ("KEYTYPE")).intValue ();

			int relLevel = ((Integer) destRow.get ("RELLEVEL")).intValue ();

			// Key type 1 rows count only at relation level 1, the same rule getRelatedTables and
			// findRelationships apply.
			if ((keyType == 1) && (relLevel != 1))
			{
				continue;
			}	

			if (!tablesToSelect.contains (originTab))
			{	
				tablesToSelect.add (originTab);
			}	

			String destTab = (String) destRow.get ("DESTTABLENAME");

			if (!tablesToSelect.contains (destTab))
			{
				tablesToSelect.add (destTab);
			}	
		}

		// tableName is added only when the list is still empty, so a non-empty input list without
		// matching relations does not gain the table itself.
		if (tablesToSelect.size () == 0)
		{
			tablesToSelect.add (tableName);
		}	

		return tablesToSelect;
	}

	/**
	 * Loads all RelationshipInfo rows, keeps those matching appId and a further column compared
	 * with 1, and groups the qualifying ones as origin table to foreign key name to rows, the
	 * input getJoinConditions expects. It also fills tablesToSelect for the caller.
	 */
	public HashMap findRelationships (String tableName, Long appId, List tablesToSelect) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		DataObject relInfoDo = cachedPersistence.get ("RelationshipInfo", (Criteria)null);

		Criteria criteria = new Criteria (new Column ("RelationshipInfo", 3), appId, 0);

		Criteria tabCriteria = new Criteria (new Column ("RelationshipInfo", 4), tableName, 0);

		tabCriteria = tabCriteria.or (new Criteria (new Column ("RelationshipInfo", 6), tableName, 0));

		criteria = criteria.and (new Criteria (new Column ("RelationshipInfo", 8), new Integer (1), 0));

		List allRows = new ArrayList ();

		Iterator relIt = relInfoDo.getRows ("RelationshipInfo", criteria);

		while (relIt.hasNext()) {
			Row relRow = (Row) relIt.next();
			allRows.add (relRow);
		}


		HashMap originTablesMap = new HashMap ();

		for (int i=0; i<allRows.size (); i++)
		{
			Row destRow = (Row) allRows.get (i);

			String fkName = (String) destRow.get ("FKNAME");

			String originTab = (String) destRow.get ("ORIGINTABLENAME");

			int keyType = ((Integer) destRow.get ("KEYTYPE")).intValue ();

			int relLevel = ((Integer) destRow.get ("RELLEVEL")).intValue ();

			if ((keyType == 1) && (relLevel != 1))
			{
				continue;
			}	

			HashMap fkToRows = (HashMap) originTablesMap.get (originTab);

			if (fkToRows == null)
			{
				fkToRows = new HashMap ();
			}

			List fkRows = (List) fkToRows.get (fkName);

			if (fkRows == null)
			{
				fkRows = new ArrayList ();
			}

			// Rows of a multi-column foreign key share one name, so they build up in one list.
			fkRows.add (destRow);

			fkToRows.put (fkName, fkRows);

			originTablesMap.put (originTab, fkToRows);
		}	

		// The return value is not needed because tablesToSelect is filled in place.
		getTablesToSelect (relInfoDo, tableName, appId, tablesToSelect);	

		SearchUtil.printTime ("findRelationships", startTime);

		return originTablesMap;
	}

	/**
	 * Joins SearchSortTable to SearchSortColumn on SSORTID for the app, ordered by SORTORDER. A
	 * null tableNames reads every table of the app; otherwise rows are limited to the listed
	 * names.
	 */
	public DataObject getSortDetails (Long appId, List tableNames) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		SelectQuery query = new SelectQueryImpl (new Table ("SearchSortTable"));

		String[] cols = {"SSORTID"};

		query.addJoin (new Join ("SearchSortTable", "SearchSortColumn", cols, cols, 2));

		query.addSelectColumn (new Column (null, "*"));

		SortColumn sc = new SortColumn (new Column ("SearchSortColumn", "SORTORDER"), true);
		query.addSortColumn (sc);

		Criteria criteria = new Criteria (new Column ("SearchSortTable", "APPLICATIONID"), appId, 0);

		if (tableNames != null)
		{
			criteria = criteria.and (new Criteria (new Column ("SearchSortTable", "TABLENAME"), tableNames.toArray(), 8));
		}

		query.setCriteria (criteria);

		DataObject sdDO = cachedPersistence.get (query);

		SearchUtil.printTime ("getSortDetails", startTime);

		return sdDO;
	}

	public DataObject loadRelationshipInfo (Long appId) throws DataAccessException, RemoteException
	{
		long startTime = System.currentTimeMillis ();

		// All relationship rows are loaded and the app filter is applied in memory.
		DataObject relInfoDo = cachedPersistence.get ("RelationshipInfo", (Criteria)null);

		// The matching rows are copied into a new DataObject, the form getRelatedTables reads.
		DataObject dao = cachedPersistence.constructDataObject ();	

		Criteria criteria = new Criteria (new Column ("RelationshipInfo", 3), appId, 0);

		Iterator relIt = relInfoDo.getRows ("RelationshipInfo", criteria);

		while (relIt.hasNext ())
		{
			Row relRow = (Row) relIt.next ();

			dao.addRow (relRow);
		}	

		SearchUtil.printTime ("loadRelationshipInfo", startTime);

		return dao;
	}

	/**
	 * Returns the manager set in the constructor; getTotalWords reaches it through this method.
	 */
	public CustomViewManager getCVManager ()
	{
		return cvMgr;
	}

	public Criteria getGroupByCriteria (Long appId, String inputCategory) throws SearchException, DataAccessException, RemoteException
	{
		//inputCategory = TABLE.WEATHER.LOCATION.DELHI
		StringTokenizer tokenizer = new StringTokenizer (inputCategory, ".");

		// Exactly four tokens are needed: the first is skipped, then category, table and value.
		// For TABLE.WEATHER.LOCATION.DELHI this gives a criterion on LOCATION's group-by column
		// equal to DELHI. Any other count, including a value containing dots, returns null.
		int count = tokenizer.countTokens ();

		if (count == 4)
		{
			tokenizer.nextToken ();

			String category = tokenizer.nextToken ();

			String tableName = tokenizer.nextToken ();

			String value = tokenizer.nextToken ();

			SelectQuery query = new SelectQueryImpl (new Table ("AppCategories"));

			String[] joinCol = {"CATEGORYID"};

			query.addJoin (new Join ("AppCategories", "GroupByCategory", joinCol, joinCol, 2));

			query.addSelectColumn (new Column ("GroupByCategory", "*"));

			Criteria criteria = new Criteria (new Column ("AppCategories", "APPLICATIONID"), appId, 0);

			criteria = criteria.and (new Criteria (new Column ("AppCategories", "CATEGORY"), category, 0));

			criteria = criteria.and (new Criteria (new Column ("GroupByCategory", "TABLENAME"), tableName, 0));

			query.setCriteria (criteria);

			DataObject gbcDo = cachedPersistence.get (query);

			Iterator gbcIt = gbcDo.getRows ("GroupByCategory");

			// Only the first group-by row for the category and table is used.
			if (gbcIt.hasNext ())
			{
				Row gbcRow = (Row) gbcIt.next ();

				String columnName = (String) gbcRow.get ("GROUPBYCOLUMN");

				return new Criteria (new Column (tableName, columnName), value, 0, false);
			}
			else
			{
				// A well-formed input whose table has no GroupByCategory row is an error rather
				// than a null result.
				throw new SearchException ("Group By Criteria given as Input for a table which has no Group By Column defined");
			}
		}
		else
		{
			return null;
		}
	}

	public CustomViewRequest getCustomViewRequest (String dsName, SelectQuery query) throws CustomViewException, RemoteException, DataAccessException
	{
		// Every request gets TOTAL set, and DATASOURCE_LIST only when a data source name is given.
		CustomViewRequest request = new CustomViewRequest (query);

		request.set ("TOTAL", new Long (1));

		if (dsName != null)
		{
			ArrayList dsList = new ArrayList ();

			dsList.add (dsName);

			request.set ("DATASOURCE_LIST", dsList);
		}	

		// The thread's current database properties are saved so they can be put back once the
		// configuration is built.
		HashMap props = DBThreadLocal.get ();

		// The configuration DataObject below is constructed while the thread points at the index
		// data source from SearchUtil.getIndexRow.
		DBThreadLocal.set ((String)SearchUtil.getIndexRow ().get ("INDEXDSNAME"));

		DataObject cvDo = DataAccess.constructDataObject ();

		Row row = new Row ("CustomViewConfiguration");

		row.set ("CVNAME", "CVTableModelImpl_Temp_View");

		cvDo.addRow (row);

		request.setCustomViewConfiguration (cvDo);

		// Restores the saved properties, so the caller's thread setting is the same after the
		// call.
		DBThreadLocal.set (props);

		return request;
	}
}
