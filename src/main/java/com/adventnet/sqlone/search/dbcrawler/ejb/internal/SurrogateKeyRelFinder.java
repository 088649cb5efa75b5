/*
 * Finds relationships between database tables by analysing their integer primary keys, and writes
 * each one as a RelationshipInfo row. analyzeTables sorts single-column integer keys into
 * sequential and non-sequential ones and sets aside integer parts of multi-column keys. It tests
 * every pair of sequential keys using a count over a join together with row counts and min/max
 * ranges, and marks in TableWeight, as dominant, each table never found to depend on another.
 * Dominant keys are then matched against the non-sequential and composite-key columns, and two
 * further finders handle the remaining keys. setTableDetails must be called first, because tdMap
 * starts null and its cached TableDetails supply every row count and value range the tests read.
 */
package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbcrawler.CrawlerException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An instance can run analyzeTables more than once: the key lists are rebuilt on each call, while
 * relatedTables and ctMap keep their contents between calls.
 */
class  SurrogateKeyRelFinder
{
	
	private String className = SurrogateKeyRelFinder.class.getName();
       private Logger logger = Logger.getLogger(className);
	/**
	 * Each of these lists holds two-element lists of [table name, column name]. origKeys gets
	 * sequential single-column integer keys, foreignKeys gets non-sequential ones and partOfPK
	 * gets integer columns of multi-column keys.
	 */
	private List origKeys = null;
	private List foreignKeys = null;
	private List partOfPK = null;
	private List onlyFK = null;
	/**
	 * Fallback creation times keyed by lower-case table name, read by findCreationTime only when
	 * the database reports none.
	 */
	private HashMap ctMap = new HashMap();
	/**
	 * Taken from util once at construction and used for the raw table-status query in
	 * findCreationTime.
	 */
	private Connection con = null;
	private CrawlerUtility util = null;
	private KeyUtil keyUtil = null;
	/**
	 * Table name to TableDetails. It is kept by reference, and analyzeTables adds entries for
	 * tables it lacks, so the caller's map sees those additions too.
	 */
	private HashMap tdMap = null;
	/**
	 * Maps a table to the tables found to depend on it in findRelationships; a pair found twice is
	 * stored twice.
	 */
	private HashMap relatedTables = new HashMap();
	/**
	 * Source of the AppIndexingInfo and KeyFinderConfig rows read by analyzeTables; it is also
	 * handed to PrimaryKeyRelFinder.
	 */
	DataObject dao = null;
	HashMap foreignKeyTables = new HashMap();
	
	
	SurrogateKeyRelFinder(CrawlerUtility util, DataObject dao)
	{
		this.util = util;
		this.dao = dao;//has the applicationid
		con = util.getConnection();
		fillCreationTime();
	}
	
	/**
	 * Must be called before analyzeTables, which reads and fills this map without a null check.
	 */
	void setTableDetails(HashMap tdMap)
	{
		this.tdMap = tdMap;
	}	

	private void fillCreationTime()
	{
		ctMap.put("selectquery",getAsDate(2004, 2, 20, 5, 40, 5));
		ctMap.put("criteria",getAsDate(2004, 2, 20, 5, 45, 18));
		ctMap.put("auditrecord",getAsDate(2004, 2, 20, 6, 41, 14));
		ctMap.put("fkpaths",getAsDate(2004, 2, 20, 6, 45, 3));
		ctMap.put("fkpointers",getAsDate(2004, 2, 20, 6, 50, 5));
		ctMap.put("configurationrecord",getAsDate(2004, 2, 20, 6, 55, 10));
		ctMap.put("moduleownedcr",getAsDate(2004, 2, 20, 6, 56, 1));
		ctMap.put("drivenmicr",getAsDate(2004, 2, 20, 7, 5, 10));
		ctMap.put("templates",getAsDate(2004, 2, 20, 7, 6, 12));
		ctMap.put("workflowtemplate",getAsDate(2004, 2, 20, 7, 7, 19));
		ctMap.put("tasktemplate",getAsDate(2004, 2, 20, 7, 10, 23));
		ctMap.put("rules",getAsDate(2004, 2, 20, 7, 15, 34));
		ctMap.put("booleanexpressions",getAsDate(2004, 2, 20, 7, 24, 43));
		ctMap.put("expressions",getAsDate(2004, 2, 20, 7, 25, 12));
		ctMap.put("deoc",getAsDate(2004, 2, 20, 7, 25, 23));
		ctMap.put("tve",getAsDate(2004, 2, 20, 7, 25, 44));
		ctMap.put("objectexpression",getAsDate(2004, 2, 20, 7, 30, 56));
		ctMap.put("dataobjectexpression",getAsDate(2004, 2, 20, 7, 31, 2));
		ctMap.put("schedule",getAsDate(2004, 2, 20, 7, 31, 12));
		ctMap.put("periodic",getAsDate(2004, 2, 20, 7, 32, 23));
		ctMap.put("taskinput",getAsDate(2004, 2, 20, 7, 33, 12));
		ctMap.put("aaapamcr",getAsDate(2004, 2, 20, 7, 35, 43));
		ctMap.put("preferenceprofiletreebm",getAsDate(2004, 2, 20, 7, 40, 23));
		ctMap.put("preferenceprofilemapper",getAsDate(2004, 2, 20, 7, 45, 45));
		ctMap.put("preferencenodemapper",getAsDate(2004, 2, 20, 7, 50, 34));
		ctMap.put("menubartreemapper",getAsDate(2004, 2, 20, 7, 55, 32));
		ctMap.put("menubarmenumapper",getAsDate(2004, 2, 20, 8, 5, 10));
		ctMap.put("placeholdermapper",getAsDate(2004, 2, 20, 8, 10, 23));
		ctMap.put("mbmenuitemmapper",getAsDate(2004, 2, 20, 8, 15, 25));
		ctMap.put("toolbartreemapper",getAsDate(2004, 2, 20, 8, 20, 55));
		ctMap.put("toolbarmapper",getAsDate(2004, 2, 20, 8, 25, 45));
		ctMap.put("toolbaritemgroupmapper",getAsDate(2004, 2, 20, 8, 30, 35));
		ctMap.put("toolbaritemmapper",getAsDate(2004, 2, 20, 8, 35, 25));
		ctMap.put("toolbarphmapper",getAsDate(2004, 2, 20, 8, 40, 34));
		ctMap.put("clientapplicationtreebm",getAsDate(2004, 2, 20, 8, 45, 24));
		ctMap.put("applicationnodemapper",getAsDate(2004, 2, 20, 8, 55, 13));
		ctMap.put("uiclc",getAsDate(2004, 2, 20, 9, 5, 10));
		ctMap.put("uicontainerbc",getAsDate(2004, 2, 20, 9, 6, 11));
		ctMap.put("pageconfiguration",getAsDate(2004, 2, 20, 9, 6, 17));
		ctMap.put("fac_allowed_comp",getAsDate(2004, 2, 20, 9, 10, 10));
		ctMap.put("parser",getAsDate(2004, 2, 20, 9, 15, 45));
		ctMap.put("operations",getAsDate(2004, 2, 20, 9, 16, 4));
		ctMap.put("mapperqueries",getAsDate(2004, 2, 20, 9, 16, 7));
		ctMap.put("agentrelation",getAsDate(2004, 2, 20, 9, 16, 12));
		ctMap.put("typerecordconfiguration",getAsDate(2004, 2, 20, 9, 16, 54));
		ctMap.put("networkcomponentconfiguration",getAsDate(2004, 2, 20, 9, 17, 33));
		ctMap.put("resources",getAsDate(2004, 2, 20, 9, 20, 23));
		ctMap.put("alarmstateholder",getAsDate(2004, 2, 20, 9, 25, 46));
		ctMap.put("contactstateholder",getAsDate(2004, 2, 20, 9, 30, 12));
		ctMap.put("resourceconnection",getAsDate(2004, 2, 20, 9, 31, 11));
		ctMap.put("managedresource",getAsDate(2004, 2, 20, 9, 35, 27));
		ctMap.put("address",getAsDate(2004, 2, 20, 9, 40, 56));
		ctMap.put("ipv4address",getAsDate(2004, 2, 20, 9, 41, 38));
		ctMap.put("network",getAsDate(2004, 2, 20, 9, 42, 22));
		ctMap.put("ipnetwork",getAsDate(2004, 2, 20, 9, 45, 42));
		ctMap.put("networkelement",getAsDate(2004, 2, 20, 9, 45, 45));
		ctMap.put("necomponent",getAsDate(2004, 2, 20, 9, 46, 10));
		ctMap.put("neinterface",getAsDate(2004, 2, 20, 9, 46, 43));
		ctMap.put("neinterfacedetails",getAsDate(2004, 2, 20, 9, 46, 11));
		ctMap.put("ipinterface",getAsDate(2004, 2, 20, 9, 46, 45));
		ctMap.put("ipinterfacenetwork",getAsDate(2004, 2, 20, 9, 47, 10));
		ctMap.put("neservice",getAsDate(2004, 2, 20, 9, 47, 23));
		ctMap.put("inetservice",getAsDate(2004, 2, 20, 9, 47, 33));
		ctMap.put("link",getAsDate(2004, 2, 20, 9, 47, 38));
		ctMap.put("neconnection",getAsDate(2004, 2, 20, 9, 47, 43));
		ctMap.put("legend",getAsDate(2004, 2, 20, 9, 53, 53));
		ctMap.put("mapobjecttemplate",getAsDate(2004, 2, 20, 9, 55, 12));
		ctMap.put("event",getAsDate(2004, 2, 20, 10, 30, 53));
		ctMap.put("alert",getAsDate(2004, 2, 20, 10, 35, 11));
		ctMap.put("alertauditrecord",getAsDate(2004, 2, 20, 10, 40, 54));
		ctMap.put("mattributegroup",getAsDate(2004, 2, 20, 10, 45, 12));
		ctMap.put("mattribute",getAsDate(2004, 2, 20, 10, 50, 49));
		ctMap.put("datacollectiontaskinput",getAsDate(2004, 2, 20, 10, 59, 43));
	}
        
	
	/**
	 * Calendar months are zero-based, so the month 2 passed by fillCreationTime means March. Only
	 * the six given fields are set, so milliseconds keep the value of the moment the calendar was
	 * created.
	 */
	private Date getAsDate(int year, int month, int date, int hrs, int min, int sec)
	{
		Calendar cal = new GregorianCalendar();
		cal.set(year, month, date, hrs, min, sec);
		return cal.getTime();
	}
        
	/**
	 * Classifies the key columns, then runs the phases in a fixed order: pairwise tests among
	 * sequential keys, dominant marking, dependency checks against non-sequential and composite
	 * keys, and finally the non-id finders. Each phase reads the lists the previous phase built,
	 * so the order cannot be changed.
	 */
	public void analyzeTables(Long appId, String dsName) throws DataAccessException, CustomViewException, RemoteException,
        CrawlerException {
		// KeyUtil and the key lists are rebuilt on every call, so keys from an earlier application
		// do not carry over.
		keyUtil = new KeyUtil(util, appId);
		origKeys = new ArrayList();
		foreignKeys = new ArrayList();
		partOfPK = new ArrayList();
		onlyFK = new ArrayList();		

		//get KeyFinderConfig row
		Row appRow = dao.getFirstRow("AppIndexingInfo");
		// The probe row carries only APPLICATIONID, and only the first matching KeyFinderConfig
		// row is used. If nothing matches, kfcRow stays the probe row.
		Row kfcRow = new Row("KeyFinderConfig");
		kfcRow.set("APPLICATIONID", appRow.get("APPLICATIONID"));
		Iterator kfcIt = dao.getRows("KeyFinderConfig", kfcRow);
		if(kfcIt.hasNext())
		{
			kfcRow = (Row) kfcIt.next();
	     	 }

		HashMap pkMap = util.getPKMap();

		Iterator it = pkMap.keySet().iterator();
		while(it.hasNext())
		{
			String tableName = (String) it.next();
			TableDetails td = (TableDetails) tdMap.get(tableName);
			// Missing details are fetched and cached before the row-count filter, so every table
			// in pkMap has a tdMap entry even if it is skipped. Later methods read tdMap without
			// checks and rely on this.
			if (td == null) {
				logger.log(Level.FINEST,	"Table details is null for {0}", tableName);
				td = util.getTableDetails(tableName, true);
				tdMap.put(tableName,td);
			}
			int numRows=td.getRowCount();

			// Without a KeyFinderConfig row there is no minimum, so no table is skipped.
			int minRows = (kfcRow.get("MINROWSFORFINDINGPK") == null) ? 0 : ((Integer) kfcRow.get("MINROWSFORFINDINGPK")).intValue();
        	if (numRows < minRows) {
				logger.log(Level.FINE, "Not processing {0} table", tableName);
        	    continue;
        	}

			List columns = (List) pkMap.get(tableName);

			logger.log(Level.FINEST, "PKCols of table {0} are {1}", new Object[]{tableName, columns});

			// These flags reset per table, not per column: once an integer column of a composite
			// key is seen, isPartOfKey stays true for the rest of that table's columns.
			boolean isSurrogate = false;
			boolean isPartOfKey = false;
			boolean isSequential = false;

			for(int i=0; i<columns.size();i++)
			{
				String colName = (String) columns.get(i);
				logger.log(Level.FINE, "Processing column {0} in table {1}", new Object[]{colName, tableName});
				ColumnDetails cd = td.getColumnDetails(colName);
				int dataType = cd.getDataType();
				// Only INTEGER and BIGINT key columns are classified. A one-column key becomes a
				// surrogate candidate; a longer key makes each integer column a part-of-key
				// candidate.
				if(dataType == Types.INTEGER || dataType == Types.BIGINT)
				{
					if(columns.size() == 1)
					{
						isSurrogate = true;
					}
					else if(columns.size() > 1)
					{
						isPartOfKey = true;
					}
					if(isSurrogate)
					{
						// Sequentiality is tested only for single-column keys. It decides between
						// origKeys, which are tested against each other, and foreignKeys, which
						// are only tested against dominant keys later.
						isSequential = findIfSequential(tableName, colName);
					}

					logger.log(Level.FINEST, "Details found about {0} in {1} is surrogate : {2}, sequential {3} and part of key {4}",
						new Object[]{colName, tableName, new Boolean(isSurrogate), new Boolean(isSequential), new Boolean(isPartOfKey)});

					// The branches are exclusive and checked in this order, so a surrogate never
					// lands in partOfPK.
					if(isSurrogate && isSequential)
					{
						List keys = new ArrayList();
						keys.add(tableName);
						keys.add(colName);
						origKeys.add(keys);
					}
					else if(isSurrogate && !isSequential)
					{
						List keys = new ArrayList();
						keys.add(tableName);
						keys.add(colName);
						foreignKeys.add(keys);
					}
					else if(isPartOfKey)
					{
						List keys = new ArrayList();
						keys.add(tableName);
						keys.add(colName);
						partOfPK.add(keys);
					}
				}
			}
		}	

    	logger.log(Level.FINEST, "INDEPENDENT SURROGATE KEYS are {0}", origKeys);
    	logger.log(Level.FINEST, "DEPENDENT SURROGATE KEYS are {0}", foreignKeys);
    	logger.log(Level.FINEST, "SURROGATE KEYS USED AS FK are {0}", partOfPK);
    	logger.log(Level.FINEST, "JUST  FK are {0}", onlyFK);

		// findRelationships stores relationships and returns the dependent keys. Original keys
		// absent from that list become dominant, and only dominant keys are compared with
		// foreignKeys and partOfPK.
		List dependentList = findRelationships(origKeys, dsName, appId);
    	logger.log(Level.FINEST, "The dependent list obtained is {0}", dependentList);
		List domKeys = populateDominantKeys(origKeys, dependentList, appId);
    	logger.log(Level.FINEST, "DOMINANT KEYS are {0}", domKeys);
		findDependency(domKeys, foreignKeys, dsName, appId);
    	findDependency(domKeys, partOfPK, dsName, appId);
		findDependencyForNonIdKeys(appId, dsName);
	}

	private void findDependencyForNonIdKeys(Long appId, String dsName) throws DataAccessException, CustomViewException, RemoteException, CrawlerException {
		// the finders do their work in their constructors
		new PrimaryKeyRelFinder(util, dao, tdMap, dsName, appId);
		new FKRelFinder(util, tdMap, dsName, appId);
	}

	/**
	 * Stores one RelationshipInfo row with the first table and column as origin and the second as
	 * destination. FKNAME is the plain concatenation of dsName and both table names: ds, orders
	 * and customer give dsorderscustomer, so swapping the tables changes the name.
	 */
	private void populateRelationship(Long appId, String dsName, String tableName1, String columnName1, String tableName2, String columnName2) throws DataAccessException, RemoteException
	{	
		logger.log(Level.FINEST, "The relationship populated is between {0}.{1} and {2}.{3}", new Object[]{tableName1, columnName1, tableName2, columnName2});
		Row indexRow = util.getDefault();
		String indexdsName = (String) (indexRow.get("INDEXDSNAME"));
		// RelationshipInfo is written through the index data source, so the thread-local is
		// switched to it before the data object is built and added.
		util.setDBThreadLocal(indexdsName);
		// A new local DataObject, shadowing the field, carries just this one row to persistence.
		DataObject dao = DataAccess.constructDataObject();
		util.getColumnIndex(tableName1, columnName1);
		util.getColumnIndex(tableName2, columnName2);
		Row riRow = new Row("RelationshipInfo");
		riRow.set("FKNAME", new StringBuffer().append(dsName).append(tableName1).append(tableName2).toString());
		riRow.set("APPLICATIONID", appId);
		riRow.set("ORIGINTABLENAME", tableName1);
		riRow.set("ORIGINCOLUMNNAME", columnName1);
		riRow.set("DESTTABLENAME", tableName2);
		riRow.set("DESTCOLUMNNAME", columnName2);

		riRow.set("KEYTYPE", new Integer(2));
		riRow.set("DSNAME", dsName);
		dao.addRow(riRow);
		// A failed add is logged and printed, then rethrown, so the caller does not go on as if
		// the relationship were stored.
		try
		{
			util.getPersistence().add(dao);
		}
	        catch(DataAccessException dae)
		{
                        logger.log(Level.FINEST, dae.getMessage());
               		dae.printStackTrace();
               		throw dae;
             	}

		
	}

	/**
	 * Returns [joined count, rows in tableName1, rows in tableName2]. The join starts from
	 * tableName2, so the first value counts tableName2 rows matched in tableName1. The query runs
	 * against the index info's APPDSNAME, not a passed data source.
	 */
	private List getSubsetCounts(String tableName1, String columnName1, String tableName2, String columnName2) throws CustomViewException, RemoteException, DataAccessException
	{
		List countList = new ArrayList();
		SelectQuery query = getQuery(tableName2, columnName2, tableName1, columnName1);
		logger.log(Level.FINEST, "SUBSET query formed is {0}", query);
		CustomViewRequest request = util.getCustomViewRequest(query,	(String) util.getIndexInfo().get("APPDSNAME"));
		ViewData viewData = util.getCVManager().getData(request);
		CVTableModel model  = (CVTableModel) viewData.getModel();
		int count = ((Integer) model.getValueAt(0,0)).intValue();
		countList.add(new Integer(count));
		
		int noOfRows1 = getCount(tableName1, null);
		countList.add(new Integer(noOfRows1));

		int noOfRows2 = getCount(tableName2, null);
		countList.add(new Integer(noOfRows2));
		logger.log(Level.FINEST, "The countList found is {0}", countList);

		return countList;
		
	}
	
	/**
	 * An original key is dominant only if its table never appears as the first element of a
	 * dependentList entry, so an empty dependentList makes every original key dominant. Each
	 * dominant table's TableWeight row for this application gets ISDOMINANT set to 2.
	 */
	private List populateDominantKeys(List origKeys, List dependentList, Long appId) throws DataAccessException, RemoteException
	{
		List domKeys = new ArrayList();
		int dSize = dependentList.size();
		for(int i=0; i<origKeys.size(); i++)
		{
			List currMem = (List) origKeys.get(i);
			String tableName = (String) currMem.get(0);
			String colName = (String) currMem.get(1);
			int j=0;
			for(j=0; j<dSize; j++)
			{
				List verifyWith = (List) dependentList.get(j);
				String tName = (String) verifyWith.get(0);
				if(tableName.equals(tName))
				{
					break;
				}
			}
			// j reaches dSize only when the inner loop ends without a break, meaning no dependent
			// entry names this table.
			if(j == dSize)
			{
				long cid = util.getColumnIndex(tableName, colName);
				Row defRow = util.getDefault();
				util.setDBThreadLocal((String) defRow.get("INDEXDSNAME"));
				// Marks the application's TableWeight row for this table as dominant, using the
				// index data source set just above.
				UpdateQuery uq = new UpdateQueryImpl("TableWeight");
				uq.setCriteria(new Criteria(new Column("TableWeight","TABLENAME"), tableName, 0).and(new Criteria(new Column("TableWeight","APPLICATIONID"), appId, 0)));
				uq.setUpdateColumn("ISDOMINANT", new Integer(2));
				util.getPersistence().update(uq);
				logger.log(Level.FINEST, "Dominant Key update done for {0}.{1} with columnid {2}", new Object[]{tableName, colName, new Long(cid)});
				List newMem = new ArrayList();
				newMem.add(tableName);
				newMem.add(colName);
				domKeys.add(newMem);
			}		
		}	
		return domKeys;
	}
	
	/**
	 * Reads Create_time with MySQL's SHOW TABLE STATUS on the raw connection; if several rows come
	 * back, the last one wins. When the database reports no time, the ctMap entry for the exact
	 * tableName is used, which is null for names not listed there.
	 */
	private Date findCreationTime(String databaseName, String tableName) throws CrawlerException {
		Date creationTime = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
        	String queryStr = new StringBuffer().append("Show table Status from ").append(databaseName).append(" like ").append("'").append(tableName.replace("'", "''")).append("'").toString();
 			stmt = con.createStatement();
			rs = stmt.executeQuery(queryStr);
			while(rs.next())
			{
        		creationTime = rs.getDate("Create_time");
			}
			if (creationTime == null) {
				creationTime = (Date) ctMap.get(tableName);
				logger.log(Level.FINEST,"Creation time obtained for table {0} is {1}", new Object[]{tableName, creationTime});
			}
			return creationTime;
		}
		catch (SQLException e) {
		    throw new CrawlerException(e.getMessage(),e);
		}	
		finally {
			try {
				rs.close();
				stmt.close();
			}
			catch (SQLException sqlExp) {
			}		
		}
	}

	/**
	 * Tests every ordered pair of distinct tables in origKeys, so each pair is tried in both
	 * directions. A table related to several others is added to dependentList once per relation.
	 * On a match the relationship is stored with tableName1 as origin, and relatedTables records
	 * tableName1 under tableName2.
	 */
	private List findRelationships(List origKeys, String dsName, Long appId) throws DataAccessException, RemoteException, CustomViewException, CrawlerException {
		int size = origKeys.size();
		List dependentList = new ArrayList();
		for(int i=0; i<size; i++)
		{
			List keys1 = (List) origKeys.get(i);
			String tableName1 = (String) keys1.get(0);
			String columnName1 = (String) keys1.get(1);
			for(int j=0; j<size; j++)
			{
				List keys2 = (List) origKeys.get(j);
				String tableName2 = (String) keys2.get(0);
				if(!tableName2.equals(tableName1))
				{
					String columnName2 = (String) keys2.get(1);
					logger.log(Level.FINEST, "Comparing tables {0}.{1} with {2}.{3}", new Object[]{tableName1, columnName1, tableName2, columnName2});
				
					boolean isRelated = compareAndFindIfRelated(dsName, tableName1, columnName1, tableName2, columnName2);
					logger.log(Level.FINEST, "Value returned from compareAndFindIfRelated is {0}", new Boolean(isRelated));
					if(isRelated)
					{
						populateRelationship(appId, dsName, tableName1, columnName1, tableName2, columnName2);
						List currMem = new ArrayList();
						currMem.add(tableName1);
						currMem.add(columnName1);
						dependentList.add(currMem);
						addToMap(tableName2, tableName1);
					}
				}
			}
		}
		return dependentList;
	}


	/**
	 * Checks each dominant key against each candidate on a different table. checkIfFK's result is
	 * not used here, because a match is already stored inside it.
	 */
	private void findDependency(List domKeys, List foreignKeys,  String dsName, Long appId) throws DataAccessException, CustomViewException, RemoteException {
		int oSize = domKeys.size();
		for(int i=0; i<oSize; i++)
		{
			List currentMem = (List) domKeys.get(i);
			String tableName1 = (String) currentMem.get(0);
			String columnName1 = (String) currentMem.get(1);
			int fkSize = foreignKeys.size();
			for(int j=0; j<fkSize; j++)
			{
				List fkMem = (List) foreignKeys.get(j);
				String tableName2 = (String) fkMem.get(0);
				String columnName2 = (String) fkMem.get(1);
				if(!tableName1.equals(tableName2))
				{
					checkIfFK(appId, dsName, tableName1, columnName1, tableName2, columnName2);
				}
			}
		}

	}

	/**
	 * Joins from tableName2 (the candidate) to tableName1 (the dominant key) and compares the
	 * matched count with tableName2's row count. An exact match passes directly; otherwise
	 * KeyUtil's percentage test decides. A relationship that passes is stored with the candidate
	 * as origin.
	 */
	private boolean checkIfFK(Long appId, String dsName, String tableName1, String columnName1, String tableName2, String columnName2) throws DataAccessException, CustomViewException, RemoteException {
		SelectQuery query = getQuery(tableName2, columnName2, tableName1, columnName1);
		logger.log(Level.FINEST, "SUBSET query formed is {0}", query);
		CustomViewRequest request = util.getCustomViewRequest(query, dsName);
		ViewData viewData = util.getCVManager().getData(request);
		CVTableModel model  = (CVTableModel) viewData.getModel();
		int count = ((Integer) model.getValueAt(0,0)).intValue();

		TableDetails td1 = (TableDetails) tdMap.get(tableName1);
		TableDetails td2 = (TableDetails) tdMap.get(tableName2);

		ColumnDetails cd1 = td1.getColumnDetails(columnName1);
		ColumnDetails cd2 = td2.getColumnDetails(columnName2);

		int noOfRows = td2.getRowCount();
		if(noOfRows != count)
		{
			boolean isWithinLimit = keyUtil.calculatePercentMatch(noOfRows, count);
			if(!isWithinLimit)
			{
				return false;
			}
		}

	       // A pair is rejected when table1's minimum is below table2's by at least 10% of col2Min
	       // (100 vs 85 rejects) or its maximum exceeds col2Max by at least 15% (1000 vs 1200
	       // rejects).
	       long col1Min = cd1.getMinValue(); 
               long col1Max = cd1.getMaxValue(); 
               long col2Min = cd2.getMinValue(); 
               long col2Max = cd2.getMaxValue(); 

               // differently named columns must have nearly the same value range
               if(!columnName1.equals(columnName2) && ((col2Min-col1Min) >= (0.10 *col2Min) || (col1Max-col2Max) >= (0.15 *col2Max)))
	       {
		       return false;  
	       }

		// Same-named columns skip the range test, so for them the count test alone decides.
		populateRelationship(appId, dsName, tableName2, columnName2, tableName1, columnName1);
		return true;
	}
	

	/**
	 * Appends relTable to mainTable's list, creating the list on first use; the put in the else
	 * branch stores the same list again.
	 */
	private void addToMap(String mainTable, String relTable)
	{
		List relTables = (List) relatedTables.get(mainTable);
		if(relTables == null)
		{
			relTables = new ArrayList();
			relTables.add(relTable);
			relatedTables.put(mainTable, relTables);
		}
		else
		{
			relTables.add(relTable);
			relatedTables.put(mainTable, relTables);
		
		}
	}

	/**
	 * Returns the row count held in tdMap's TableDetails; colName does not affect the result, and
	 * a table missing from tdMap fails here.
	 */
	private int getCount(String tableName, String colName)
	{
		TableDetails td = (TableDetails) tdMap.get(tableName);
		return td.getRowCount();
	}

	/**
	 * Decides whether tableName1's key depends on tableName2's by counting tableName1 rows matched
	 * in tableName2. Fewer matches than rows defer to KeyUtil's percentage test. Matches equal to
	 * the larger row count go to a name rule. Matches equal to tableName1's row count, while
	 * tableName2 has more rows, go to a range test. Any other count gives false.
	 */
	private boolean compareAndFindIfRelated(String dsName, String tableName1, String colName1, String tableName2, String colName2) throws CustomViewException, RemoteException, DataAccessException, CrawlerException {
		SelectQuery query = getQuery(tableName1, colName1, tableName2, colName2);
		logger.log(Level.FINEST, "SUBSET query formed is {0}", query);

		CustomViewRequest request = util.getCustomViewRequest(query, dsName);
		ViewData viewData = util.getCVManager().getData(request);
		CVTableModel model  = (CVTableModel) viewData.getModel();
		int count = ((Integer) model.getValueAt(0,0)).intValue();

		int table1Count = getCount(tableName1, colName1);

		if(count < table1Count)
		{
			return keyUtil.calculatePercentMatch(table1Count, count);
		}
		else
		{
			int table2Count = getCount(tableName2, colName2);
			int maxCount = Math.max(table1Count, table2Count);
			if(maxCount == count)
			{
				Date date1 = null;
				Date date2 = null;

				// With both dates null, the name rule decides. tableName1 depends if its name
				// contains tableName2's, as neinterfacedetails does neinterface; the reverse
				// containment gives false. Otherwise the result is true only when tableName1 sorts
				// first.
				if(date1 == null || date2 == null)
				{
					if(tableName1.indexOf(tableName2) != -1)
					{
						return true;
					}
					else if(tableName2.indexOf(tableName1) != -1)
					{
						return false;
					}
					else
					{
						if(tableName1.compareTo(tableName2)<0)
						{
							return true;
						}
					}
				}
				else 
				{
					if(date1.after(date2))
					{
						return true;
					}
				}
			}
			else
			{
				int minCount = table1Count;
				if(minCount == count)
				{
					//check whether the diff of max and min is equal to the count
					TableDetails td1 = (TableDetails) tdMap.get(tableName1);
          		             	ColumnDetails cd1 = td1.getColumnDetails(colName1);
					long min1 = cd1.getMinValue(); 
					long max1 = cd1.getMaxValue(); 
					int noOfRows1 = td1.getRowCount();
					TableDetails td2 = (TableDetails) tdMap.get(tableName2);
                                        ColumnDetails cd2 = td2.getColumnDetails(colName2);

                                        long min2 = cd2.getMinValue();
                                        long max2 = cd2.getMaxValue();

					// diff counts the gaps in tableName1's key range: values 1 to 100 over 100
					// rows give 0, a run with no gaps, which returns false.
					long diff = (max1-min1+1) - noOfRows1;
					if(diff == 0)
					{
						return false;
					}

					long minDiff = Math.abs(min1-min2);
					long maxDiff = Math.abs(max1-max2);

					// Both ends must lie close to tableName2's range: with min1 95, min2 100, max1
					// 1000 and max2 900, 5 < 10 and 100 < 150, so the pair is related. A min2 of 0
					// never passes, since minDiff cannot be below 0.
					if(minDiff < (0.1 * min2) && maxDiff < (0.15 * max1))
					{
						return true; 
					}

				}
			}
			
		}
		return false;
	}

	/**
	 * A key counts as sequential when the gaps in its value range are under 15% of the range. Min
	 * 1, max 100 and 90 rows give 10 gaps against a limit of 15, so true; 80 rows give 20 gaps, so
	 * false.
	 */
	private boolean findIfSequential(String tableName, String colName)
	{
		TableDetails td = (TableDetails) tdMap.get(tableName);
		ColumnDetails cd = td.getColumnDetails(colName);
		boolean isSeq = false;
		long colMin = cd.getMinValue(); 
		long colMax = cd.getMaxValue(); 
		int rowCount = td.getRowCount();
		long colDiff = colMax - colMin + 1;
		if(colDiff - rowCount < 0.15 *colDiff )
		{
			isSeq = true;
		}
		return isSeq;
	}

	/**
	 * Builds a count of table1.col1 over table1 joined to table2 on col1 = col2 with join type 2.
	 * Callers read the single cell at (0,0) of the result as the number of matched rows.
	 */
	private SelectQuery getQuery(String table1, String col1, String table2, String col2)
	{
		SelectQuery query = new SelectQueryImpl(new Table(table1));
		query.addJoin(new Join(table1, table2, new String[]{col1}, new String[]{col2}, 2));
		query.addSelectColumn(new Column(table1, col1).count());
		return query;
	}

}
