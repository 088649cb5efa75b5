package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.ejb.EJBRemoteCustomViewManagerHome;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.adventnet.sqlone.search.dbcrawler.CrawlerException;
import com.adventnet.sqlone.search.util.StopWords;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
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

/** This class provides the indexer with utility methods to retrieve
 * all neccessary details to crawl the database to collect the words.
 * <P>
 * This class looks up the EJB server for required references (objects of EJB
 * that holds connection to the database).
 *
 */

class CrawlerUtility {

    private String className = CrawlerUtility.class.getName();
    private Logger logger = Logger.getLogger(className);
    private Connection icon = null;
    private Connection con = null;
    private DatabaseMetaData dbMeta = null;

    private PersistenceRemote persistence = null;
    private PersistenceRemote persistenceLite = null;
    private PersistenceRemote cachedPersistence = null;
    private CustomViewManager cvMgr = null;
    private CustomViewManager tvMgr = null;
    private RelationalAPI relApi = RelationalAPI.getInstance();

    private HashMap colIndexMap = new HashMap();
    private HashMap cidMap = new HashMap();
    private HashMap pkMap = new HashMap();
    private StopWords stopWords = null;

    private Row indexRow = null;
    private Row defaultRow = null;
    private String userName = null;
    private DataObject appDo = null;
    private HashMap vocabularyMap = new HashMap();
    volatile boolean crawl = true;
    boolean partialSearch = false;

    /** Creates a new instance of CrawlerUtility */
    CrawlerUtility() throws CrawlerException {
		stopWords = new StopWords();
        lookUpPersistence();
        lookUpCVManager();
    }

    private void lookUpPersistence() throws CrawlerException {
        try {
            InitialContext context = new InitialContext();
            // Three separate beans are created for the plain, pure and cached lookups. Any lookup
            // or create failure is rethrown as CrawlerException.
            PersistenceRemoteHome prHome = (PersistenceRemoteHome)context.lookup("Persistence");
            persistence = prHome.create();
            PersistenceRemoteHome prLtHome = (PersistenceRemoteHome)context.lookup("PurePersistenceLite");
            persistenceLite  = prLtHome.create();
            PersistenceRemoteHome cachedPerHome = (PersistenceRemoteHome)context.lookup("CachedPersistence");
            cachedPersistence = cachedPerHome.create();
        } catch(NamingException e) {
            throw new CrawlerException("Exception looking up Persistence "+e.getMessage(), e);
        }catch(RemoteException e) {
            throw new CrawlerException("Exception looking up Persistence "+e.getMessage(), e);
        }
        catch(CreateException e) {
            throw new CrawlerException("Exception looking up Persistence "+e.getMessage(), e);
        }
    }

    private void lookUpCVManager() throws CrawlerException {
        try {
            // Managers that already exist are kept, so only the missing ones are looked up.
            if(cvMgr == null) {
                InitialContext context = new InitialContext();
                EJBRemoteCustomViewManagerHome cvMgrHome = (EJBRemoteCustomViewManagerHome)context.lookup("MDSTableViewManager");
                cvMgr = cvMgrHome.create();
            }
            if(tvMgr == null) {
                InitialContext context = new InitialContext();
                EJBRemoteCustomViewManagerHome cvMgrHome = (EJBRemoteCustomViewManagerHome)context.lookup("TableViewManager");
                tvMgr = cvMgrHome.create();
            }
        } catch(NamingException e) {
            throw new CrawlerException("Exception looking up CustomView Manager "+e.getMessage(), e);
        }catch(RemoteException e) {
            throw new CrawlerException("Exception looking up CustomView Manager "+e.getMessage(), e);
        }
        catch(CreateException e) {
            throw new CrawlerException("Exception looking up CustomView Manager "+e.getMessage(), e);
        }catch(CustomViewException e) {
            throw new CrawlerException("Exception looking up CustomView Manager "+e.getMessage(), e);
        }
    }

    /** Returns persistence of applications default data source
     *
     *@return PersistenceRemote object of default data source
     */
    PersistenceRemote getPersistence() {
        return persistence;
    }

    /** Returns persistence of application default data source
     *
     *@return PersistenceRemote object which has not cached values
     */
    PersistenceRemote getPurePersistence() {
        return persistenceLite;
    }

    /** Returns persistence of application default data source with cached values
     *
     *@return PersistenceRemote object with cached values
     **/
    PersistenceRemote getCachedPersistence() {
        return cachedPersistence;
    }

    /** Returns CustomView manager of applications default data source
     *
     *@return CustomViewManager object used to get data from default data source
     */
    CustomViewManager getCVManager() {
        return cvMgr;
    }

    /** Returns TableViewManager object used to get queries
     * on specified application datasource
     *
     *@return TableViewManager manager for application data source
     */
    CustomViewManager getTableViewManager() {
        return tvMgr;
    }

    /** Sets the DataObject that contains Application Info
     * for the application for which crawling has to be done
     *
     *@param appDo DataObject of the application to traverse for
     */
    void setAppDataObject(DataObject appDo) {
        this.appDo = appDo;
    }

    /** Closes any existing connections and opens connections to the
     * application data source and the index data source
     *
     *@param iRow default row containing the index data source name
     *@param searchRow search application row containing the application data source name
     *@throws CrawlerException if there is any problem in making connection with the data source
     */
    void setConnection(Row iRow, Row searchRow) throws CrawlerException {
        try {
            // Old connections are closed before new ones are opened, so repeated calls do not leak
            // connections.
            if(icon != null) {
                icon.close();
            }
            if(con != null) {
                con.close();
            }
            // The index row must be set before the connections are opened; getTableDetails and
            // getRowCount read APPDSNAME from it.
            setIndexRow(searchRow);
            setDefaultRow(iRow);
            // getConnection also sets the thread-local data source, so after these two calls it
            // points at the index data source. The explicit set below still makes that explicit.
            con = getConnection((String)searchRow.get("APPDSNAME"));
            icon = getConnection((String)iRow.get("INDEXDSNAME"));
            dbMeta = con.getMetaData();
            // The user name is read only when the connection has no catalog. Otherwise it is
            // null, whatever an earlier connection gave. It later narrows the schema in
            // getAllTables.
            userName = null;
            if(con.getCatalog() == null) {
                userName = dbMeta.getUserName();
            }
            logger.log(Level.FINER, "User name set in CrawlerUtility is {0} ", userName);
            setDBThreadLocal((String)iRow.get("INDEXDSNAME"));
        } catch (SQLException e) {
            throw new CrawlerException("Exception inside setConnection ", e);
        }
    }

    /** Returns the connection for the specified data source name
     * @param dsName name of datasource
     * @return Connection for the specified data source
     */
    Connection getConnection(String dsName) throws CrawlerException {
        try {
            setDBThreadLocal(dsName);
            return RelationalAPI.getInstance().getConnection();
        } catch (SQLException e) {
            throw new CrawlerException(e.getMessage(), e);
        }
    }

    /** Set the specified datasource name in the threadlocal
     *
     *@param dsName name of datasource
     */
    void setDBThreadLocal(String dsName) {
        DBThreadLocal.set(dsName);
    }

    private void setIndexRow(Row row) {
        indexRow = row;
        // ENABLEPARTIALSEARCH is unboxed, so a row with a null value here throws
        // NullPointerException.
        partialSearch = (Boolean)indexRow.get("ENABLEPARTIALSEARCH");
    }

    private void setDefaultRow(Row row) {
        defaultRow = row;
    }

    /** Return the connection to data source used to traverse
     *
     *@return Connection to the data source
     */
    Connection getConnection() {
        return con;
    }

    /** Returns connection to the index data source
     *
     *@return Connection object to the index data source
     */
    Connection getIndexDBConnection() {
        return icon;
    }

    /** Returns RelationalAPI object
     *
     *@return RelationalAPI object
     */
    RelationalAPI getRelationalAPI() {
        return relApi;
    }

    /** Returns meta data information for the database
     *
     *@return DatabaseMetaData object
     */
    DatabaseMetaData getMetaData() {
        return dbMeta;
    }

    /** Returns the user name with which connection is made
     *
     *@return userName user name ofconnection
     */
    String getUserName() {
        return userName;
    }

    /** Returns the HashMap containing mapping of table names and
     * their PK column names
     *
     *@return HashMap
     */
    HashMap getPKMap() {
        return pkMap;
    }

    /** Adds the given table names and their pks to the pk map
     *
     *@param tableName    name of the table
     *@param pks          list of pk columns
     */
    void addToPKMap(String tableName, List pks) {
        // An existing list for the table is replaced, not merged.
        pkMap.put(tableName, pks);
    }

    /** Returns information about the application for which crawling has to be done
     *
     *@return Row representation of applications details
     */
    Row getIndexInfo() {
        return indexRow;
    }

    /** Return default data source details
     *
     *@return Row representation of default data source details
     */
    Row getDefault() {
        return defaultRow;
    }

    /** Adds the table name, column name and the corresponding column id information into the hashmap
     *
     *@param tableName the name of the table
     *@param columnName the name of the column
     *@param cId the column id associated with the corresponding combination of table and column name.
     */
    void setColumnIndex(String tableName, String columnName, Long cId) {
        // Both maps are written together so column id and "table.column" can be looked up in
        // either direction. For example, ("Orders", "CUSTID", 7) maps "Orders.CUSTID" to 7 and 7
        // back to "Orders.CUSTID".
        colIndexMap.put(tableName+"."+columnName, cId);
        cidMap.put(cId, tableName+"."+columnName );
    }

    /** Retrieves the column id corresponding to the table name and column name specified
     *
     *@param tableName the name of the table
     *@param columnName the name of the column
     *
     *@return the column id, or -1 if none is known
     */
    long getColumnIndex(String tableName, String columnName) {
        Long columnId = (Long)colIndexMap.get(tableName + "." + columnName);
        // -1 is returned for a table and column pair that has no loaded id.
        if (columnId != null) return columnId.longValue();
        else return -1;
    }

    /** Retrieves the name of the table corresponding to the column id given
     *
     *@param cid the column id
     *
     *@return the name of the table
     */
    String getTableName(long cid){
        // For an id that was never loaded, tCol is null and the tokenizer throws
        // NullPointerException. The split is at the first dot, so this relies on table names
        // holding no dot.
        String tCol = (String)cidMap.get(new Long(cid));
        StringTokenizer tokenizer = new StringTokenizer(tCol, ".");
        return tokenizer.nextToken();
    }

    /** Retrieves the name of the column corresponding to the column id given
     *
     *@param cid the column id
     *
     *@return the name of the column
     */
    String getColumnName(long cid){
        // The same lookup as getTableName; the second token is the column name, so "Orders.CUSTID"
        // gives "CUSTID".
        String tCol = (String)cidMap.get(new Long(cid));
        StringTokenizer tokenizer = new StringTokenizer(tCol, ".");
        tokenizer.nextToken();
        return tokenizer.nextToken();
    }

    /** Loads the information about all the columns of all tables being indexed
     *
     *@param applicationId Application for which information has to be retrieved
     *@throws DataAccessException if there is a problem in accessing the data
     *@throws RemoteException if there is a problem in communicating with the data base
     */
    void loadAllColumnInfos(Long applicationId) throws DataAccessException, RemoteException {
        SelectQuery query = new SelectQueryImpl(new Table("ColumnIndex"));
        // The rows are sorted by table name, so the primary key columns of one table are appended
        // in the order they come back.
        SortColumn scol = new SortColumn(new Column("ColumnIndex", "TABLENAME"), true);
        query.addSortColumn(scol);
        query.addSelectColumn(new Column("ColumnIndex","*"));
        query.setCriteria(new Criteria(new Column("ColumnIndex", "APPLICATIONID"), applicationId, 0));
        DataObject colIndexDo = getCachedPersistence().get(query);
        Iterator colIndexIt = colIndexDo.getRows("ColumnIndex");
        while(colIndexIt.hasNext()) {
            Row ciRow = (Row)colIndexIt.next();
            Long cId = (Long)ciRow.get("COLUMNID");
            String tableName = (String)ciRow.get("TABLENAME");
            String columnName = (String)ciRow.get("COLUMNNAME");
            int columnType = (Integer)ciRow.get("COLUMNTYPE");
            // column type 5 marks a primary key column
            if(columnType == 5) {
                // Primary key lists accumulate across calls. Loading the same application twice
                // without clearMaps adds each key column twice.
                List pkCols = (List)pkMap.get(tableName);
                if(pkCols == null) {
                    pkCols = new ArrayList();
                }
                pkCols.add(columnName);
                pkMap.put(tableName, pkCols);
            }
            // This writes the same pair of mappings that setColumnIndex keeps.
            colIndexMap.put(tableName + "." + columnName, cId);
            cidMap.put(cId, tableName + "." + columnName );            
        }
    }

    void loadVocabularyInfo(Long applicationId) throws CrawlerException {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("VocabularyInfo"));
            String[] cols = {"VOCABULARYID"};
            query.addJoin(new Join("VocabularyInfo", "VocabularyValueMap", cols, cols, 2));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(new Column("VocabularyInfo", "APPLICATIONID"), applicationId, 0));
            DataObject vocDo = getCachedPersistence().get(query);
            Iterator itr = vocDo.getRows("VocabularyInfo");
            while(itr.hasNext()) {
                Row row = (Row)itr.next();
                String tabName = (String)row.get("TABLENAME");
                String colName = (String)row.get("COLUMNNAME");
                String key = tabName+"."+colName;
                // The value rows are picked from the joined DataObject by this vocabulary's id.
                Iterator valueIt = vocDo.getRows( "VocabularyValueMap", new Criteria(new Column("VocabularyValueMap", "VOCABULARYID"), row.get("VOCABULARYID"), 0));
                HashMap valueMap = new HashMap();
                while(valueIt.hasNext()) {
                    Row vmRow = (Row)valueIt.next();
                    String orgValue = (String)vmRow.get("ORIGINALVALUE");
                    String dbValue = (String)vmRow.get("DBVALUE");
                    // A repeated ORIGINALVALUE keeps the last DBVALUE read.
                    valueMap.put(orgValue,dbValue);
                    // The map is stored only once a value row exists. A vocabulary with no values
                    // gets no entry, and getVocabularyInfo returns null for it.
                    vocabularyMap.put(key,valueMap);
                }
            }
        } catch(DataAccessException e) {
            // A failure ends the crawl, which would otherwise index without the vocabulary.
            throw new CrawlerException(e.getMessage(), e);
        } catch(RemoteException re) {
            throw new CrawlerException(re.getMessage(), re);
        }
    }

    /** Returns list of all the column ids
     *
     *@return List containing all the column ids whose information had been retrieved
     */
    List getAllCids() {
        // A new list is returned, so changing it does not touch the id map.
        return new ArrayList(cidMap.keySet());
    }

    /** Does final clean up of resources used
     */
    void cleanUp() throws CrawlerException {
        // After cleanUp the maps are null, so clearMaps, setColumnIndex and the lookup methods
        // throw NullPointerException. The instance cannot be reused.
        colIndexMap = null;
        cidMap = null;
        pkMap = null;
        try{
            // This needs setConnection to have run; otherwise the connections and defaultRow are
            // null.
            icon.close();
            con.close();
            // The thread-local is left pointing at the index data source.
            setDBThreadLocal((String)defaultRow.get("INDEXDSNAME"));
        }
        catch(SQLException e) {
            throw new CrawlerException(e.getMessage(), e);
        }
    }

    /** Clear all map used
     */
    void clearMaps() {
        colIndexMap.clear();
        cidMap.clear();
        pkMap.clear();
    }

    /** Returns the TableDetails object corresponding to the details of the table name given
     *
     *@param tableName name of the table
     *@param fillDetails if set to true will load details (like distinct count) for the tables
     *@return TableDetails object for the table name specified
     *@throws DataAccessException if there is a problem accessing the workbecnh data
     *@throws CustomViewException if there is a problem querying the data source
     *@throws RemoteException if there is a problem communicating with the data source
     *@throws CrawlerException if there is a problem in getting metadata information
     */
    TableDetails getTableDetails(String tableName, boolean fillDetails) throws DataAccessException, CustomViewException, RemoteException, CrawlerException {
        String dsName = (String) indexRow.get("APPDSNAME");
        TableDetails td = new TableDetails(tableName);
        // The row count is taken through the custom view manager against APPDSNAME, before any
        // thread-local switching.
        int numRows = getRowCount(tableName);
        td.setRowCount(numRows);
        try {
            // Table metadata is resolved against the application data source, then the
            // thread-local goes back to the index data source.
            setDBThreadLocal(dsName);
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            setDBThreadLocal((String) defaultRow.get("INDEXDSNAME"));
            // A table without a definition yields details that have only the row count and no
            // columns.
            if(tableDef != null) {
                List columnNames = tableDef.getColumnNames();
                int size = columnNames.size();
                for(int i=0; i<size; i++) {
                    String colName = (String)columnNames.get(i);
                    ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
                    ColumnDetails cd = new ColumnDetails(colName);
                    cd.setNullable(colDef.isNullable());
                    cd.setDataType(colDef.getSQLType());
                    cd.setColumnSize(colDef.getMaxLength());
                    td.addColumnDetail(cd);
                }
            }
        } catch (MetaDataException e) {
            throw new CrawlerException(e.getMessage(), e);
        }
        logger.log(Level.FINER, "Tabledetails for table {0} is {1}", new Object[]{tableName, td});
        if(fillDetails) {
            // The distinct counts are queried while the application data source is selected.
            setDBThreadLocal(dsName);
            fillDistinctCount(td);
            setDBThreadLocal((String) defaultRow.get("INDEXDSNAME"));
            Row rfcRow = new Row("RelFinderConfig");
            rfcRow.set("APPLICATIONID", indexRow.get("APPLICATIONID"));
            // Max and min values are filled only when the application DataObject set through
            // setAppDataObject has a RELFINDERCONFIG row for this application.
            Iterator rfcIt = appDo.getRows("RELFINDERCONFIG", rfcRow);
            if(rfcIt.hasNext()) {
                fillMaxMinCount(td);
            }
        }
        return td;
    }

    /** Returns the number of rows in the table specified
     *
     *@param tableName name of the table
     *@return row count number of rows in the table specified
     *@throws DataAccessException if there is a problem accessing the workbecnh data
     *@throws CustomViewException if there is a problem querying the data source
     *@throws RemoteException if there is a problem communicating with the data source
     */
    int getRowCount(String tableName) throws DataAccessException, CustomViewException, RemoteException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(null, "*").count());
        CustomViewRequest request = getCustomViewRequest(query, (String) getIndexInfo().get("APPDSNAME"));
        ViewData viewData = getCVManager().getData(request);
        CVTableModel model = (CVTableModel) viewData.getModel();
        // The count is read from the single cell of the result and is expected to be an Integer.
        int numRows = ((Integer) model.getValueAt(0,0)).intValue();
        logger.log(Level.FINEST,"Number of rows in table {0} is {1}", new Object[]{tableName, new Integer(numRows)});
        return numRows;
    }

    /** Fills in the distinctt count for each column in the table details
     */
    private void fillDistinctCount(TableDetails td) throws CustomViewException, RemoteException, DataAccessException {
        String tableName = td.getTableName();
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        List colDetails = td.getColumnDetails();
        int size = colDetails.size();
        // Columns are added from last to first, two aggregates per non-BLOB column, so the result
        // row holds each column's distinct count followed by its non-null count.
        for(int i = size-1;i>=0;i--) {
            ColumnDetails cd = (ColumnDetails) colDetails.get(i);
            if(cd.getDataType() != Types.BLOB) {
                String colName = cd.getColumnName();
                query.addSelectColumn(new Column(tableName, colName).distinct().count());
                query.addSelectColumn(new Column(tableName, colName).count());
            }
        }
        // A table with no columns, or only BLOB columns, has nothing to count.
        if(query.getSelectColumns().size() == 0) {
            return;
        }
        CustomViewRequest request = getCustomViewRequest(query, (String) getIndexInfo().get("APPDSNAME"));
        ViewData viewData = getCVManager().getData(request);
        CVTableModel model = (CVTableModel) viewData.getModel();
        int cnt = 0;
        // This loop must walk the columns in the same reverse order and skip the same BLOB
        // columns, or the counts land on the wrong columns. For columns A, B (BLOB), C, positions
        // 0 and 1 belong to C and 2 and 3 belong to A.
        for(int i = size-1;i>=0;i--) {
            ColumnDetails cd = (ColumnDetails) colDetails.get(i);
            if(cd.getDataType() != Types.BLOB) {
                cd.setDistinctCount(((Integer) model.getValueAt(0,cnt)).intValue());
                cd.setNonNullCount(((Integer) model.getValueAt(0,cnt+1)).intValue());
                // Each counted column takes two result positions, so the index moves by 2.
                cnt = cnt+2;
                logger.log(Level.FINER,"Distinct Count set for {0} is {1} and non null count is {2}", new Object[]{cd.getColumnName(), new Integer(cd.getDistinctCount()),new Integer(cd.getNonNullCount())});
            }
        }
    }

    /** Fills in the maximum and minimum value for each column in the table details
     */
    private void fillMaxMinCount(TableDetails td) throws CustomViewException, RemoteException, DataAccessException {
        String tableName = td.getTableName();
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        List colDetails = td.getColumnDetails();
        int size = colDetails.size();
        boolean canQuery = false;
        // Only BIGINT and INTEGER columns get a maximum and a minimum, again from last column to
        // first.
        for(int i = size-1;i>=0;i--) {
            ColumnDetails cd = (ColumnDetails) colDetails.get(i);
            int dType = cd.getDataType();
            if(dType == Types.BIGINT || dType == Types.INTEGER) {
                query.addSelectColumn(new Column(tableName, cd.getColumnName()).maximum());
                query.addSelectColumn(new Column(tableName, cd.getColumnName()).minimum());
                canQuery = true;
            }
        }
        // With no numeric column the query would select nothing, so it is not sent.
        if(canQuery) {
            CustomViewRequest request = getCustomViewRequest(query, (String) getIndexInfo().get("APPDSNAME"));
            ViewData viewData = getCVManager().getData(request);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int cnt = 0;
            // This read loop must keep the reverse order and the same type filter as the loop that
            // built the query, since positions are assigned in that order.
            for(int i = size-1;i>=0;i--) {
                ColumnDetails cd = (ColumnDetails) colDetails.get(i);
                int dType = cd.getDataType();
                if(dType == Types.BIGINT) {
                    // A null aggregate leaves the column's previous max or min value in place.
                    Long maxValue = (Long)model.getValueAt(0,cnt);
                    if(maxValue != null) cd.setMaxValue(maxValue.longValue());
                    Long minValue = (Long)model.getValueAt(0,cnt+1);
                    if(minValue != null) cd.setMinValue(minValue.longValue());
                    cnt = cnt+2;
                } else if(dType == Types.INTEGER ) {
                    Integer maxValue = (Integer)model.getValueAt(0,cnt);
                    if(maxValue != null) cd.setMaxValue(maxValue.longValue());
                    Integer minValue = (Integer)model.getValueAt(0,cnt+1);
                    if(minValue != null) cd.setMinValue(minValue.longValue());
                    cnt = cnt+2;
                }
                logger.log(Level.FINER,"Max and Min value set for {0} is {1}", new Object[]{cd.getColumnName(),new Long(cd.getMaxValue()), new Long(cd.getMinValue())});
            }
        }
    }

    /** Checks whether the given hashcode is a stopword
     *
     *@param hashCode hashcode to be checked
     *@return true if hashcode is a stopword
     */
    public boolean isStopWord(int hashCode) {
        // The check takes a word's hash code, not the word itself.
        return stopWords.isStopWord(hashCode);
    }

    /** Returns all the relationship information of the specified application
     *
     *@param appId application ID of the application for which relationship information has to be retrieved
     *@return list containing maps, the first map will contain destination table names as key and originTable names as values, the second map will contain origin table names as key and destination table names as values, the third map will contain origin table_column as key and destination table_column as value
     *@throws DataAccessException if there is a problem accessing the data from the workbench data
     *@throws RemoteException if there is a problem communicating with the server
     */
    public List loadRelationshipInfo(Long appId) throws DataAccessException, RemoteException {
        // dlinkMap maps a destination table to its origin tables, and olinkMap maps an origin
        // table to its destination tables. A list repeats a table once per relationship between
        // the same pair.
        HashMap dlinkMap = new HashMap();
        HashMap olinkMap = new HashMap();
	HashMap completeRelMap = new HashMap();
        String indexds = (String) defaultRow.get("INDEXDSNAME");
        setDBThreadLocal(indexds);
        SelectQuery query = new SelectQueryImpl(new Table("RelationshipInfo"));
        query.addSelectColumn(new Column("RelationshipInfo","*"));
        query.setCriteria(new Criteria(new Column("RelationshipInfo","APPLICATIONID"),appId, 0));
        DataObject relDo = getPersistence().get(query);
        Iterator relIt = relDo.getRows("RelationshipInfo");
        while(relIt.hasNext()) {
            Row relRow = (Row) relIt.next();
            String oTableName = (String) relRow.get("ORIGINTABLENAME");
            String oColName = (String) relRow.get("ORIGINCOLUMNNAME");
            String dTableName = (String) relRow.get("DESTTABLENAME");
            String dColName = (String) relRow.get("DESTCOLUMNNAME");
	    // The keys join table and column with an underscore, so ORDERS and CUSTID give
	    // "ORDERS_CUSTID". An origin column linked to two destinations keeps only the last one
	    // read.
	    String originInfo = oTableName +"_"+ oColName;
	    String destInfo = dTableName +"_"+ dColName;
	    completeRelMap.put(originInfo,destInfo);
            List oTables = (List) dlinkMap.get(dTableName);
            if(oTables == null) {
                oTables = new ArrayList();
            }
            oTables.add(oTableName);
            dlinkMap.put(dTableName, oTables);
            List dTables = (List) olinkMap.get(oTableName);
            if(dTables == null) {
                dTables = new ArrayList();
            }
            dTables.add(dTableName);
            olinkMap.put(oTableName, dTables);
        }
        // Callers rely on this order: destination map, origin map, then column map.
        List relatedInfo = new ArrayList();
        relatedInfo.add(dlinkMap);
        relatedInfo.add(olinkMap);
	relatedInfo.add(completeRelMap);
        return relatedInfo;
    }

    /** Logs the time taken for the given message since the start time
     *
     *@param message description of the timed operation
     *@param startTime start time in milliseconds
     *@return the current time in milliseconds
     */
     public long printTime(String message, long startTime) {
         // The end time is returned so it can serve as the start time of the next measurement.
         long endTime = System.currentTimeMillis();
         logger.log(Level.CONFIG,"Time taken for "+message+" is {0} ", new Long(endTime-startTime));
        return endTime;
    }

     /** This method is used to get the word count of a particular application.
      *
      *@param appId the application id for which you need the word count
      *
      *@return The number of word occurrences in an application.
      *@throws DataAccessException thrown when there is a problem in querying the data source
      *@throws CustomViewException thrown if an error occurs when manipulating custom views
      *@throws RemoteException thrown when there is a problem in communicating with the server
      */

      public long getWordCount(Long appId) throws DataAccessException, CustomViewException, RemoteException{
          SelectQuery query = new SelectQueryImpl(new Table("WordOccurrences"));
          String[] column =  {"COLUMNID"};
          query.addJoin(new Join("WordOccurrences","ColumnIndex",column,column,2));
          query.setCriteria(new Criteria(new Column("ColumnIndex","APPLICATIONID"), appId, 0));
          query.addSelectColumn(new Column("WordOccurrences","WORDHASHID").count());
          // A null data source name sends the request without a data source list.
          CustomViewRequest request = getCustomViewRequest(query,null);
          ViewData viewData = getCVManager().getData(request);
          CVTableModel model = (CVTableModel) viewData.getModel();
          // The count comes back as an Integer and is widened to long.
          return ((Integer)model.getValueAt(0,0)).longValue();
      }

      HashMap getVocabularyInfo(String tableName, String columnName) {
          String key = tableName+"."+columnName;
          return (HashMap) vocabularyMap.get(key);
      }

  HashMap getTablesToIndex() throws  DataAccessException, RemoteException {

        HashMap tableMap = new HashMap();
        Long appId = (Long) indexRow.get("APPLICATIONID");
        SelectQuery query = new SelectQueryImpl(new Table("TableToIndex"));
        String[] joinCols = new String[]{"APPLICATIONID","TABLENAME"};

        // Ignored columns are joined on both application id and table name.
        query.addJoin(new Join("TableToIndex","ColumnToIgnore",joinCols,joinCols, 1));
        query.addSelectColumn(new Column(null, "*"));
        Criteria criteria = new Criteria(new Column("TableToIndex", "APPLICATIONID"), appId, 0);
        query.setCriteria(criteria);

        DataObject tDao = getCachedPersistence().get(query);
        logger.log(Level.FINEST, " the tables to ignore dataObject obtained is {0} ", tDao);

        Iterator it = tDao.getRows("TableToIndex");
        // The application data source is selected so defined table names resolve against its
        // metadata.
        DBThreadLocal.set((String) getIndexInfo().get("APPDSNAME"));

        while(it.hasNext())
        {
            Row tRow = (Row) it.next();
            String tableName = (String) tRow.get("TABLENAME");

            // Every ColumnToIgnore row is scanned for each table and matched by table name.
            // Matched column names are stored in lower case.
            Iterator cit = tDao.getRows("ColumnToIgnore");
            List columns = new ArrayList();
            while(cit.hasNext())
            {

                Row cRow = (Row) cit.next();
                String ctableName = (String) cRow.get("TABLENAME");

                if(tableName.equals(ctableName))
                {
                    String colName = (String) cRow.get("COLUMNNAME");
                    columns.add(colName.toLowerCase());
                }
            }

              String definedTableName = tableName;
              // If the defined name cannot be found, the name from TableToIndex is used as the
              // key.
              try {
              definedTableName = MetaDataUtil.getDefinedTableName(tableName);
              } catch (MetaDataException e) {
                  logger.log(Level.FINE, "Exception while getting defined table");
              }
            tableMap.put(definedTableName,columns);
        }
        // The thread-local goes back to the index data source before returning.
        DBThreadLocal.set((String) getDefault().get("INDEXDSNAME"));
        logger.log(Level.FINEST, " tablesToIndex map to be returned {0}", tableMap);
        return tableMap;
    }


    /** Returns list containing the names of all the tables whose details can be used to get
     * data from the data source associated with this application.
     *
     * @throws CrawlerException if there is a problem in getting metadata information of the data source
     * @return List containing the names of all the tables that has to be crawled
     */
    List getAllTables() throws  CrawlerException {
        List tablesToCrawl = new ArrayList();
        List indexTables = getIndexTables();
        ResultSet rs =null;
        try {

            DBThreadLocal.set((String) getIndexInfo().get("APPDSNAME"));
            // A null user name leaves the schema out of the search, so tables of all schemas are
            // listed.
            rs = getMetaData().getTables(null, getUserName(), null, new String[]{"TABLE"});
            while(rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String lcTableName = tableName.toLowerCase();

                // The crawler's own tables and tables ending in "_m" are skipped. The comparison
                // is done in lower case, so the names in getIndexTables must stay lower case.
                if(!(indexTables.contains(lcTableName)) && !lcTableName.endsWith("_m")) {
                     try{
                       String definedTableName = MetaDataUtil.getDefinedTableName(tableName);

                        tablesToCrawl.add(definedTableName);
                     }
                    catch(MetaDataException me){
                        // Tables without metadata are logged and left out, not treated as errors.
                        logger.log(Level.WARNING, "Metadata not created for table {0}", tableName);
                    }
                }

            }
            DBThreadLocal.set((String) getDefault().get("INDEXDSNAME"));
            return tablesToCrawl;
        } catch(SQLException e) {
            throw new CrawlerException(e.getMessage(), e);
        } finally {
            try {
                // rs is null if getTables fails, and the resulting exception is ignored here.
                rs.close();
            }catch(Exception e) {}
        }
    }

    /** Returns List containing all tables of the index database that has to be ignored,
     * required by this crawler
     *
     * @return List containing result table names and tables created internally by the crawler
     */
    List getIndexTables() {
        // array of tables that store data for indexing
        String[] indexArray = {"appindexinginfo",
                "datatypetoignore",
                "tabletoindex",
                "columntoignore",
                "appcategories",
                "tableincategory",
                "groupbycategory",
                "columnindex",
                "keyinfo",
                "wordoccurrences",
                "tableweight",
                "relationshipinfo",
                "databasewordcount",
                "wordmap",
                "vocabularyinfo",
                "appscheduleinfo",
                "relfinderconfig",
                "keyfinderconfig"
        };
        // The returned list is fixed-size, so callers cannot add or remove names.
        return Arrays.asList(indexArray);
    }

    /** Returns CustomViewRequest object required to get data from the specified data source
     *
     *@param query  SelectQuery object
     *@param dsName datasource name for which request can be used
     *@return CustomViewRequest object
     *@throws CustomViewException if an error occurs when manpulating custom views
     *@throws RemoteException if there is a problem in communicating with the server
     */
    CustomViewRequest getCustomViewRequest(SelectQuery query, String dsName)  throws CustomViewException, RemoteException, DataAccessException {
        CustomViewRequest request = new CustomViewRequest(query);
        request.set("TOTAL",new Long(1));
        // With a null dsName no DATASOURCE_LIST is set on the request; getWordCount relies on
        // this.
        if(dsName != null) {
            ArrayList dsList = new ArrayList();
            dsList.add(dsName);
            request.set("DATASOURCE_LIST",dsList);
        }
        // The caller's thread-local data source settings are saved here and restored below. The
        // configuration DataObject is built while the index data source is selected, and the
        // caller's selection survives the call.
        HashMap props = DBThreadLocal.get();
        DBThreadLocal.set((String) getDefault().get("INDEXDSNAME"));
        DataObject cvDo = DataAccess.constructDataObject();
        Row row = new Row("CustomViewConfiguration");
        row.set("CVNAME", "CVTableModelImpl_Temp_View");
        cvDo.addRow(row);
        request.setCustomViewConfiguration(cvDo);
        request.setNew(false);
        DBThreadLocal.set(props);
        return request;
    }
}
