package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbcrawler.CrawlerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * EJB bean to start indexing the passed App's database
 */

public class DatabaseCrawlerBean implements SessionBean {


	private SessionContext context = null;
	// shows whether crawling for a datasource is going to start/is under progress
	private static Hashtable crawlerMap = new Hashtable();
	private static String className = DatabaseCrawlerBean.class.getName();
	private static Logger logger = Logger.getLogger(className);

	/**
	 * Default constructor. Does nothing
	 */
	public DatabaseCrawlerBean(){
	}

	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void ejbRemove() throws EJBException, RemoteException {}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		context = sessionContext;
	}

	public void ejbCreate() throws CreateException {
	}

	/**
	 * Indexes all the tables present in the database of the passed AppName.<br>
	 * All the exsisting Information(if any) on the database is cleared and <br>
	 * a fresh crawling is started and all the results are currated and the index <br>
	 * is refreshed with the latest data.<br>
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 */
	public void startCrawling(String appName) throws CrawlerException{
		
		logger.entering(className, "startCrawling", new Object[]{appName});
		// Kept outside the try on purpose. If a crawl for this app is already registered,
		// getCrawler throws before the finally, so the running crawl's entry in crawlerMap is not
		// removed.
		DatabaseCrawler crawler = getCrawler(appName);
		try{
			crawler.startCrawling();
		}catch(DataAccessException dae){
			throw new CrawlerException(dae.getMessage(), dae);
		}catch(java.rmi.RemoteException re){
			throw new CrawlerException(re.getMessage(), re);
		}catch(CustomViewException cve){
			throw new CrawlerException(cve.getMessage(), cve);
		}finally{
			// Runs on success and on failure, so the app is always unregistered and a later start
			// for it is accepted. Only this crawl's entry is removed, never one of a crawl started
			// after it was stopped.
			safeClose(crawler);
			crawlerMap.remove(appName, crawler);
			logger.exiting(className, "startCrawling");
		}
		crawlerMap.remove(appName, crawler);
	}

	/**
	 * Stops any crawling that is already under progress. <br>
	 * If no crawling is under progress, CrawlerException is thrown.<br>
	 * If crawling is already under progress then it sends a request to stop the crawling and
	 * returns once the crawling has stopped.
	 * When the crawling is being stopped if any exception happens to occur it is ignored by the crawler.
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 */
	public void stopCrawling(String appName) throws CrawlerException{
		// Only crawls started through startCrawling or synchronizeIndex are registered here.
		// Crawlers created by the other methods cannot be stopped.
		DatabaseCrawler crawler = (DatabaseCrawler)crawlerMap.get(appName);
		if(crawler == null){
			throw new CrawlerException("Crawling has not started for "+appName);
		}
		// The entry is removed once the crawl has stopped, so a new start for the app is accepted.
		crawler.stopCrawling();
		crawlerMap.remove(appName, crawler);
	}

	/**
	 * Indexes the passed DataObject. It runs through the DataObject and re-structures the DO
	 * for better searching. The indexing is done only for that particular DataObject.<br>
	 * The TableWeightMap,ColumnIndexMap and RelationshipMap is updated by using the information
	 * present in CrawlerUtility and the previous map.
	 *
	 * @param dao - DataObject which has to be indexed
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 */
	public void indexDataObject(String appName, DataObject dao) throws CrawlerException{
		logger.entering(className, "indexDataObject", new Object[]{appName});
		DatabaseCrawler crawler = null;
		try{
			// This crawler is never put in crawlerMap. It can therefore run alongside a full crawl
			// of the same app, and stopCrawling cannot reach it.
			crawler = new DatabaseCrawler(appName);
			crawler.indexDataObject(dao);
		}catch(DataAccessException dae){
			throw new CrawlerException(dae.getMessage(), dae);
		}catch(java.rmi.RemoteException re){
			throw new CrawlerException(re.getMessage(), re);
		}catch(CustomViewException cve){
			throw new CrawlerException(cve.getMessage(), cve);
		}finally{
			// crawler is still null if the constructor threw, and safeClose skips null.
			safeClose(crawler);
			logger.exiting(className, "indexDataObject");
		}
	}

	/**
	 * Rebuilds the TableWeight Metadata Table from the Database Entries.<br>
	 * The previous TableWeight entry already present in the Database is removed and<br>
	 * a fresh crawling is done to regenerate the TableWeightMap.<br>
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 */
	public void updateTableWeights(String appName) throws CrawlerException{
		logger.entering(className, "updateTableWeights", new Object[]{appName});
		DatabaseCrawler crawler = null;
		try{
			crawler = new DatabaseCrawler(appName);
			crawler.updateTableWeights();
		}catch(DataAccessException dae){
			throw new CrawlerException(dae.getMessage(), dae);
		}catch(java.rmi.RemoteException re){
			throw new CrawlerException(re.getMessage(), re);
		}catch(CustomViewException cve){
			throw new CrawlerException(cve.getMessage(), cve);
		}finally{
			safeClose(crawler);
			logger.exiting(className, "updateTableWeights");
		}
	}

	/**
	 * Updates the RelationshipInfo Metadata table of the passed AppName from the
	 * TableWeight Map and the ColumnIndex Map. If RelationshipInfo Metadata table already
	 * contains entries they are made consistent with the TableWeight and ColumnIndex.
	 * All the new added TableWeights and Column Index is added.
	 *
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 */
	public void findRelationships(String appName) throws CrawlerException{
		logger.entering(className, "findRelationships", new Object[]{appName});
		DatabaseCrawler crawler = null;
		try{
			crawler = new DatabaseCrawler(appName);
			crawler.findRelationships();
		}catch(DataAccessException dae){
			throw new CrawlerException(dae.getMessage(), dae);
		}catch(java.rmi.RemoteException re){
			throw new CrawlerException(re.getMessage(), re);
		}catch(CustomViewException cve){
			throw new CrawlerException(cve.getMessage(), cve);
		}finally{
			safeClose(crawler);
			logger.exiting(className, "findRelationships");
		}
	}

	/**
	 * This method stores the following metadata information in the DB forthe passed datasource.<br><br>
	 * <ul>
	 * <li>Db Product Name</li>
	 * <li>DbFileSystem Location</li>
	 * <li>Relationship Level</li>
	 * <li>Refresh Frequency</li>
	 * </ul>
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 */
	public void populateMetaDataInformation(String appName) throws CrawlerException{
		logger.entering(className, "populateMetaDataInformation", new Object[]{appName});
		DatabaseCrawler crawler = null;
		try{
			crawler = new DatabaseCrawler(appName);
			crawler.addMetaDataInformation();
		}catch(DataAccessException dae){
			throw new CrawlerException(dae.getMessage(), dae);
		}catch(java.rmi.RemoteException re){
			throw new CrawlerException(re.getMessage(), re);
		}catch(CustomViewException cve){
			throw new CrawlerException(cve.getMessage(), cve);
		}finally{
			safeClose(crawler);
			logger.exiting(className, "populateMetaDataInformation");
		}
	}

	/**
	 * This method synchronizes the Index and the database entries. <br>
	 * Looks for the index updation time from the meta table and fetches <br>
	 * the creation time of all the rows of that table and based on the table<br>
	 * weight either the Rows are added to the Index Directly or DAO is passed<br>
	 * on to the indexDataObject method. If all the rows in a particular table needs<br>
	 * to be added directly to the Index the entries are donepartial arrays.<br>
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 */
	public void synchronizeIndex(String appName) throws CrawlerException, RemoteException{
		logger.entering(className,"synchronizeIndex", new Object[]{appName});
		// Shares the crawlerMap slot with startCrawling, so a sync and a full crawl of the same
		// app cannot run together.
		DatabaseCrawler crawler = getCrawler(appName);
		try{
			crawler.synchronizeIndex();
		}catch(DataAccessException dae){
			throw new CrawlerException(dae.getMessage(), dae);
		}catch(java.rmi.RemoteException re){
			throw new CrawlerException(re.getMessage(), re);
		}catch(CustomViewException cve){
			throw new CrawlerException(cve.getMessage(), cve);
		}finally{
			safeClose(crawler);
			crawlerMap.remove(appName, crawler);
			logger.exiting(className, "synchronizeIndex");
		}
		crawlerMap.remove(appName, crawler);
	}

	/**
	 * Accepts null. An exception from cleanUp thrown inside a finally block replaces any exception
	 * already being thrown.
	 */
	private void safeClose(DatabaseCrawler crawler) throws CrawlerException{
		if(crawler != null){
			crawler.cleanUp();
		}
	}

	/**
	 * Initializes and returns the DatabaseCrawler instance registered in the <code>crawlerMap</code>
	 * against the app name. If already an entry for the crawler has been already created CrawlerException is thrown.
	 */
	private DatabaseCrawler getCrawler(String appName) throws CrawlerException{
		logger.log(Level.FINER, "Inside getCrawler : {0} ", appName);
		DatabaseCrawler crawler = null;
		// The lookup and the put happen under one lock on the map, so two concurrent starts for
		// the same app cannot both register. Construction also runs inside the lock, which makes
		// other apps' calls wait for it.
		synchronized(crawlerMap){
			crawler = (DatabaseCrawler)crawlerMap.get(appName);
			if(crawler != null){
				throw new CrawlerException("Crawling has been already started for "+appName);
			}
			try{
				crawler = new DatabaseCrawler(appName);
				crawlerMap.put(appName, crawler);
				logger.log(Level.FINEST,"New Crawler instantce created... ");
			}catch(DataAccessException dae){
				throw new CrawlerException(dae.getMessage(), dae);
			}catch(java.rmi.RemoteException re){
				throw new CrawlerException(re.getMessage(), re);
			}
		}
		return crawler;
	}

        /**
         * Each map in inputList becomes one Row in its own DataObject, and the DataObjects are
         * added one at a time. Keys must be TABLENAME.COLUMNNAME. For example, {"EMP.ID"=1,
         * "EMP.NAME"="a"} gives a Row of EMP with ID=1 and NAME="a".
         */
        public void addDataObject(String dsName,java.util.List inputList) throws CrawlerException,java.rmi.RemoteException{
            logger.log(Level.INFO,"The DSNAME is {0} and the inputList is {1}",new Object[]{dsName,inputList});
            try{
                // The persistence calls below run with dsName set in DBThreadLocal.
                com.adventnet.ds.adapter.mds.DBThreadLocal.set(dsName);
                CrawlerUtility util = new CrawlerUtility();
                for(int i=0;i<inputList.size();i++){
                    HashMap currMap = (HashMap)inputList.get(i);
                    DataObject dao = util.getPersistence().constructDataObject();
                    Row currRow = null;
                    java.util.Iterator itr = currMap.keySet().iterator();
                    while(itr.hasNext()){
                        // keys are of the form TABLENAME.COLUMNNAME
                        String key = (String)itr.next();
                        StringTokenizer token = new StringTokenizer(key,".");
                        // The table comes from the first key iterated. Later keys contribute only
                        // their column part, and HashMap order is unspecified, so mixing table
                        // prefixes in one map makes the chosen table arbitrary.
                        String tableName = token.nextToken();
                        if(currRow == null){
                            currRow = new Row(tableName);
                        }
                        // A key with no dot throws NoSuchElementException from nextToken.
                        String colName = token.nextToken();
                        Object value = currMap.get(key);
                        currRow.set(colName,value);
                    }
                    logger.log(Level.INFO,new StringBuffer().append("Row added to the DO is ").append(currRow).toString());
                    dao.addRow(currRow);
                    logger.log(Level.INFO,"The DO formed from hashmap is {0}",dao);
                    util.getPersistence().add(dao);
                }
                // Reached only when every map was added. A DataAccessException leaves the loop
                // before this line.
                com.adventnet.ds.adapter.mds.DBThreadLocal.set("default");
            }catch(com.adventnet.persistence.DataAccessException de){
                throw new CrawlerException(de.getMessage(),de);
            }
        }

        /**
         * Maps each COLUMNNAME to its COLUMNTYPE, plus one extra entry keyed by the table name
         * that holds NUMBEROFROWS. A column with the same name as the table is overwritten by that
         * count.
         */
        public java.util.HashMap getColIndexMap(String tableName,String dsName) throws CrawlerException,java.rmi.RemoteException{
            try{
                    CrawlerUtility util = new CrawlerUtility();
                    com.adventnet.ds.adapter.mds.DBThreadLocal.set(dsName);
                    com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table("ColumnIndex"));
                    String cols[] = {"DSNAME","TABLENAME"};
                    sq.addJoin(new com.adventnet.ds.query.Join("ColumnIndex","TableWeight",cols,cols,2));
                    com.adventnet.ds.query.Criteria cr = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("ColumnIndex","TABLENAME"),tableName,0);
                    cr = cr.and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("ColumnIndex","DSNAME"),dsName,0));
                    sq.setCriteria(cr);
                    sq.addSelectColumn(new com.adventnet.ds.query.Column(null,"*"));
                    DataObject result = util.getPersistence().get(sq);
                    HashMap colVsType = new HashMap();
                    Iterator rows = result.getRows("ColumnIndex");
                    while(rows.hasNext()){
                        Row currRow = (Row)rows.next();
                        String colName = (String)currRow.get("COLUMNNAME");
                        Integer colType = (Integer)currRow.get("COLUMNTYPE");
                        colVsType.put(colName,colType);
                    }
                    try{
                        // A DataAccessException here is only logged, and the map is returned
                        // without the row-count entry.
                        Row twRow = result.getFirstRow("TableWeight");
                        Long numRows = (Long)twRow.get("NUMBEROFROWS");
                        colVsType.put(tableName,numRows);
                    }catch(DataAccessException fr){
                            logger.log(Level.INFO,"Exception while fetching rows from TableWeight {0}",fr.getMessage());
                    }
                    return colVsType;
		}catch(DataAccessException de){
			throw new CrawlerException(de.getMessage(),de);
		}
        }

        /**
         * Key is origin table, origin column, destination table and destination column joined by
         * "_". For example, ORDERS.CUST_ID to CUSTOMER.ID gives "ORDERS_CUST_ID_CUSTOMER_ID". The
         * value list keeps that order and ends with RELLEVEL and KEYTYPE as Integers. Names that
         * contain "_" can produce equal keys, and the later row then replaces the earlier one.
         */
        public java.util.HashMap getRelMap(String tableName,String dsName) throws CrawlerException,java.rmi.RemoteException{
            try{
                    CrawlerUtility util = new CrawlerUtility();
                    HashMap relMap = new HashMap();
                    com.adventnet.ds.adapter.mds.DBThreadLocal.set(dsName);
                    com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(new Table("RelationshipInfo"));
                    com.adventnet.ds.query.Criteria cr = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("RelationshipInfo","ORIGINTABLENAME"),tableName,0);
                    cr = cr.and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("RelationshipInfo","DSNAME"),dsName,0));
                    sq.setCriteria(cr);
                    sq.addSelectColumn(new com.adventnet.ds.query.Column(null,"*"));
                    DataObject result = util.getPersistence().get(sq);
                    Iterator relRows = result.getRows("RelationshipInfo");
                    while(relRows.hasNext()){
                        List currList = new ArrayList();
                        Row currRow = (Row)relRows.next();
                        String oTableName = (String)currRow.get("ORIGINTABLENAME");
                        String oColName = (String)currRow.get("ORIGINCOLUMNNAME");
                        String dTableName = (String)currRow.get("DESTTABLENAME");
                        String dColName = (String)currRow.get("DESTCOLUMNNAME");
                        Integer relLevel = (Integer)currRow.get("RELLEVEL");
                        Integer keyType = (Integer)currRow.get("KEYTYPE");
                        currList.add(oTableName);
                        currList.add(oColName);
                        currList.add(dTableName);
                        currList.add(dColName);
                        currList.add(relLevel);
                        currList.add(keyType);
                        String key = oTableName+"_"+oColName+"_"+dTableName+"_"+dColName;
                        relMap.put(key,currList);
                    }
                    return relMap;
		}catch(DataAccessException de){
			throw new CrawlerException(de.getMessage(),de);
		}
        }

        /**
         * Only the rows that data source dsName has for the table are read. Every matching row
         * writes the same key, so the map holds at most one entry, taken from the last row read.
         */
        public java.util.HashMap getTableWeightMap(String tableName,String dsName) throws CrawlerException,java.rmi.RemoteException{
            try{
                CrawlerUtility util = new CrawlerUtility();
                com.adventnet.ds.adapter.mds.DBThreadLocal.set(dsName);
                SelectQuery sq = new SelectQueryImpl(new Table("TableWeight"));
                sq.addSelectColumn(new Column("TableWeight","*"));
                com.adventnet.ds.query.Criteria cr = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("TableWeight","TABLENAME"),tableName,0);
                cr = cr.and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("TableWeight","DSNAME"),dsName,0));
                sq.setCriteria(cr);
                DataObject result = util.getPersistence().get(sq);
                Iterator rows = result.getRows("TableWeight");
                HashMap tableVsDom = new HashMap();
                while(rows.hasNext()){
                    Row row = (Row)rows.next();
                    // ISDOMINANT is an Integer: 2 means dominant, 1 not.
                    Boolean isDom = new Boolean(((Integer)row.get("ISDOMINANT")).intValue() == 2);
                    tableVsDom.put(tableName,isDom);
                }
                return tableVsDom;
            }catch(DataAccessException de){
                throw new CrawlerException(de.getMessage(),de);
            }
        }

       /**
        * The table is read with RelationshipInfo-style columns, including FKNAME. Unlike
        * getRelMap, the list puts FKNAME fifth and holds RELLEVEL and KEYTYPE as Strings.
        */
       public java.util.HashMap getAllRows(String dsName,String tableName) throws CrawlerException,java.rmi.RemoteException{
           CrawlerUtility util = new CrawlerUtility();
           HashMap relMap = new HashMap();
           com.adventnet.ds.adapter.mds.DBThreadLocal.set(dsName);
           com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(new Table(tableName));
           sq.addSelectColumn(new com.adventnet.ds.query.Column(null,"*"));
           DataObject result = null;
           Iterator relRows = null;
           try{
             result = util.getPersistence().get(sq);
             relRows = result.getRows(tableName);
            }catch(DataAccessException de){
                throw new CrawlerException(de.getMessage(),de);
            }
            // Iteration runs outside the try, since only the query and getRows are wrapped into
            // CrawlerException.
            while(relRows.hasNext()){
                List currList = new ArrayList();
                Row currRow = (Row)relRows.next();
                String fkName = (String)currRow.get("FKNAME");
                String oTableName = (String)currRow.get("ORIGINTABLENAME");
                String oColName = (String)currRow.get("ORIGINCOLUMNNAME");
                String dTableName = (String)currRow.get("DESTTABLENAME");
                String dColName = (String)currRow.get("DESTCOLUMNNAME");
                Integer relLevel = (Integer)currRow.get("RELLEVEL");
                Integer keyType = (Integer)currRow.get("KEYTYPE");

                currList.add(oTableName);
                currList.add(oColName);
                currList.add(dTableName);
                currList.add(dColName);
                currList.add(fkName);
                // A null RELLEVEL or KEYTYPE throws NullPointerException here.
                currList.add(relLevel.toString());
                currList.add(keyType.toString());
                String key = oTableName+"_"+oColName+"_"+dTableName+"_"+dColName;
                relMap.put(key,currList);
            }
            return relMap;
 
       }

}
