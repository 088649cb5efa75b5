/*
 * Builds and maintains a word index over one application's database. The constructor loads the
 * application's indexing configuration, chooses structured or unstructured mode from whether
 * KeyFinderConfig rows exist, and points the shared CrawlerUtility at the index data source. A
 * full crawl deletes the application's old index rows and gathers details for each table. It then
 * writes each column's word counts through a temporary table into WordOccurrences, and finally
 * derives relationships, table weights and word totals. The incremental paths either index only
 * the rows or actions of a supplied DataObject or hand the work to IncrementalCrawler. The helper
 * carries the connection, the crawl flag checked by the crawl loops and the column id lookups,
 * while tdMap, modTables and wordCountMap carry results from one step of a crawl to the next.
 */
package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbcrawler.CrawlerException;

import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance serves one application name and keeps its state across calls. The expected order is
 * construction, then an entry point such as startCrawling, synchronizeIndex or
 * addMetaDataInformation, and finally cleanUp. After cleanUp, dao is null and the instance cannot
 * run another entry point.
 */
class DatabaseCrawler
{

    private static String className = DatabaseCrawler.class.getName();
    private static Logger logger = Logger.getLogger(className);

    /**
     * Application configuration loaded by getApplicationDataObject: AppIndexingInfo joined with
     * its schedule, key-finder, relationship-finder and ignored-type rows. Most methods read their
     * application id and data source name from its first AppIndexingInfo row.
     */
    private DataObject dao = null;
    /**
     * Set when a crawl returns normally or cleanUp runs. It is volatile because stopCrawling polls
     * it from another thread while the crawl thread writes it.
     */
    private volatile boolean stopped = false;
    /**
     * Shared helper that owns the connection, data source switching, column id lookups and the
     * crawl flag that stopCrawling clears.
     */
    private CrawlerUtility util = null;
    /**
     * Table names and their marks, held as parallel lists. sortAndInsert keeps them in descending
     * mark order, and populateTableWeights reads them so that position i gives rank i + 1.
     */
    private List tNames = new ArrayList();
    private List marks = new ArrayList();
    /**
     * Maps table name to TableDetails for each table seen in this run. It is filled while tables
     * are populated and handed to the relationship finders and to RankTables.
     */
    private HashMap tdMap = new HashMap();
    /**
     * Each crawler keeps its own mode, set by its constructor for its application. After
     * construction exactly one of structured and unstructured is true; partial is never set here.
     */
    private boolean structured = true;
    private boolean unstructured = false;
    private boolean partial = false;
    /**
     * Tables whose columns were re-indexed in this run. When wordCountMap holds no count for a
     * column, updateTotalWordCounts recomputes its total only if its table is listed here.
     */
    private ArrayList modTables = new ArrayList();
    /**
     * Maps column id (Long) to the WORDCOUNT sum recorded by transferData, so
     * updateTotalWordCounts needs no query for columns indexed through a temporary table.
     */
    private HashMap wordCountMap = new HashMap();

    /**
     * The steps run in a fixed order. The application DataObject is loaded first, because
     * setAppDataObject and setConnection need it. Column and vocabulary info are then loaded for
     * the application id read from that same DataObject.
     */
    DatabaseCrawler(String appName) throws DataAccessException, CrawlerException, RemoteException
    {
        util = new CrawlerUtility();
        dao = getApplicationDataObject(appName);
        logger.log(Level.FINEST, "Crawling is going to start for the DataBase {0}", dao);
        // Index-wide settings come from SearchIndexInfo, read without criteria; only its first row
        // is used.
        DataObject searchDao = util.getCachedPersistence().get("SearchIndexInfo", (Row) null);
        Row indexRow = searchDao.getFirstRow("SearchIndexInfo");
        Row row = dao.getFirstRow("AppIndexingInfo");
        util.setAppDataObject(dao);
        // Hands the helper both the index-wide row and the application row before any table data
        // is read.
        util.setConnection(indexRow, row);
        Long applicationId = (Long) row.get("APPLICATIONID");
        Row kfcRow = new Row("KeyFinderConfig");
        kfcRow.set("APPLICATIONID", applicationId);
        // Any KeyFinderConfig row for this application selects the unstructured path, whose
        // populator can find keys and unique columns. Without such a row, the structured path is
        // used.
        Iterator kfcIt = dao.getRows("KeyFinderConfig", kfcRow);
        if (kfcIt.hasNext())
        {
            structured = false;
            unstructured = true;
        }
        else
        {
            structured = true;
            unstructured = false;
        }
        util.loadAllColumnInfos(applicationId);
        util.loadVocabularyInfo(applicationId);
        logger.log(Level.INFO, "Connection obtained for crawling the database {0}", row);
        // Leaves this thread pointed at the index data source, which later queries on this thread
        // use by default.
        setDBThreadLocal((String) indexRow.get("INDEXDSNAME"));
    }

    /**
     * Runs a full crawl: it clears the application's previous index data, indexes each table,
     * finds relationships, ranks tables and stores word totals. printTime logs each step and
     * returns a fresh start time for the next one.
     */
    void startCrawling() throws DataAccessException, CrawlerException, RemoteException, CustomViewException
    {
        long startTime = System.currentTimeMillis();
        HashMap tablesMap = util.getTablesToIndex();
        startTime = util.printTime("getTablesToIndex", startTime);
        // A missing configuration map is treated as empty, so constructTableDetails falls back to
        // every table that getTableNamesToCrawl discovers.
        if (tablesMap == null)
        {
            tablesMap = new HashMap();
        }
        logger.log(Level.FINEST, "The tables to be indexed are {0}", tablesMap);
        Row row = dao.getFirstRow("AppIndexingInfo");
        Long applicationId = (Long) row.get("APPLICATIONID");
        // STATUS 3 is written before any deletion. This method writes no other status afterwards,
        // while synchronizeIndex writes 1 when its incremental pass ends.
        updateStatus(applicationId, 3);
        cleanUpColumnIndex(applicationId);
        util.getPurePersistence().delete(new Criteria(new Column("TableWeight", "APPLICATIONID"), applicationId, 0));
        util.getPurePersistence().delete(new Criteria(new Column("RelationshipInfo", "APPLICATIONID"), applicationId, 0));
        util.getPurePersistence().delete(new Criteria(new Column("DatabaseWordCount", "APPLICATIONID"), applicationId, 0));
        util.getPurePersistence().delete(new Criteria(new Column("WordMap", "APPLICATIONID"), applicationId, 0));
        startTime = util.printTime("Deletion", startTime);
        // Resolved before indexing starts, so an unknown type name in DataTypeToIgnore aborts the
        // crawl before any table is indexed.
        List ignoredTypes = getDataTypesToIgnore();
        String dsName = (String) row.get("APPDSNAME");

        constructTableDetails(tablesMap, applicationId, ignoredTypes);
        startTime = util.printTime("constructTableDetails", startTime);
        Row rfcRow = new Row("RelFinderConfig");
        rfcRow.set("APPLICATIONID", applicationId);
        Iterator rfcIt = dao.getRows("RelFinderConfig", rfcRow);
	// Key relationships are searched for only when a RelFinderConfig row exists and the crawl has
	// not been stopped. The search needs the tdMap that constructTableDetails has just filled.
	if(rfcIt.hasNext() && util.crawl){
            logger.log(Level.FINE, "Started finding relationship between keys for {0}", row.get("APPLICATIONNAME"));
            SurrogateKeyRelFinder surrKeys = new SurrogateKeyRelFinder(util, dao);
            PopulateIndexForUnstruct unstruct = new PopulateIndexForUnstruct(util, dao);
            surrKeys.setTableDetails(tdMap);
            surrKeys.analyzeTables(applicationId, dsName);
            // assignDominant and fillFKAndNullableType run after analyzeTables, on the same tdMap.
            unstruct.assignDominant(applicationId, tdMap);
            unstruct.fillFKAndNullableType(tdMap);
        }
        startTime = util.printTime("findRelationships", startTime);
        calculateTableWeights(applicationId);
        startTime = util.printTime("calculateTableWeights", startTime);
        updateTotalWordCounts(applicationId);
        startTime = util.printTime("updateTotalWordCounts", startTime);
        calculateDBWordCount(applicationId);
        startTime = util.printTime("calculateDBWordCount", startTime);
        // Only a crawl that returns normally sets stopped here; after an exception, cleanUp sets
        // it.
        stopped = true;
    }

    void stopCrawling()
    {
        // Every crawl loop checks util.crawl, so clearing it ends table, column and word-count
        // iteration at their next check. Work already written stays. Returns once the crawl has
        // ended.
        util.crawl = false;
        // Polls every 100 ms with no time limit, so this returns only after startCrawling,
        // synchronizeIndex or cleanUp sets stopped. An interruption is swallowed and polling
        // continues.
        while (!stopped)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                // No Catch Block
            }
        }
    }

    /**
     * Indexes only the changed rows in nDao, one table at a time. A table outside the configured
     * list, or outside all tables when none are configured, is skipped. If any column of a table
     * lacks a column id, the whole table is populated and indexed through the full path. Otherwise
     * nDao's own rows are indexed, and an unstructured application may first look for a primary
     * key.
     */
    void indexDataObject(DataObject nDao) throws DataAccessException, CrawlerException, RemoteException, CustomViewException
    {
        Row appRow = dao.getFirstRow("AppIndexingInfo");
        String dsName = (String) appRow.get("APPDSNAME");
        List tables = nDao.getTableNames();
        
        HashMap tablesMap = util.getTablesToIndex();
        List tablesToIndexList = new ArrayList(tablesMap.keySet());
        
        if(tablesToIndexList.size() == 0)
        {
            tablesToIndexList = util.getAllTables();
        }
        
        List ignoredTypes = getDataTypesToIgnore();
        
        for (int i =0;i < tables.size(); i++ )
        {
            String tableName = (String) tables.get(i);
            
            if (!tablesToIndexList.contains(tableName))
            {
                logger.log(Level.FINER,"Ignoring the DataObject");
            }
            else
            {
            
            
                // Details without index and key info are enough to test whether every column
                // already has a column id. They are reloaded with that info only on the branches
                // that need it.
                TableDetails td = util.getTableDetails(tableName,false);
                if(!isAlreadyIndexed(td))
                {
                    td = util.getTableDetails(tableName,true);
                    logger.log(Level.FINEST,"ColumnIndex not populated");
                    if(unstructured)
                    {
                        PopulateIndexForUnstruct unstruct = new PopulateIndexForUnstruct(util,dao);
                        unstruct.populateTableDetails(td);
                    }
                    else if (structured)
                    {
                        PopulateIndexForStruct struct = new PopulateIndexForStruct(util, dao);
                        struct.populateTableDetails(td);
                    }
                    // Uses the three-argument indexTables, which reads the whole table through a
                    // temporary index table instead of using the rows in nDao.
                    indexTables(tablesMap,td, ignoredTypes);
                }
                else if(!isPKAlreadyExists(tableName))
                {
                    td=util.getTableDetails(tableName,true);
                    logger.log(Level.FINEST, "PK does not exist for table {0}", tableName);
                    // For a structured application with no known key, nothing is indexed for this
                    // table.
                    if (!structured)
                    {
                        Row kfcRow = new Row("KeyFinderConfig");
                        kfcRow.set("APPLICATIONID", appRow.get("APPLICATIONID"));
                        Iterator kfcIt = dao.getRows("KeyFinderConfig", kfcRow);
                        if (kfcIt.hasNext())
                        {
                            kfcRow = (Row) kfcIt.next();
                            int minRows = ((Integer)kfcRow.get("MINROWSFORFINDINGPK")).intValue();
                            // Key finding runs only on tables with more rows than
                            // MINROWSFORFINDINGPK. With a limit of 100, a table of 100 rows is
                            // skipped and a table of 101 rows is analysed.
                            if (td.getRowCount() > minRows)
                            {
                                logger.log(Level.FINEST, "KeyInfo not populated");
                                PopulateIndexForUnstruct unstruct = new PopulateIndexForUnstruct(util,dao);
                                HashMap indexMap = unstruct.findUniqueColumns(util.getIndexInfo(),td);
                                unstruct.findPK(td,indexMap,appRow);
                                // The details returned by populateKeyInfo are the ones passed to
                                // indexTables below.
                                td = unstruct.populateKeyInfo(td);
                            }
                        }
                        indexTables(tablesMap,td, nDao,ignoredTypes);
                    }
                }
                else
                {
                    logger.log(Level.FINEST, "Inside else part for table {0}", tableName);
                    indexTables(tablesMap,td, nDao,ignoredTypes);
                }
            }
        }
    }

    /**
     * Rebuilds the application's TableWeight rows through RankTables. The old rows must be read
     * before the delete, because they are the only source of dominance for tables missing from
     * tdMap.
     */
    void updateTableWeights() throws DataAccessException, RemoteException, CustomViewException, CrawlerException
    {
        Row row = dao.getFirstRow("AppIndexingInfo");
        Long appId = (Long) row.get("APPLICATIONID");
        // Dominance is found only while a crawl populates the tables, so a table that this crawler
        // has not populated keeps the dominance its TableWeight row holds.
        Iterator twIt = util.getPersistence().get("TableWeight", new Criteria(new Column("TableWeight", "APPLICATIONID"), appId, 0)).getRows("TableWeight");
        while (twIt.hasNext())
        {
            Row twRow = (Row) twIt.next();
            if (tdMap.get(twRow.get("TABLENAME")) == null)
            {
                TableDetails td = util.getTableDetails((String) twRow.get("TABLENAME"), true);
                td.setDominant(((Integer) twRow.get("ISDOMINANT")).intValue());
                tdMap.put(td.getTableName(), td);
            }
        }
        util.getPurePersistence().delete(new Criteria(new Column("TableWeight", "APPLICATIONID"), appId, 0));
        calculateTableWeights(appId);
    }

    /**
     * Deletes the application's RelationshipInfo rows first, so each run starts from an empty set
     * before populateRelationships writes new ones.
     */
    void findRelationships() throws DataAccessException, RemoteException, CustomViewException, CrawlerException
    {
        Row row = dao.getFirstRow("AppIndexingInfo");
        String dsName = (String) row.get("APPDSNAME");
        Long appId = (Long) row.get("APPLICATIONID");
        util.getPurePersistence().delete(new Criteria(new Column("RelationshipInfo", "APPLICATIONID"), appId, 0));
        populateRelationships(row, dsName, appId);
    }


    /**
     * Rebuilds table metadata, relationships and weights without writing word occurrences. It
     * removes the application's ColumnIndex and WordOccurrences data, then populates details for
     * each configured or discovered table. findRelationships and updateTableWeights then work from
     * the tdMap filled here.
     */
    void addMetaDataInformation() throws DataAccessException, RemoteException, CustomViewException, CrawlerException
    {

        Row row = dao.getFirstRow("AppIndexingInfo");
        logger.log(Level.FINER, "Inside addMetaDataInformation  {0}", row);
        Long appId = (Long) row.get("APPLICATIONID");

        cleanUpColumnIndex(appId);

        long startTime = System.currentTimeMillis();
        HashMap tablesMap = util.getTablesToIndex();
        List tablesToCrawl = new ArrayList(tablesMap.keySet());
        if (tablesToCrawl.size() == 0)
        {
            tablesToCrawl = util.getAllTables();
        }
        int len = tablesToCrawl.size();
        startTime = util.printTime("getAllTables", startTime);
        TableDetails td = null;
        PopulateIndexForUnstruct unstruct = new PopulateIndexForUnstruct(util, dao);
        PopulateIndexForStruct struct = new PopulateIndexForStruct(util, dao);


        logger.log(Level.FINER, "Tables to crawl {0}",tablesToCrawl);
        for (int tIndex = 0; tIndex < len && util.crawl; tIndex++)
        {
            String tableName = (String) tablesToCrawl.get(tIndex);
            logger.log(Level.INFO, "Table to be indexed is {0}", tableName);
            td = null;
            startTime = util.printTime("getTableDetails", startTime);
            // The unstructured populator needs index and key info to find keys; structured details
            // are loaded without it.
            if (unstructured)
            {
                td = util.getTableDetails(tableName,true);//true-load also IndexInfo and KeyInfo
                td = unstruct.populateTableDetails(td);
            }
            else if (structured)
            {
                td = util.getTableDetails(tableName,false);//false do not load also IndexInfo and KeyInfo
                td = struct.populateTableDetails(td);
            }
            else if (partial)
            {
                //TO BE DONE
            }
            startTime = util.printTime("populateTableDetails", startTime);

            tdMap.put(tableName, td);
        }
        // Runs even when the loop ended early because the crawl flag was cleared.
        // populateRelationships then loads, without populating, any table that is not yet in
        // tdMap.
        findRelationships();
        updateTableWeights();
    }

    /**
     * Brings the index up to date. With incremental indexing enabled and a non-zero status,
     * IncrementalCrawler creates and fills its tables for the chosen table list. It then indexes
     * the changes and receives this crawler as an argument. Totals are refreshed unless the crawl
     * was stopped, and STATUS is set to 3 before the work and 1 after it.
     */
    public void synchronizeIndex() throws CrawlerException, RemoteException, CustomViewException, DataAccessException
    {
        try
        {
            Row indexRow = util.getIndexInfo();
            int status = ((Integer) indexRow.get("STATUS")).intValue();
            boolean enableIncInd = ((Boolean) indexRow.get("ENABLEINCREMENTALINDEXING")).booleanValue();
            // Status 0 triggers a full crawl instead of an incremental pass, and so does an
            // application without incremental indexing, which has no mirror tables to compare;
            // startCrawling sets stopped itself.
            if (status == 0 || !enableIncInd)
            {
                startCrawling();
                return;
            }

            Long appId = (Long) indexRow.get("APPLICATIONID");
            updateStatus(appId, 3);
            IncrementalCrawler iCrawler = new IncrementalCrawler(util, appId);
            HashMap tablesMap = util.getTablesToIndex();
            List tablesToCrawl = new ArrayList(tablesMap.keySet());
            if (tablesToCrawl.size() == 0)
            {
                tablesToCrawl = util.getAllTables();
            }
            iCrawler.createTables(tablesToCrawl);
            iCrawler.populateTables(tablesToCrawl, false);
            // The tables recorded in modTables by the time this returns decide which totals
            // updateTotalWordCounts recomputes.
            iCrawler.indexChanges(tablesToCrawl, tablesMap, this);
            if (util.crawl)
            {
                updateTotalWordCounts(appId);
            }
            updateStatus(appId, 1);
        }
        catch (DataAccessException e)
        {
            throw new CrawlerException(e.getMessage(), e);
        }
        // Reached only on success; after a failure, cleanUp sets stopped.
        stopped = true;
    }

    /**
     * Entries are not deduplicated, but updateTotalWordCounts only tests membership, so a repeated
     * name has no further effect.
     */
    void addToModifiedTables(String tableName){
        modTables.add(tableName);
    }

    /********************* PRIVATE METHODS USED BY THE ABOVE METHODS *********************/


    private void constructTableDetails(HashMap tablesMap, Long appId, List ignoredTypes) throws DataAccessException, CrawlerException, RemoteException, CustomViewException
    {
        // Populates, records and indexes each configured table, or, when none are configured, each
        // table found by getTableNamesToCrawl. The loop stops early once the crawl flag is
        // cleared. Each table goes into tdMap and modTables before its columns are indexed.
        long startTime = System.currentTimeMillis();
        List tablesToCrawl = new ArrayList(tablesMap.keySet());
        if (tablesToCrawl.size() == 0)
        {
            tablesToCrawl = getTableNamesToCrawl(appId);
            logger.log(Level.FINEST,"Tables to crawl are {0}",tablesToCrawl);
        }
        int len = tablesToCrawl.size();
        startTime = util.printTime("getTableNamesToCrawl", startTime);
        TableDetails td = null;
        PopulateIndexForUnstruct unstruct = new PopulateIndexForUnstruct(util, dao);
        PopulateIndexForStruct struct = new PopulateIndexForStruct(util, dao);

        for (int tIndex = 0; tIndex < len && util.crawl; tIndex++)
        {
            String tableName = (String) tablesToCrawl.get(tIndex);
            logger.log(Level.INFO, "Table to be indexed is {0}", tableName);
            td = util.getTableDetails(tableName,true);//true-load also IndexInfo and KeyInfo
            startTime = util.printTime("getTableDetails", startTime);
            if (unstructured)
            {
                td = unstruct.populateTableDetails(td);
            }
            else if (structured)
            {
                td = struct.populateTableDetails(td);
            }
            else if (partial)
            {
                //TO BE DONE
            }
            startTime = util.printTime("populateTableDetails", startTime);
            tdMap.put(tableName, td);
            modTables.add(tableName);
            indexTables(tablesMap, td, ignoredTypes);
            startTime = util.printTime("indexTables", startTime);
        }
        // Structured relationships are derived from the details of all tables in tdMap, so they
        // run once, after the loop.
        if(structured && util.crawl)
        {
            struct.populateRelationships(tdMap.keySet().iterator(), appId);
            startTime = util.printTime("STRUCTURED:relationshipPopulation", startTime);
        }
        // When incremental indexing is enabled, IncrementalCrawler creates and populates its
        // tables for the same list crawled here. This is the same pair of steps that
        // synchronizeIndex runs later.
        boolean enableIC = ((Boolean) util.getIndexInfo().get("ENABLEINCREMENTALINDEXING")).booleanValue();
        if (enableIC && util.crawl)
        {
            IncrementalCrawler iCrawler = new IncrementalCrawler(util, appId);
            iCrawler.createTables(tablesToCrawl);
            iCrawler.populateTables(tablesToCrawl, true);
        }
    }

    /**
     * Indexes each eligible column of one table through its own temporary table, Table_<column
     * id>. IndexData fills that table, transferData copies its rows into WordOccurrences, and the
     * finally block drops the table and removes its definition whether or not indexing failed.
     * Columns named in the configuration, or of an ignored SQL type, are skipped.
     */
    private void indexTables(HashMap tablesMap, TableDetails td,List ignoredTypes) throws CrawlerException
    {
        String tableName = td.getTableName();
        List excludedColumns = (List) tablesMap.get(tableName);
        if (excludedColumns == null)
        {
            excludedColumns = new ArrayList();
        }
        List cDetails = td.getColumnDetails();
        Iterator dcit = cDetails.iterator();
        ColumnDetails cd = null;
        String tcolName = null; 
        while (dcit.hasNext() && (util.crawl))
        {
            cd = (ColumnDetails) dcit.next();
            tcolName = cd.getColumnName();
            // The configured exclusion list must hold lower-case names, because the column name is
            // lowered before the lookup.
            if (excludedColumns.contains(tcolName.toLowerCase()))
            {
                logger.log(Level.FINE,"The column {0} of table {1} is not indexed as specified in the configuration",new Object[]{tcolName,tableName});
                continue;
            }
            if(checkIfDataTypeInIgnoreList(ignoredTypes,cd.getDataType()))
            {
                continue;
            }
            int numDistinctRows = cd.getDistinctCount();
            logger.log(Level.FINEST, "Indexing {0} of {1} having {2} distinct rows" ,new Object[]{tcolName,tableName,new Integer(numDistinctRows)});
            // The column id names the temporary table and also tags the WordOccurrences rows that
            // transferData writes.
            long columnIndex = util.getColumnIndex(tableName, tcolName);
            String indexTable = new StringBuffer("Table_").append(columnIndex).toString();
            createIndexTable(indexTable);
            try
            {
                IndexData indexer = new IndexData(util);
                indexer.setIndexTable(indexTable);
                // Large columns are read in pages of 25000 distinct values with a 1-based start.
                // For 60000 values the calls use (1, 25000), (25001, 25000) and (50001, 10000).
                // When the count is an exact multiple, such as 50000, the last pass has an
                // increment of 0.
                if (numDistinctRows > 25000)
                {
                    logger.log(Level.FINER, "More than 25000 distinct columns exists in {0}.{1}", new Object[]{tableName,tcolName});
                    int llimit = 0;
                    int increment = 25000;
                    for (llimit = 0 ; llimit <= numDistinctRows; llimit += 25000)
                    {
                        increment = 25000;
                        if ((llimit+25000) > numDistinctRows)
                        {
                            increment = numDistinctRows - llimit;
                        }
                        logger.log(Level.FINER, "Processing data from {0} and increment is {1}", new Object[]{new Integer(llimit), new Integer(increment)});
                        indexer.processData(tableName, tcolName, llimit+1, increment, cd);
                    }
                }
                else
                {
                    logger.log(Level.FINER, "Less than 25000 distinct columns exists in {0}.{1}", new Object[]{tableName,tcolName});
                    // A smaller column goes in one call, with start 0 and a count one above its
                    // distinct count.
                    indexer.processData(tableName, tcolName, 0, numDistinctRows + 1, cd);
                }
                // Runs only after all pages are in the temporary table, because it counts and sums
                // the whole table.
                transferData(new Long(columnIndex));
            }
            catch (DataAccessException e)
            {
                throw new CrawlerException(e.getMessage(), e);
            }
            catch (RemoteException e)
            {
               throw new CrawlerException(e.getMessage(),e);
            }
            catch (CustomViewException e)
            {
               throw new CrawlerException(e.getMessage(),e);
            }
            finally
            {
                // The thread is switched back to the index data source so the drop runs there. An
                // exception thrown in this block replaces any exception already leaving the try.
                try
                {
                   util.setDBThreadLocal((String)util.getDefault().get("INDEXDSNAME"));
                   util.getRelationalAPI().dropTable(indexTable, false, null);
                   MetaDataUtil.removeTableDefinition(indexTable);
                }
                catch (SQLException e)
                {
                    throw new CrawlerException(e.getMessage(), e);
                }
                catch (MetaDataException e)
                {
                    throw new CrawlerException(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Builds a definition named indexTable with the same description, columns and primary-key
     * columns as WordOccurrences, and names its key indexTable_PK. It registers the definition in
     * metadata under SQLOneSearch and then creates the table in the database. indexTables later
     * undoes both steps.
     */
    private void createIndexTable(String indexTable) throws CrawlerException
    {
        try
        {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName("WordOccurrences");
            PrimaryKeyDefinition pkDef = tableDef.getPrimaryKey();
            List columnNames = tableDef.getColumnNames();
            TableDefinition indexTableDef = new TableDefinition();
            indexTableDef.setDescription(tableDef.getDescription());
            indexTableDef.setTableName(indexTable);
            indexTableDef.setDisplayName(indexTable);
            for (int i =0 ;i<columnNames.size();i++)
            {
                String colName = (String)columnNames.get(i);
                ColumnDefinition cd = tableDef.getColumnDefinitionByName(colName);
                indexTableDef.addColumnDefinition(cd);
            }
            PrimaryKeyDefinition indexPk = new PrimaryKeyDefinition();
            indexPk.setTableName(indexTable);
            indexPk.setName(new StringBuffer(indexTable).append("_PK").toString());
            List pkList = pkDef.getColumnList();
            for (int i = 0 ; i < pkList.size(); i++)
            {
                String colName = (String)pkList.get(i);
                indexPk.addColumnName(colName);
            }
            indexTableDef.setPrimaryKey(indexPk);

            MetaDataUtil.addTableDefinition("SQLOneSearch", indexTableDef);
            util.getRelationalAPI().createTable(indexTableDef, null);

        }
        catch (MetaDataException e)
        {
            throw new CrawlerException(e.getMessage(), e);
        }
        catch (SQLException e)
        {
            throw new CrawlerException(e.getMessage(), e);
        }
    }

    /**
     * Copies one column's word counts from its temporary table into WordOccurrences. A first query
     * reads the row count and the WORDCOUNT sum. The sum goes into wordCountMap before the
     * empty-table return, stored as 0 when it is null, so updateTotalWordCounts needs no further
     * query for this column.
     */
    private void transferData(Long cid) throws DataAccessException, CrawlerException, CustomViewException, RemoteException {
        long startTime = System.currentTimeMillis();
        String indexTable = new StringBuffer("Table_").append(cid.longValue()).toString();
        SelectQuery query = new SelectQueryImpl(new Table(indexTable));
        query.addSelectColumn(new Column(null,"*").count());
        query.addSelectColumn(new Column(indexTable,"WORDCOUNT").summation());
        CustomViewRequest request = util.getCustomViewRequest(query,(String)util.getDefault().get("INDEXDSNAME"));
        ViewData viewData = util.getCVManager().getData(request);
        CVTableModel model = (CVTableModel)viewData.getModel();
        int total = ((Integer)model.getValueAt(0,0)).intValue();
        Integer sum = (Integer)model.getValueAt(0,1);
        if(sum == null )
        {
            sum = new Integer(0);
        }
        wordCountMap.put(cid,sum);
        if(total == 0){
            return;
        }
        logger.log(Level.FINE, "Total rows to transfer is {0}",new Integer(total));
        startTime = util.printTime("Retreive total from Current Table",startTime );
        // Removing the higher index first keeps index 0 pointing at the remaining aggregate.
        query.removeSelectColumn(1);
        query.removeSelectColumn(0);
        query.addSelectColumn(new Column(indexTable,"WORDHASHID"));
        query.addSelectColumn(new Column(indexTable,"WORDCOUNT"));
        // Sorting by WORDHASHID gives every page the same order, so consecutive ranges neither
        // skip nor repeat rows.
        query.addSortColumn(new SortColumn(new Column(indexTable,"WORDHASHID"),true));
        // Uses the same 25000-row paging as indexTables, in word order: 60000 rows are read as
        // ranges (1, 25000), (25001, 25000) and (50001, 10000).
        if (total > 25000)
        {
            int llimit = 0;
            int increment = 25000;
            for (llimit = 0 ; llimit <= total; llimit += 25000)
            {
                increment = 25000;
                if ((llimit+25000) > total)
                {
                    increment = total - llimit;
                }
                query.setRange(new Range(llimit+1, increment));
                processQuery(cid,query);
            }
        }
        else
        {
            // A table of up to 25000 rows is read in one range starting at 0.
            query.setRange(new Range(0, total));
            processQuery(cid,query);
        }
        startTime = util.printTime("Transfer from Current Table",startTime );
    }

    /**
     * Runs one page of the query against the index data source and writes each result row to
     * WordOccurrences with the column id. Column 0 is read as WORDHASHID and column 1 as
     * WORDCOUNT, matching the select order set in transferData.
     */
    private void processQuery(Long cid, SelectQuery query) throws DataAccessException, CrawlerException, CustomViewException, RemoteException
    {
        long startTime = System.currentTimeMillis();
        CustomViewRequest request = util.getCustomViewRequest(query,(String)util.getDefault().get("INDEXDSNAME"));
        ViewData viewData = util.getCVManager().getData(request);
        CVTableModel model = (CVTableModel)viewData.getModel();
        int rowCount = model.getRowCount();
        startTime = util.printTime("Get Data from Current Table",startTime );
        DataObject addDo = DataAccess.constructDataObject();
        for (int i = 0; i < rowCount;i++)
        {
            Row row = new Row("WordOccurrences");
            row.set("WORDHASHID",(Integer)model.getValueAt(i,0));
            row.set("WORDCOUNT",(Integer)model.getValueAt(i,1));
            row.set("COLUMNID",cid);
            addDo.addRow(row);
            // Flushes whenever i is a multiple of 1000. For 2500 rows, the writes hold row 0
            // alone, then rows 1 to 1000, then rows 1001 to 2000, and the add after the loop
            // writes rows 2001 to 2499.
            if((i % 1000) == 0)
            {
                addToDatabase(addDo);
                addDo = DataAccess.constructDataObject();
            }
        }
        // Also runs with an empty batch, for example when rowCount is 0 or 1001.
        addToDatabase(addDo);
    }

    private void addToDatabase(DataObject addDo) throws DataAccessException, RemoteException {
        util.getPurePersistence().add(addDo);
    }

    /**
     * Indexes only the data carried in ndao: its recorded operations when it has any, otherwise
     * every row present. Word counts go straight into WordOccurrences. Afterwards the helper's
     * connection is reset from SearchIndexInfo and this application's row, the same pair the
     * constructor used.
     */
    private void indexTables(HashMap tablesMap, TableDetails td, DataObject ndao,List ignoredTypes) throws DataAccessException, CrawlerException , RemoteException
    {
        String tableName = td.getTableName();
        List excludedColumns = (List) tablesMap.get(tableName);
        if (excludedColumns == null)
        {
            excludedColumns = new ArrayList();
        }
        List actionInfo = ndao.getOperations();
        int numActions = actionInfo.size();
        if (numActions > 0)
        {
            indexByIteratingActions(td, actionInfo, excludedColumns, ignoredTypes);
        }
        else
        {
            indexByIteratingRows(td, ndao,excludedColumns,ignoredTypes);
        }
        DataObject destDao = util.getCachedPersistence().get("SearchIndexInfo", (Row) null);
        Row iRow = destDao.getFirstRow("SearchIndexInfo");
        Row searchRow = dao.getFirstRow("AppIndexingInfo");
        util.setConnection(iRow, searchRow); //To reset the database to search configuratiion
    }

    /**
     * Counts each distinct non-null value per eligible column, compared as lower-cased strings,
     * and passes the values and counts to IndexData. For rows holding "Red", "red" and "Blue", the
     * lists become [red, blue] and [2, 1]. Each value is found by a linear search of the list.
     * Unlike the full crawl, this loop does not check the crawl flag.
     */
    void indexByIteratingRows(TableDetails td, DataObject ndao, List excludedColumns, List ignoredTypes) throws DataAccessException, CrawlerException, RemoteException
    {

        String tableName = td.getTableName();
        List cDetails = td.getColumnDetails();
        Iterator dcit = cDetails.iterator();
        while (dcit.hasNext())
        {
            // A fresh IndexData for each column writes directly to WordOccurrences, not to a
            // temporary table.
            IndexData indexer = new IndexData(util);
            indexer.setIndexTable("WordOccurrences");
            ColumnDetails cd = (ColumnDetails) dcit.next();
            String tcolName = cd.getColumnName();
            if (excludedColumns.contains(tcolName.toLowerCase()))
            {
                logger.log(Level.FINE,"The column {0} of table {1} is not indexed as specified in the configuration",new Object[]{tcolName,tableName});
                continue;
            }
            if(checkIfDataTypeInIgnoreList(ignoredTypes,cd.getDataType()))
            {
                continue;
            }
            List values = new ArrayList();
            List wCount = new ArrayList();
            Iterator it = ndao.getRows(tableName);
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                Object obj = row.get(tcolName);
                if(obj != null)
                {
                    String value = obj.toString().toLowerCase();
                    if (!values.contains(value))
                    {
                        values.add(value);
                        wCount.add(new Integer(1));
                    }
                    else
                    {
                        int index = values.indexOf(value);
                        int wc = ((Integer)wCount.get(index)).intValue();
                        wCount.set(index,new Integer(wc + 1));
                    }
                }
            }
            indexer.processData(tableName,tcolName,values,wCount,cd);
        }
    }

    /**
     * Builds, for each eligible column, a map from lower-cased value to occurrence count over the
     * actions on this table, then hands the maps to executeActions. Inserts count every eligible
     * column of the new row, while updates count only the new values of changed columns. Deletes
     * are only logged, and nothing is removed from the index.
     */
    private void indexByIteratingActions(TableDetails td, List actionInfo, List excludedColumns, List ignoredTypes) throws DataAccessException, CrawlerException, RemoteException
    {
        String tableName = td.getTableName();
        List columnDetails = td.getColumnDetails();
        HashMap columnMap = new HashMap();
        int colSize = columnDetails.size();
        // Only columns that pass the exclusion and data-type checks get a value map, so later
        // lookups return null for the rest.
        for (int i = 0; i < colSize; i++)
        {
            ColumnDetails cd = (ColumnDetails)columnDetails.get(i);
            String colName = cd.getColumnName();
            if (!excludedColumns.contains(colName.toLowerCase()) && (!checkIfDataTypeInIgnoreList(ignoredTypes,cd.getDataType())))
            {
                columnMap.put(colName,new HashMap());
            }
        }
        logger.log(Level.FINEST, "Column map constructed for table {0} is {1}", new Object[]{tableName,columnMap});

        int numActions = actionInfo.size();
        for (int i = 0; i < numActions; i++)
        {
            ActionInfo aInfo = (ActionInfo)actionInfo.get(i);
            int operation = aInfo.getOperation();
            Row row = aInfo.getValue();
            // Actions on other tables in the same DataObject are ignored here; each table is
            // handled by its own call.
            if (row.getTableName().equals(tableName))
            {
                List columns = row.getColumns();
                // 1 = insert, 2 = update, 3 = delete
                if (operation == 1)
                {
                    logger.log(Level.FINER, "Row inserted is {0}",row);
                    Iterator colIt = columnMap.keySet().iterator();
                    while (colIt.hasNext())
                    {
                        String colName = (String)colIt.next();
                        HashMap valueMap = (HashMap)columnMap.get(colName);
                        Object obj = row.get(colName);
                        if(valueMap != null)
                        {
                            fillValue(valueMap, obj);
                        }
                    }
                }
                else if (operation == 2)
                {
                    logger.log(Level.CONFIG, "Row updated is {0}",row);
                    List colIndices = row.getChangedColumnIndices();
                    for (int j = 0; j < colIndices.size(); j++)
                    {
                        int colIndex = ((Integer)colIndices.get(j)).intValue();
                        Object obj = row.get(colIndex);
                        // Changed column index 3, for example, maps to columns.get(2).
                        String colName = (String)columns.get(colIndex - 1); //As columns start from one
                        logger.log(Level.FINEST, "Column modified is {0} and new value is {1}", new Object[]{colName,obj});
                        HashMap valueMap = (HashMap)columnMap.get(colName);
                        if(valueMap != null)
                        {
                            fillValue(valueMap, obj);
                        }
                    }
                }
                else if (operation == 3)
                {
                    logger.log(Level.CONFIG, "Row deleted is {0}",row);
                }
            }
        }
        logger.log(Level.FINER, "Hashmap of values to be indexed is {0} ",columnMap);
        executeActions(td, columnMap);
    }

    /**
     * Adds one occurrence of obj's lower-cased string form; a null value is not counted. Calling
     * it with 5 and then 5 again leaves {"5"=2}.
     */
    private void fillValue(HashMap valueMap, Object obj)
    {
        if(obj != null)
        {
            String value = obj.toString().toLowerCase();
            Integer wc = (Integer) valueMap.get(value);
            if(wc != null)
            {
                valueMap.put(value,new Integer(wc.intValue()+1));
            }
            else
            {
                valueMap.put(value, new Integer(1));
            }
        }
    }

    /**
     * Turns each column's value map into parallel lists for IndexData. Because keySet and values
     * come from the same unmodified HashMap, the two lists line up index by index. A column with
     * no values makes no call.
     */
    private void executeActions(TableDetails td, HashMap columnMap) throws DataAccessException, CrawlerException, RemoteException
    {
        IndexData indexer = new IndexData(util);
        indexer.setIndexTable("WordOccurrences");
        String tableName = td.getTableName();
        Iterator colIt = columnMap.keySet().iterator();
        while (colIt.hasNext())
        {
            String tcolName = (String)colIt.next();
            HashMap valueMap = (HashMap)columnMap.get(tcolName);
            List values = new ArrayList(valueMap.keySet());
            List wCount = new ArrayList(valueMap.values());
            ColumnDetails cd = td.getColumnDetails(tcolName);
            if (values.size() > 0)
            {
                indexer.processData(tableName,tcolName,values,wCount,cd);
            }
        }
    }


    /**
     * Lists tables from JDBC metadata for the helper's user name, with the thread switched to
     * APPDSNAME for the read. Names ending in _m, in any case, are skipped, as are names in the
     * helper's index-table list compared in lower case. Each remaining name is mapped to its
     * defined table name; a name with no definition is logged and left out. The thread is set back
     * to INDEXDSNAME before returning.
     */
    private List getTableNamesToCrawl(Long appId) throws CustomViewException, RemoteException, CrawlerException
    {
        long startTime = System.currentTimeMillis();
        List indexedTables = new ArrayList();
        startTime = util.printTime("getCrawledTableNames",startTime );
        List indexTables = util.getIndexTables();
        startTime = util.printTime("getIndexTables",startTime );
        List allTableNames = new ArrayList();
        ResultSet rs = null;
        try
        {
            DBThreadLocal.set((String)util.getIndexInfo().get("APPDSNAME"));
            rs = util.getMetaData().getTables(null, util.getUserName(), null, new String[]
                    {
                        "TABLE"
                    });
            while (rs.next())
            {
                String tableName = rs.getString("TABLE_NAME");
                if (tableName.toLowerCase().endsWith("_m") || indexedTables.contains(tableName))
                {
                    continue;
                }
                if (indexTables.contains(tableName.toLowerCase()))
                {
                    continue;
                }
                try
                {
                    String definedTableName = MetaDataUtil.getDefinedTableName(tableName);
                    allTableNames.add(definedTableName);
                }
                catch(MetaDataException me)
                {
                    logger.log(Level.WARNING , "Table with this name does not exist");
                }
            }
            DBThreadLocal.set((String)util.getDefault().get("INDEXDSNAME"));
            return allTableNames;
        }
        catch (SQLException e)
        {
            throw new CrawlerException(e.getMessage(),e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CrawlerException(e.getMessage(),e);
        }
        finally
        {
            // The result set is closed on every path, and a failure while closing is ignored.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException e)
            {
                //no need for any action here
            }
        }
    }

    /**
     * Reads the distinct TABLENAME values in ColumnIndex for the application, which are the tables
     * that already have column ids, in the order the view returns them.
     */
    private List getCrawledTableNames(Long appId) throws CustomViewException, RemoteException, DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(new Table("ColumnIndex"));
        Column selectCol = new Column("ColumnIndex","TABLENAME").distinct();
        query.addSelectColumn(selectCol);
        query.setCriteria(new Criteria(new Column("ColumnIndex","APPLICATIONID"),appId,0));
        query.setRange(new Range(1,0));
        logger.log(Level.FINEST, "Query for getting the existing tableNames is {0}",query);
        CustomViewRequest request = util.getCustomViewRequest(query ,null);
        ViewData viewData = util.getCVManager().getData(request);
        CVTableModel model = (CVTableModel)viewData.getModel();
        int rowCount = model.getRowCount();
        ArrayList indexedTables = new ArrayList();
        for (int i = 0; i < rowCount; i++)
        {
            String tableName = (String)model.getValueAt(i,0);
            indexedTables.add(tableName);
        }
        logger.log(Level.FINEST, "The tableNames that are already crawled are {0}",indexedTables);
        return indexedTables;
    }

    /**
     * RankTables works from tdMap, so the weights cover only the tables gathered in this run.
     * Nothing is done once the crawl flag is cleared.
     */
    private void calculateTableWeights(Long appId) throws DataAccessException, CustomViewException, RemoteException, CrawlerException
    {
        if (util.crawl)
        {
            RankTables rTables = new RankTables(util);
            rTables.setTableDetails(tdMap);
            rTables.calculateTableWeights(appId);
        }
    }

    /**
     * Stores the total from util.getWordCount as one DatabaseWordCount row, with the long cast to
     * int for WORDCOUNT. startCrawling deletes the application's earlier rows before this runs.
     * Unlike the other final steps, it does not check the crawl flag.
     */
    private void calculateDBWordCount(Long appId) throws DataAccessException, RemoteException, CustomViewException
    {
        long count = util.getWordCount(appId);
        Row row = new Row("DatabaseWordCount");
        row.set("APPLICATIONID", appId);
        row.set("WORDCOUNT", new Integer((int) count));
        DataObject dbDo = DataAccess.constructDataObject();
        dbDo.addRow(row);
        util.getPersistence().add(dbDo);
    }

    private void setDBThreadLocal(String dsName)
    {
        DBThreadLocal.set(dsName);
        logger.log(Level.FINEST, "DB Thread Local is set to {0}", dsName);
    }

    /**
     * Makes sure every configured table, or every table from getAllTables when none are
     * configured, has an entry in tdMap, loading missing ones with index and key info. Structured
     * applications then get schema relationships from the structured populator. Any application
     * with a RelFinderConfig row also gets surrogate key analysis, followed by dominance and
     * foreign-key marking; unlike startCrawling, this step does not check the crawl flag.
     */
    private void populateRelationships(Row row, String dsName, Long appId) throws DataAccessException, RemoteException, CustomViewException, CrawlerException
    {

        HashMap tablesMap = util.getTablesToIndex();
        List tablesToCrawl = new ArrayList(tablesMap.keySet());
        if (tablesToCrawl.size() == 0)
        {
            tablesToCrawl = util.getAllTables();
        }
        int len = tablesToCrawl.size();
        TableDetails td = null;
        PopulateIndexForUnstruct unstruct = new PopulateIndexForUnstruct(util, dao);
        PopulateIndexForStruct struct = new PopulateIndexForStruct(util, dao);
       
        for (int tIndex = 0; tIndex < len; tIndex++)
        {
            String tableName = (String) tablesToCrawl.get(tIndex);
            logger.log(Level.INFO, "Table to be indexed is {0}", tableName);
            td = (TableDetails) tdMap.get(tableName);
            if (td == null)
            {
                td = util.getTableDetails(tableName,true);
                tdMap.put(tableName, td);
            }
        }

        logger.log(Level.FINEST, "TDMap constructed is {0}", tdMap);
        if (structured)
        {
            struct.populateRelationships(tdMap.keySet().iterator(), appId);
        }
        Row rfcRow = new Row("RelFinderConfig");
        rfcRow.set("APPLICATIONID", row.get("APPLICATIONID"));
        Iterator rfcIt = dao.getRows("RelFinderConfig", rfcRow);
        if (rfcIt.hasNext())
        {
            logger.log(Level.FINE, "Started finding relationship between keys for {0}", row.get("APPLICATIONNAME"));
            SurrogateKeyRelFinder surrKeys = new SurrogateKeyRelFinder(util, dao);
            surrKeys.setTableDetails(tdMap);
            surrKeys.analyzeTables(appId, dsName);
            unstruct.assignDominant(appId, tdMap);
            unstruct.fillFKAndNullableType(tdMap);
        }

    }


    /**
     * Inserts before the first mark that is less than or equal to the new one, so marks stay in
     * descending order and a tie puts the newer table first. Inserting 3 into [5, 3] gives [5, 3,
     * 3], with the new name at index 1. tNames moves in step.
     */
    private void sortAndInsert(String tableName, float mark)
    {

        //Do a linear search to insert in the right place of the array
        //means binary search which needs the array to be initialized first cannot
        //be used here

        boolean inserted = false;
        float tempMark = 0;
        for (int i = 0; i < marks.size(); i++)
        {
            tempMark = ((Float) marks.get(i)).floatValue();
            if (mark >= tempMark)
            {
                marks.add(i, new Float(mark));
                tNames.add(i, tableName);
                inserted = true;
                break;
            }
        }
        if (!inserted)
        {
            marks.add(new Float(mark));
            tNames.add(tableName);
        }
    }

    /**
     * Writes one TableWeight row per entry in tNames, all in a single add. Rank is i + 1, so the
     * highest mark gets rank 1. Dominance, row count and column count come from tdMap, and details
     * are loaded for any table not already there.
     */
    private void populateTableWeights(String dsName) throws DataAccessException, CustomViewException, RemoteException, CrawlerException
    {

        String tableName = null;
        int colCount = 0;
        DataObject twdao = DataAccess.constructDataObject();
        for (int i = 0; i < tNames.size(); i++)
        {
            tableName = (String) tNames.get(i);
            TableDetails td = (TableDetails) tdMap.get(tableName);
            if (td == null)
            {
                td = util.getTableDetails(tableName,true);
                tdMap.put(tableName, td);
            }
            colCount = getColumnCount(td);
            Row row = new Row("TableWeight");
            row.set("DSNAME", dsName);
            row.set("TABLENAME", tableName);
            row.set("ISDOMINANT", new Integer(td.getDominant()));
            row.set("TABLEMARKS", marks.get(i));
            row.set("TABLERANK", new Integer(i + 1));
            row.set("NUMBEROFROWS", new Long(td.getRowCount()));
            row.set("NUMBEROFCOLS", new Integer(colCount));
            twdao.addRow(row);
        }
        long startTime = System.currentTimeMillis();
        util.getPersistence().add(twdao);
        startTime = util.printTime("populateTableWeights:DAADD",startTime);


    }

    void cleanUp() throws CrawlerException
    {
        // A crawl that failed ends here too, so a stop request waiting for it returns.
        stopped = true;
        // From here on dao, tNames and marks are null, so any method that reads them fails.
        dao = null;
        tNames = null;
        marks = null;
        util.cleanUp();
    }
    /**
     * Removes the application's old index data in a fixed order: WordOccurrences rows for every
     * column id the helper reports, then the application's ColumnIndex rows, and only then the
     * helper's maps. With 250 ids, the batches are [0, 100), [100, 200) and [200, 250); an empty
     * id list skips the loop.
     */
    private void cleanUpColumnIndex(Long applicationId) throws DataAccessException, RemoteException
    {
        List cids = util.getAllCids();
        int startIndex = 0;
        int endIndex = 100;
        int max = cids.size();
        // delete word occurrences in batches of 100 column ids
        while (startIndex < max)
        {
            if (endIndex > max)
            {
                endIndex = max;
            }
            List subList = cids.subList( startIndex,endIndex);
            Criteria woCriteria = new Criteria(new Column("WordOccurrences", "COLUMNID"), subList.toArray(), 8);
            util.getPurePersistence().delete(woCriteria);
            startIndex += 100;
            endIndex += 100;
        }
        util.getPurePersistence().delete(new Criteria(new Column("ColumnIndex","APPLICATIONID"),applicationId,0));
        util.clearMaps();
    }

    /**
     * Returns true only if every column has a column id, where -1 means none. A table with no
     * columns counts as indexed.
     */
    private boolean isAlreadyIndexed(TableDetails td)
    {
        List columnDetails = td.getColumnDetails();
        String tableName = td.getTableName();
        for (int i=0;i<columnDetails.size();i++)
        {
            ColumnDetails cd = (ColumnDetails)columnDetails.get(i);
            String columnName = cd.getColumnName();
            long cid=util.getColumnIndex(tableName, columnName);
            if (cid==-1)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A table counts as keyed only if the helper's PK map holds a non-empty column list for it.
     */
    private boolean isPKAlreadyExists(String tableName)
    {
        List pkCols= (List) util.getPKMap().get(tableName);
        if(pkCols==null || pkCols.size()==0)
        {
            return false;
        }
        return true;
    }

    private int getColumnCount(TableDetails td)
    {
        List columnDetails = td.getColumnDetails();
        return columnDetails.size();
    }

    /**
     * Scores a table at four points per unique column plus one per non-null column, divided by the
     * column count. With 5 columns, 1 unique and 3 not null, the score is (4 + 3) / 5 = 1.4. The
     * float cast makes the division fractional, and a table with no columns gives NaN.
     */
    private float getTableStrengthRatio(TableDetails td)
    {
        List columnDetails = td.getColumnDetails();
        int numUnique = 0;
        int numNotNull = 0;
        int numColumns = columnDetails.size();
        for (int i = 0; i < numColumns; i++)
        {
            ColumnDetails cd = (ColumnDetails) columnDetails.get(i);
            if (cd.isUnique())
            {
                numUnique++;
            }
            if (!cd.isNullable())
            {
                numNotNull++;
            }
        }
        logger.log(Level.FINEST, "Number of Columns, Unique Columns and Not Null Columns in table {0} is {1},{2},{3}", new Object[]{td.getTableName(),new Integer(numColumns),new Integer(numUnique),new Integer(numNotNull)});
        return (float) ((4 * numUnique) + (numNotNull)) / numColumns;
    }

    /**
     * Selects all columns of AppIndexingInfo for appName, joined on APPLICATIONID with
     * AppScheduleInfo, KeyFinderConfig, RelFinderConfig and DataTypeToIgnore. Later getRows calls
     * on those tables therefore read from this one DataObject.
     */
    private DataObject getApplicationDataObject(String appName) throws DataAccessException, RemoteException
    {
        SelectQuery query = new SelectQueryImpl(new Table("AppIndexingInfo"));
        String[] joinCol = new String[]
        {
            "APPLICATIONID"
        };
        query.addJoin(new Join("AppIndexingInfo", "AppScheduleInfo", joinCol, joinCol, 1));
        query.addJoin(new Join("AppIndexingInfo", "KeyFinderConfig", joinCol, joinCol, 1));
        query.addJoin(new Join("AppIndexingInfo", "RelFinderConfig", joinCol, joinCol, 1));
        query.addJoin(new Join("AppIndexingInfo", "DataTypeToIgnore", joinCol, joinCol, 1));
        query.addSelectColumn(new Column(null, "*"));
        query.setCriteria(new Criteria(new Column("AppIndexingInfo", "APPLICATIONNAME"), appName, 0));
        return util.getCachedPersistence().get(query);
    }

    private void updateStatus(Long appId, int status) throws DataAccessException, RemoteException
    {
        UpdateQuery uquery = new UpdateQueryImpl("AppIndexingInfo");
        uquery.setCriteria(new Criteria(new Column("AppIndexingInfo", "APPLICATIONID"), appId, 0));
        uquery.setUpdateColumn("STATUS", new Integer(status));
        util.getPersistence().update(uquery);
    }

    /**
     * Maps each DATATYPE name to the static field of java.sql.Types with exactly that name, so
     * "BLOB" maps to Types.BLOB. One unknown name makes the whole call fail with CrawlerException.
     */
    List getDataTypesToIgnore() throws DataAccessException, CrawlerException
    {
        Iterator dit = dao.getRows("DataTypeToIgnore");
        List ignoredTypes = new ArrayList();
        Class c = Types.class;
        while (dit.hasNext())
        {
            Row dRow = (Row) dit.next();
            String cType = (String)dRow.get("DATATYPE");
            try
            {
                Field f = c.getDeclaredField(cType);
                ignoredTypes.add(f);
            }
            catch (NoSuchFieldException e)
            {
                throw new CrawlerException("Incorrect DataType specified" + e.getMessage(), e);
            }
        }
        logger.log(Level.FINEST , "Datatypes to be ignored are {0}",ignoredTypes);
        return ignoredTypes;
    }

    /**
     * Compares the column's JDBC type code with each ignored field's static int value, skipping
     * any field that cannot be read. An empty list ignores nothing.
     */
    private boolean checkIfDataTypeInIgnoreList(List ignoredTypes,int dataType)
    {
        for (int j = 0; j < ignoredTypes.size(); j++)
        {
            Field tempf = (Field) ignoredTypes.get(j);
            try
            {
                if (dataType == tempf.getInt(null))
                {
                    return true;
                }
            }
            catch(IllegalAccessException e)
            {
                continue;
            }
        }
        return false;
    }

    /**
     * Sets TOTALWORDS on each ColumnIndex row of the application. The count comes from
     * wordCountMap when transferData recorded one. Otherwise, for tables in modTables only, it is
     * the WORDCOUNT sum in WordOccurrences for that column id. Rows of other tables are left
     * unchanged.
     */
    private void updateTotalWordCounts(Long appId) throws DataAccessException, CustomViewException, RemoteException {
        logger.log(Level.FINER,"Tables to update are {0} ", modTables);
        logger.log(Level.FINER,"Tables words count are {0}",wordCountMap);
        SelectQuery ciquery = new SelectQueryImpl(new Table("ColumnIndex"));
        ciquery.addSelectColumn(new Column(null,"*"));
        ciquery.setCriteria(new Criteria(new Column("ColumnIndex","APPLICATIONID"),appId,0));
        DataObject ciDo = util.getCachedPersistence().get(ciquery);
        Iterator ciIt = ciDo.getRows("ColumnIndex");
        int count = 0;
        while(ciIt.hasNext() && util.crawl){
            Row ciRow = (Row)ciIt.next();
            Long cid = (Long)ciRow.get("COLUMNID");
            Integer wordCount = (Integer)wordCountMap.get(cid);
            if(wordCount == null){
                String tableName = (String)ciRow.get("TABLENAME");
                if(!modTables.contains(tableName)){
                    continue;
                }
                SelectQuery query = new SelectQueryImpl(new Table("WordOccurrences"));
                query.addSelectColumn(new Column("WordOccurrences","WORDCOUNT").summation());
                query.setCriteria(new Criteria(new Column("WordOccurrences","COLUMNID"),cid,0));
                query.setRange(new Range(1,0));
                CustomViewRequest request = util.getCustomViewRequest(query,null);
                ViewData viewData = util.getCVManager().getData(request);
                CVTableModel model = (CVTableModel)viewData.getModel();
                int rowCount = model.getRowCount();
                if (rowCount != 0) {
                    wordCount = (Integer)model.getValueAt(0,0);
                    logger.log(Level.FINER, "Total words for ColumnID {0} is {1}", new Object[]{cid,wordCount});
                }
            }
            // Also covers a sum query that returns a row holding null, which is stored as 0.
            if (wordCount == null) {
                wordCount = new Integer(0);
            }
            ciRow.set("TOTALWORDS",wordCount);
            count++;
            ciDo.updateRow(ciRow);
            // Every 100 changed rows are written, and the returned DataObject replaces ciDo. The
            // update after the loop writes the rest, including when a stop ended the loop early.
            if((count % 100) == 0){
                ciDo = util.getPersistence().update(ciDo);
            }
        }
        util.getPersistence().update(ciDo);
    }
    
}
