package com.adventnet.sqlone.search.dbcrawler.ejb;

import com.adventnet.persistence.DataObject;
import com.adventnet.sqlone.search.dbcrawler.CrawlerException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote Interface to invoke methods on the <code>DatabaseCrawlerBean</code>.<br><br>
 * Remote Interface to any method that is to be invoked on the <code>DatabaseCrawlerBean</code> should
 * be declared here.
 */


public interface DatabaseCrawlerRemote extends EJBObject{

	/**
	 * Indexes all the tables present in the database of the passed AppName.<br>
	 * All the exsisting Information(if any) on the database is cleared and <br>
	 * a fresh crawling is started and all the results are currated and the index <br>
	 * is refreshed with the latest data.<br>
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 * @throws RemoteException
	 */
	public void startCrawling(String appName) throws CrawlerException, RemoteException;

	/**
	 * Stops any crawling that is already under progress. <br>
	 * If no crawling is under progress, CrawlerException is thrown.<br>
	 * If crawling is already under progress then it sends a request to stop the crawling and returns once the crawling has ended.
	 * When the crawling is being stopped if any exception happens to occur it is ignored by the crawler.
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 * @throws RemoteException
	 */
	public void stopCrawling(String appName) throws CrawlerException, RemoteException;

	/**
	 * Indexes the passed DataObject. It runs through the DataObject and re-structures the DO
	 * for better searching. The indexing is done only for that particular DataObject.<br>
	 * The TableWeightMap,ColumnIndexMap and RelationshipMap is updated by using the information
	 * present in CrawlerUtility and the previous map.
	 *
	 * @param dao - DataObject which has to be indexed
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 * @throws RemoteException
	 */
	public void indexDataObject(String appName, DataObject dao) throws CrawlerException, RemoteException;

	/**
	 * Rebuilds the TableWeight Metadata Table from the Database Entries.<br>
	 * The previous TableWeight entry already present in the Database is removed and<br>
	 * a fresh crawling is done to regenerate the TableWeightMap.<br>
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 * @throws RemoteException
	 */
	public void updateTableWeights(String appName) throws CrawlerException, RemoteException;

	/**
	 * Updates the RelationshipInfo Metadata table of the passed AppName from the
	 * TableWeight Map and the ColumnIndex Map. If RelationshipInfo Metadata table already
	 * contains entries they are made consistent with the TableWeight and ColumnIndex.
	 * All the new added TableWeights and Column Index is added.
	 *
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 * @throws RemoteException
	 */
	public void findRelationships(String appName) throws CrawlerException, RemoteException;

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
	 * @throws RemoteException
	 */
	public void populateMetaDataInformation(String appName) throws CrawlerException, RemoteException;

	/**
	 * This method synchronizes the Index and the database entries. <br>
	 * Looks for the index updation time from the meta table and fetches <br>
	 * the creation time of all the rows of that table and based on the table<br>
	 * weight either the Rows are added to the Index Directly or DAO is passed<br>
	 * on to the indexDataObject method. If all the rows in a particular table needs<br>
	 * to be added directly to the Index the entries are donepartial arrays.<br>
	 * @param appName - Name of the application
	 * @throws CrawlerException - If any exception occurs it will be wrapped inside CrawlerException. Consumers should catch this Exception.
	 * @throws RemoteException
	 */
	public void synchronizeIndex(String appName) throws CrawlerException, RemoteException;


        /**
         * Inserts data into the database
         *
         * @param dsName DataSource name
         * @param inputList List of HashMaps which has the column and value mappings
         */
        public void addDataObject(String dsName, java.util.List inputList) throws CrawlerException,RemoteException;


        /**
         * Returns a HashMap which has all the ColumnName Vs Column Type values
         */
        public java.util.HashMap getColIndexMap(String tableName,String dsName) throws CrawlerException,RemoteException;


        /**
         * Returns a HashMap which has the relationship details
         */
        public java.util.HashMap getRelMap(String tableName,String dsName) throws CrawlerException,RemoteException;


        /**
         * Returns a HashMap which has the table and its type (is dominant or is not dominant)
         */
        public java.util.HashMap getTableWeightMap(String tableName,String dsName) throws CrawlerException,RemoteException;


        /**
         * Returns a HashMap which has the details of all the columns,relationships etc for  a particular
         * datasource
         */
        public java.util.HashMap getAllRows(String dsName,String tableName) throws CrawlerException,RemoteException;

}
