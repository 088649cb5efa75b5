package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbcrawler.CrawlerException;

import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class populates the metadata information for un-structured table into tables specified
 * in DBCrawler - Persistence.
 *
 */
class PopulateIndexForUnstruct
{
  private String className = PopulateIndexForUnstruct.class.getName();
  private Logger logger = Logger.getLogger(className);
  private CrawlerUtility util = null;
  private DataObject dao = null;
  private List ignoredTypes = null;
  
  PopulateIndexForUnstruct(CrawlerUtility util, DataObject dao) throws DataAccessException,CrawlerException{
    this.util = util;
    this.dao = dao;
    // The ignore list is loaded once and reused for every table this instance handles.
    getDataTypesToIgnore();
  } 
  
  /**
   * This method populates details about the table, viz. if it contains primary key,
   * The column details for the given table. The details are obtained by interfacing with the Persistence.
   * @param td The TableDetails of the table whose details is to populated.
   * @throws DataAccessException If any error occurs while determining the details from the persistence.
   * @return TableDetails object filled for the given table.
   */  
  TableDetails populateTableDetails(TableDetails td) throws DataAccessException, RemoteException, CrawlerException
  {        
    // Only the first AppIndexingInfo row is used to find the application.
    Row appRow = dao.getFirstRow("AppIndexingInfo");
    Long appId = (Long)appRow.get("APPLICATIONID");
    // Unique sets are found before the primary key is chosen, and both run before
    // populateColumnInfo. This way getColumnType already sees the primary and unique flags when
    // ColumnIndex rows are written.
    HashMap indexMap = findUniqueColumns(appRow, td);
    findPK(td, indexMap, appRow);
    return populateColumnInfo(appId, td); 
  }
  
  /**
   * Every DATATYPE value must name a field of java.sql.Types, for example "BLOB". An unknown name
   * makes construction fail with CrawlerException.
   */
  private void getDataTypesToIgnore() throws DataAccessException, CrawlerException
  {
    Iterator dit = dao.getRows("DataTypeToIgnore");
    ignoredTypes = new ArrayList();
    Class c = Types.class;
    while(dit.hasNext())
    {
      Row dRow = (Row) dit.next();
      String cType = (String)dRow.get("DATATYPE");
      try
      {
        Field f = c.getDeclaredField(cType);
        ignoredTypes.add(f);
      }
      catch(NoSuchFieldException e)
      {
        throw new CrawlerException("Incorrect DataType specified" + e.getMessage(), e);
      }      
    }
    logger.log(Level.FINEST, "Datatypes to be ignored are {0}", ignoredTypes);
  }

  /**
   * This method returns a HashMap which has columns that represent a unique column,
   * the hashMap uses a running count as key and the value is the list of columns
   * forming the unique key.
   * @param appRow The AppIndexingInfo row of the application.
   * @param td The TableDetails for which candidate primary key columns should be identified.
   * @return HashMap which has columns that represent a unique column, or null if the table
   * has too few rows for finding keys.
   * @throws CrawlerException If fetching unique column information using JDBC fails.
   */  
 
  HashMap findUniqueColumns(Row appRow, TableDetails td) throws CrawlerException,DataAccessException{ 
    
    List uCols = new ArrayList();
    
    Row kfcRow = new Row("KeyFinderConfig");
    kfcRow.set("APPLICATIONID", appRow.get("APPLICATIONID"));
    Iterator kfcIt = dao.getRows("KeyFinderConfig",kfcRow);
    if(kfcIt.hasNext()){
      kfcRow = (Row)kfcIt.next();
    }
    
    // Tables with fewer rows than MINROWSFORFINDINGPK get null instead of a map. findPK treats
    // null the same as finding no key.
    if(td.getRowCount() < ((Integer)kfcRow.get("MINROWSFORFINDINGPK")).intValue()){
      return null;
    }
    
    List colDetails = td.getColumnDetails();
    for(int i=0;i<colDetails.size();i++){
      ColumnDetails cd = (ColumnDetails) colDetails.get(i);
      int dataType = cd.getDataType();
      // Only non-nullable columns whose name has no "TIME" in it are candidates. Columns typed
      // java.sql.Types DATE (91), TIME (92) or TIMESTAMP (93) are excluded too.
      if( cd.getColumnName().indexOf("TIME") == -1 && (dataType != Types.DATE && dataType != Types.TIME && dataType != Types.TIMESTAMP ) && !cd.isNullable())
      {
        boolean add = true;
        for(int j=0;j<ignoredTypes.size();j++){
          Field tempf = (Field) ignoredTypes.get(j);
          try{
            // Each entry is a static java.sql.Types field, so getInt(null) reads its type code. A
            // column of any listed type is dropped.
            if(cd.getDataType() == tempf.getInt(null)){
              add = false;
              break;
            }
          }catch(IllegalAccessException e){
            //ignore
          }
        }
        if(add && cd.getColumnSize() <= ((Integer)kfcRow.get("MAXCOLLENGTH")).intValue()){   
            uCols.add(cd.getColumnName());
        }
      }
    }
    
    int size = uCols.size();
    int uLimit = ((Integer)kfcRow.get("MAXNUMPKCOLS")).intValue();
    // This caps the combination length at the number of candidates. With no candidates the loop
    // never runs and an empty map is returned.
    if(size < uLimit){
      uLimit = size;
    }
 
    HashMap indexMap = new HashMap();
    List combos =null;
    int columnIndex = 0;
    boolean isUniqueFound = false;
    // Lengths are tried from 1 upward. The break at the start of the next pass means every unique
    // combination of the first length that yields one is recorded, and no longer length is tried.
    for(int index=1;index <= uLimit;index++){
      combos = returnComboOfLen(uCols, index);
      if(isUniqueFound){
        break;
      }
      for(int subInd=0;subInd<combos.size();subInd++){
        List indCol = (List)combos.get(subInd);
        int distinctRows = 0;
        // Single columns reuse the distinct count already held in ColumnDetails. Only multi-column
        // sets need a SQL round trip.
        if(index ==1) {
          distinctRows = td.getColumnDetails((String)indCol.get(0)).getDistinctCount();
        }
        else {
          distinctRows = findIfUnique(indCol, td.getTableName());
        }
        // A set counts as unique only when its distinct count equals the table's row count.
        if(distinctRows == td.getRowCount()){
          columnIndex++;
          isUniqueFound = true;
          // Keys run 1, 2, 3 and so on. findPK reads key 1 directly when the map holds a single
          // entry.
          indexMap.put(new Integer(columnIndex), indCol);
          for(int k=0;k<indCol.size();k++){
            int pos = uCols.indexOf((String)indCol.get(k));
            if(pos!=-1){
              String colName = (String)uCols.get(pos);
              ColumnDetails cd = td.getColumnDetails(colName);
              cd.setUnique(true);
              // A column already marked unique is removed. A later combination of the same length
              // that shares it then gets pos -1 and marks nothing more for it.
              uCols.remove(pos);  
            }
          }
        }
      }
      combos = null; 
    }
    return indexMap;
  }
  
// Builds all ordered combinations of count columns taken from colList.
private List returnComboOfLen(List colList, int count){
  List returnList = new ArrayList();
  for(int i=0;i<count;i++){
    // Each pass appends one more column to every partial combination. The end bound size-count+i
    // leaves room for the columns still to come. Example: for [A,B,C] with count 2, pass 0 gives
    // [A],[B] and pass 1 gives [A,B],[A,C],[B,C].
    returnList = addToList(returnList,colList,i,colList.size()-count+i);
  }
  return returnList;
}

// Extends every combination in currentList by one column that follows its last column.
private List addToList(List currentList,List origList,int start, int end){
  List returnList = new ArrayList();
  int k = 0;
  do{
    if(currentList!=null && currentList.size()>0){
      List lastColList = (List) currentList.get(k);
      String lastCol = (String)lastColList.get(lastColList.size()-1);
      // Extension starts after the last column of the partial combination. This keeps columns in
      // list order, so no set appears twice in a different order.
      start = origList.indexOf(lastCol)+1;
    }
    for(int i=start;i<=end;i++){
      List clone1 = null; 
      if(currentList.size() > k) {
        clone1 = cloneArray((List) currentList.get(k));
      }
      else{
        clone1 = new ArrayList();
      }
      clone1.add(origList.get(i));
      returnList.add(clone1);
    }
    k++;
  }while(k<currentList.size());
  return returnList;
}

private List cloneArray(List input){
  List output = new ArrayList();
  for(int i=0;i< input.size();i++){
    output.add(input.get(i));
  }
  return output;
}
  
  int findIfUnique(List columnList, String tableName) throws CrawlerException{
    
    // Counting runs against the application's data source. The finally block always switches the
    // thread back to the index data source, even when the query fails.
    util.setDBThreadLocal((String) util.getIndexInfo().get("APPDSNAME"));
    Statement stmt = null;
    ResultSet rs = null;
    String selectColumns = "";
    int distColVal = 0;
    try{ 
      String url = util.getConnection().getMetaData().getURL();
      int dbIndex = url.indexOf("mysql");
          
      stmt = util.getConnection().createStatement();
      for(int i=0;i<columnList.size();i++){
        if(i==0){
          selectColumns = (String) columnList.get(i);
        }else{
          selectColumns = selectColumns + "," + (String)columnList.get(i);
        }
      }
      String query = null;
      // MySQL accepts count(distinct a,b) directly. Other databases count the rows of a derived
      // distinct table, which needs the alias "a".
      if(dbIndex>=0)
              query = "select count(distinct "+selectColumns+") from "+tableName;
      else
      {
            query = "select count(*) from (select distinct "+selectColumns+" from "+tableName + ") a";
      }
      logger.log(Level.FINEST, "Query formed is {0}", query);
      rs = stmt.executeQuery(query);
      if(rs.next()){
        // If the query returns no row, the distinct count stays 0, which never matches a non-empty
        // table.
        distColVal = rs.getInt(1);
      }
      return distColVal;
    }catch(SQLException e){
      throw new CrawlerException(e.getMessage(), e);
    }
    finally{
       try{
      if(rs != null) rs.close();
      if(stmt != null) stmt.close();
    }catch(SQLException e){} 
      util.setDBThreadLocal((String) util.getDefault().get("INDEXDSNAME"));
    }
  }
  
  private void setPrimary(TableDetails td, List pkCols){
    for(int i=0;i<pkCols.size();i++){
      String colName = (String)pkCols.get(i);
      ColumnDetails cd = td.getColumnDetails(colName);
      cd.setPrimary(true);
    }
  }
  
  void findPK(TableDetails td, HashMap indexMap, Row appRow) throws DataAccessException
  {
    String tableName = td.getTableName();
    logger.log(Level.FINEST, "The unique keys for table {0} is {1} ", new Object[]{tableName, indexMap});
    if((indexMap == null) || (indexMap.size() == 0))
    {
      return;
    }
    
    // A single unique set is taken as the primary key without any ranking.
    if(indexMap.size() == 1)
    {
      List pkCols = (List) indexMap.get(new Integer(1));
      setPrimary(td, pkCols);
      return;
    }
    Row kfcRow = new Row("KeyFinderConfig");
    kfcRow.set("APPLICATIONID", appRow.get("APPLICATIONID"));
    Iterator kfcIt = dao.getRows("KeyFinderConfig",kfcRow);
    if(kfcIt.hasNext()){
      kfcRow = (Row)kfcIt.next();
    }
    int uLimit = ((Integer)kfcRow.get("MAXNUMPKCOLS")).intValue();
    // Lengths are ranked from shortest upward, and the first length whose sets produce a choice
    // wins.
    for(int i=1; i<= uLimit; i++)
    {
      List ukList = getUniqueColsOfLen(i, indexMap);
      int ukSize = ukList.size();
      if(ukSize == 0)
      {
        continue;
      }
      else if(i==1 && ukSize > 1)
      {
        ukList = removeNonSeqColumns(td, ukList);
        logger.log(Level.FINEST, "The unique keys of Len 1 after removing is {0} ", ukList);
      }
      boolean ifFound = findProbablePK(ukList, td);
      if(ifFound)
      {
        break;
      }
    }
  }
  
  boolean findProbablePK(List uniqueList, TableDetails td)
  {
    int count = uniqueList.size();
    if(count == 1)
    {
      setPrimary(td, (List) uniqueList.get(0));
      return true;
    }
    // All sets passed in have the same length, because findPK groups them with getUniqueColsOfLen.
    int uniqSetLength = ((List) uniqueList.get(0)).size();
    int[] numCols = new int[count];    
    int maxVal = 0;
    for(int i=0 ; i < count; i++)
    {
      List numericCols = getNumericTypes((List) uniqueList.get(i), td);
      numCols[i] = numericCols.size();
      if(maxVal < numCols[i])
      {
        maxVal = numCols[i];
      }      
    }    
    // When no set has a numeric column, the set whose earliest column has the lowest column index
    // wins.
    if(maxVal == 0)
    {
      long[] position = new long[count];
      long minPos = 9999;
      for(int i=0 ; i < count; i++)
      {
        position[i] = getPositionOfCols((List) uniqueList.get(i), td);
        if(position[i] < minPos)
        {
          minPos = position[i]; 
        }
      }
      for(int i=0 ; i < count; i++)
      {
        if(position[i] == minPos)
        {
          setPrimary(td, (List) uniqueList.get(i));
          return true;
        }
      }
    }      

    //find how many columns with same number of numeric columns are found
    int equalNumCols = 0;
    for(int i=0 ; i < count; i++)
    {       
      if(numCols[i] == maxVal)
      {
        equalNumCols++;
      }     
    }
        //if the numCols for only one column set is max, set it as primary -- no other column as that is the max any way.
    if(equalNumCols == 1)
    {
      for(int i=0 ; i < count; i++)
      {
        if(numCols[i] == maxVal )
        {
          setPrimary(td, (List) uniqueList.get(i));
          return true;
        }     
      }
    }
    //more than one column set has the max number of numeric columns
    else if(equalNumCols > 1)
    {
      //Now check for the difference of range of values.
      long[] minMaxDiff = new long[count];
      long minDiff = Long.MAX_VALUE;
      // Among single-column sets tied on numeric columns, the smallest max-min range wins.
      // Multi-column ties fall back to the earliest column index.
      if(uniqSetLength == 1)
      {
        for(int i=0 ; i < count; i++)
        {
          minMaxDiff[i] = findMaxMinDiff(td, (List) uniqueList.get(i));
          if(numCols[i] == maxVal && minMaxDiff[i] < minDiff)
          {
            minDiff = minMaxDiff[i]; 
          }
        }
        for(int i=0 ; i < count; i++)
        {
          if(numCols[i] == maxVal && minMaxDiff[i] == minDiff)
          {
            setPrimary(td, (List) uniqueList.get(i));
            return true;
          }     
        }
      }
      else
      {
        long[] position = new long[count];
        long minPos = 9999;
        for(int i=0 ; i < count; i++)
        {
          position[i] = getPositionOfCols((List) uniqueList.get(i), td);
          if(numCols[i] == maxVal && position[i] < minPos)
          {
            minPos = position[i]; 
          }
        }
        for(int i=0 ; i < count; i++)
        {
          if(numCols[i] == maxVal && position[i] == minPos)
          {
            setPrimary(td, (List) uniqueList.get(i));
            return true;
          }     
        }        
      }      
    }    
    return false;
  }
  
  /**
   * Returns the lowest column index in the set, so a set's position is that of its first column.
   */
  long getPositionOfCols(List currList, TableDetails td)
  {
    long minPos = 9999;    
    for(int i=0; i<currList.size(); i++)
    {
      String colName = (String) currList.get(i);
      ColumnDetails cd = td.getColumnDetails(colName);
      long colIndex = cd.getColumnIndex();
      if(colIndex < minPos)
      {
        minPos = colIndex; 
      }
    }
    return minPos;
  }

     void fillFKAndNullableType(HashMap tdMap) throws DataAccessException, RemoteException{
    Iterator itr = tdMap.keySet().iterator();
    while(itr.hasNext()){
      String tableName = (String)itr.next();
      TableDetails td = (TableDetails) tdMap.get(tableName);
      int rowCount = td.getRowCount();
      List colDetails = td.getColumnDetails();
      for(int i=0;i<colDetails.size();i++){
        ColumnDetails cd = (ColumnDetails) colDetails.get(i);
        long colIndex = cd.getColumnIndex();
        String colName = cd.getColumnName();       
        int colType = cd.getColumnType(); 
        int nonNullCount = cd.getNonNullCount();
        // A nullable column (type 1) whose non-null count equals the row count is treated as
        // not-null (type 2). Only types other than 1 are written back, matched by COLUMNID.
        if((colType == 1) && (nonNullCount == rowCount)) {
          colType = 2;
          cd.setNullable(false);
        }
        if(colType != 1){
          UpdateQuery uq = new UpdateQueryImpl("ColumnIndex");
          uq.setCriteria(new Criteria(new Column("ColumnIndex", "COLUMNID"), new Long(colIndex), 0));
          uq.setUpdateColumn("COLUMNTYPE", new Integer(colType));
          util.getPersistence().update(uq);
          logger.log(Level.FINEST, "DB Update done for column {0} of table {1} with value {2}", new Object[]{colName,tableName, new Integer(colType)});
        }
      }
    }
  }
     
  List getUniqueColsOfLen(int size, HashMap indexMap)
  {
    List returnList = new ArrayList();
    Iterator itr = indexMap.keySet().iterator();
    while(itr.hasNext())
    {
      Object key = itr.next();
      List cols = (List) indexMap.get(key);
      int listSize = cols.size();
      if(listSize == size)
      {
        returnList.add(cols);
      }
    }
    logger.log(Level.FINEST, "Unique columns of length {0} is {1} ", new Object[]{new Integer(size), returnList});
    return returnList;
  }
  
  private List removeNonSeqColumns(TableDetails td, List ukList)
  {
    int ukSize = ukList.size();    
    List newList = new ArrayList();
       
    for(int i=0; i < ukSize; i++)
    {
      List currList = (List) ukList.get(i);          
      String colName = (String)currList.get(0);
      ColumnDetails cd = td.getColumnDetails(colName);
      int datatype = cd.getDataType();     
      // if numeric, find the range.
      if(isNumeric(datatype))
      {
        long max = cd.getMaxValue();
        long min = cd.getMinValue();
        int count = td.getRowCount();
        // A numeric key is kept only if its range stays within 1.2 times the row count. Example:
        // with 100 rows, max-min of 110 passes and 130 is skipped.
        if(max - min > (count + count*0.2))
        {
          continue;
        }   
      }            
      newList.add(currList);        
    } 
    // When no set is kept, all are, so that one of them is still chosen by its range.
    return (newList.size() == 0) ? ukList : newList;
  }
    
  /**
   * Sums max values and min values separately. Example: maxima 50 and 10 with minima 1 and 0 give
   * 60 - 1 = 59.
   */
  private long findMaxMinDiff(TableDetails td, List cols)
  {
    long maxSum = 0;
    long minSum = 0;
    for(int i=0; i < cols.size(); i++)
    {
      String colName = (String) cols.get(i);
      ColumnDetails cd = td.getColumnDetails(colName);
      maxSum = maxSum + cd.getMaxValue();
      minSum = minSum + cd.getMinValue();
    }
    return (maxSum - minSum);
  }
  
  private int findLength(List cols, TableDetails td)
  {
    int tot = 0;
    for(int i=0; i < cols.size(); i++)
    {
      String colName = (String) cols.get(i);
      ColumnDetails cd = td.getColumnDetails(colName);
      tot += cd.getColumnSize();
    }
    return tot;
  }
  
  private List getNumericTypes(List cols, TableDetails td)
  {
    List numCols = new ArrayList();
    for(int i=0; i < cols.size(); i++)
    {
      String colName = (String) cols.get(i);
      ColumnDetails cd = td.getColumnDetails(colName);
      int dataType = cd.getDataType();          
      if(isNumeric(dataType))
      {
        numCols.add(colName);
      }
    }
    return numCols;
  }

  /**
   * This method populates the column information into ColumnIndex table.
   * @param appId The id of the application.
   * @param td The TableDetails whose columns are to be persisted.
   * @return The given TableDetails with the column indices set.
   * @throws DataAccessException If population of the Persistence fails.
   */ 
  private TableDetails populateColumnInfo(Long appId, TableDetails td) throws DataAccessException, RemoteException
  {                
    DataObject ciDao = DataAccess.constructDataObject();
    String tableName = td.getTableName();
    List columnDetails = td.getColumnDetails();
    List pkCols = td.getPKColumns();
    
    for(int i=0; i < columnDetails.size(); i++){    
      ColumnDetails cd = (ColumnDetails) columnDetails.get(i);
      Row ciRow = new Row("ColumnIndex");
      ciRow.set("APPLICATIONID", appId);
      ciRow.set("TABLENAME", tableName);
      ciRow.set("COLUMNNAME", cd.getColumnName());
      int cType = getColumnType(cd);
      ciRow.set("COLUMNTYPE", new Integer(cType));
      ciRow.set("DSNAME", util.getIndexInfo().get("APPDSNAME"));
      ciDao.addRow(ciRow);
    }
    
    // All ColumnIndex rows are added in one call. COLUMNIDs are then read back from the returned
    // object and recorded both in util and on each ColumnDetails.
    ciDao = util.getPersistence().add(ciDao);
    Iterator it = ciDao.getRows("ColumnIndex");
    while(it.hasNext())
    {
      Row ciRow = (Row) it.next();
      String tName = (String) ciRow.get("TABLENAME");
      String colName = (String) ciRow.get("COLUMNNAME");
      long colId = ((Long) ciRow.get("COLUMNID")).longValue();
      util.setColumnIndex(tName, colName, new Long(colId));
      ColumnDetails cd = td.getColumnDetails(colName);
      cd.setColumnIndex(colId);
    }
    if((pkCols != null) && (pkCols.size() > 0))
    {
      util.addToPKMap(tableName, pkCols);
    }
    return td;
  }
  
  /**
   * Precedence is primary 5, foreign key 4, unique 3, not null 2, nullable 1. A column with
   * several flags gets the highest.
   */
  private int getColumnType(ColumnDetails cd)
  {
    if(cd.isPrimary())
      return 5;
    else if(cd.isForeignKey())
      return 4;
    else if(cd.isUnique())
      return 3;
    else if(!cd.isNullable())
      return 2;
    else
      return 1;
  }
  
  /**
   * This method updates the column types of unique and primary key columns in ColumnIndex table.
   * @param td The TableDetails whose key information is to be persisted.
   * @return The given TableDetails.
   * @throws DataAccessException If population of the Persistence fails.
   */ 
  TableDetails populateKeyInfo(TableDetails td) throws DataAccessException, RemoteException{
    
    DataObject kiDao = DataAccess.constructDataObject();
    String tableName = td.getTableName();
    List columnDetails = td.getColumnDetails();
    List pkCols = td.getPKColumns();
    Criteria criteria = new Criteria(new Column("ColumnIndex",
      "TABLENAME"), tableName, 0);
    DataObject ciDao = util.getPersistence().get("ColumnIndex", criteria);
      
    for(int i=0; i < columnDetails.size(); i++){
      
      ColumnDetails cd = (ColumnDetails) columnDetails.get(i);
      String colName = cd.getColumnName();
      // The COLUMNID comes from the map filled by populateColumnInfo, so that method must have run
      // for this table first.
      long cid = util.getColumnIndex(tableName, colName);
      Row ciRow = new Row("ColumnIndex");
      ciRow.set("COLUMNID", new Long(cid));

      if(cd.isUnique()){ 
        ciRow = ciDao.getFirstRow("ColumnIndex", ciRow);
        ciRow.set("COLUMNTYPE", new Integer(3));
        ciDao.updateRow(ciRow);
      }
      // Primary is applied after unique, so a column that is both ends up stored as 5.
      if(cd.isPrimary() ){
        ciRow = ciDao.getFirstRow("ColumnIndex", ciRow);
        ciRow.set("COLUMNTYPE", new Integer(5));
        ciDao.updateRow(ciRow);
      }    
    }
    util.getPersistence().update(ciDao);
    util.getPersistence().add(kiDao);
    if((pkCols != null) && (pkCols.size() > 0))
    {
      util.addToPKMap(tableName, pkCols);
    }
    return td;
  }
  
  void assignDominant(Long appId, HashMap tdMap) throws DataAccessException, RemoteException
  {
    Iterator itr = tdMap.keySet().iterator();
    while(itr.hasNext())
    {
      String tableName = (String)itr.next();
      TableDetails td = (TableDetails) tdMap.get(tableName);
      List pkCols = td.getPKColumns();
      int dom = findIfDominant(appId, tableName, pkCols);
      td.setDominant(dom);
      logger.log(Level.FINEST, "Populating value {0} for table {1}", new Object[]{new Integer(dom),tableName});
    }
  }
  
  /**
   * Checks if the table is dominant based on whether its primary key columns take part in relationships.
   * @param appId The id of the application.
   * @param tableName The name of the table whose details are checked.
   * @param pkCols The primary key columns of the table.
   * @return 2 if the table has primary key columns none of which is in the relationship information, else 1.
   */
  private int findIfDominant(Long appId, String tableName, List pkCols) throws DataAccessException, RemoteException{

    // A table with no primary key, or with any primary key column that takes part in a
    // relationship, gets 1. Otherwise it gets 2.
    if((pkCols == null) || (pkCols.size() == 0))
    {
      return 1;
    }
    List relInfo = util.loadRelationshipInfo(appId);
    // Element 2 of the relationship info is a map keyed "table_column".
    HashMap relInfoMap = (HashMap)relInfo.get(2);
    logger.log(Level.FINEST, "The relationship hashmap is {0}", relInfoMap);
    for(int i=0; i < pkCols.size(); i++)
    {
      String colName = (String) pkCols.get(i);
      logger.log(Level.FINEST, "The current input is {0} and {1}", new Object[]{tableName, colName});
      String keyStr = tableName+"_"+colName;
      if(relInfoMap.get(keyStr)!=null)
      {
        return 1;
      }
    }
    return 2;
  }
    
  /**
   * Checks if the datatype is numeric.
   * @param dataType The datatype for current column.
   * @return boolean to specify isnumeric.
   */
  private boolean isNumeric(int dataType)
  {
    if(dataType == Types.BIGINT || dataType == Types.DECIMAL || dataType == Types.NUMERIC || 
    dataType == Types.DOUBLE || dataType == Types.FLOAT || dataType == Types.INTEGER || dataType == Types.SMALLINT || dataType == Types.TINYINT)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
