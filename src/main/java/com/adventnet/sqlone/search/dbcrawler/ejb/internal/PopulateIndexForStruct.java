/*
 * Builds index metadata for application tables. populateTableDetails reads a table's definition
 * from the application data source and switches to the index data source. It then marks unique,
 * primary, foreign-key and nullable flags on the TableDetails and persists one ColumnIndex row per
 * column, copying the stored COLUMNID back into the utility and the details. populateRelationships
 * makes level-1 RelationshipInfo rows from foreign keys that link two indexed tables and persists
 * them. populateRecursiveRelations then chains the stored rows into multi-level rows and persists
 * those in a second batch. Every metadata read is preceded by a switch to the application source,
 * and every write by a switch back to the index source.
 */
package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbcrawler.CrawlerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class PopulateIndexForStruct 
{
    private String className                    = PopulateIndexForStruct.class.getName();
    private Logger logger                       = Logger.getLogger(className);

    private CrawlerUtility util  = null;
    /**
     * Must contain an AppIndexingInfo row; its APPLICATIONID and APPDSNAME drive
     * populateTableDetails.
     */
    private DataObject dao       = null;
    
    PopulateIndexForStruct(CrawlerUtility util,DataObject dao)
    {
        this.util = util;
        this.dao  = dao;
    }
    
    TableDetails populateTableDetails(TableDetails td)throws DataAccessException,RemoteException,CrawlerException
    {
        try 
        {
            // Only the first AppIndexingInfo row is used, so one application is handled per
            // instance.
            Row appRow = dao.getFirstRow("AppIndexingInfo");
            Long appId = (Long)appRow.get("APPLICATIONID");
            
            String tableName = td.getTableName();
            
            util.setDBThreadLocal((String)appRow.get("APPDSNAME"));
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            
            util.setDBThreadLocal((String)util.getDefault().get("INDEXDSNAME"));            
            // All four flag setters must run before populateColumnInfo, because getColumnType
            // derives each column's type from these flags.
            fillUniqueColumns(td,tableDef);
            fillPrimaryColumns(td,tableDef);
            fillFKAndNullableType(td,tableDef);            
            return populateColumnInfo(appId,td);
        } 
        catch (MetaDataException e) 
        {
            // Metadata failures are rethrown as CrawlerException, keeping the cause.
            throw new CrawlerException(e.getMessage(),e);
        }
    }
    /**
     * Extends currRow through every row whose columns 4 and 5 equal currRow's destination table
     * and column. This builds multi-level rows and recurses on each row built, so they keep
     * currRow's origin.
     */
    void populateRows(DataObject inputDO,Row currRow,DataObject newDao)throws DataAccessException
    {
        String fkName = (String)currRow.get("FKNAME");
        Long appId = (Long)currRow.get("APPLICATIONID");
        String originTabName = (String)currRow.get("ORIGINTABLENAME");
        String originColName = (String)currRow.get("ORIGINCOLUMNNAME");
        String destTabName = (String)currRow.get("DESTTABLENAME");
        String destColName = (String)currRow.get("DESTCOLUMNNAME");
        int level = ((Integer)currRow.get("RELLEVEL")).intValue();
        int keyType = ((Integer)currRow.get("KEYTYPE")).intValue();
        
        Criteria cr = new Criteria(new Column("RelationshipInfo",4),destTabName,0);
        Criteria cr1 = cr.and(new Criteria(new Column("RelationshipInfo",5),destColName,0));
        
        // The iterator is taken before any rows are added below, and each row added to inputDO can
        // be matched by later calls for deeper chains.
        Iterator rowsItr = inputDO.getRows("RelationshipInfo",cr1);
        
        while(rowsItr.hasNext())
        {
            Row matchRow = (Row)rowsItr.next();
            String newFKName = (String)matchRow.get("FKNAME");
            String newDestTable = (String)matchRow.get("DESTTABLENAME");
            String newDestCol = (String)matchRow.get("DESTCOLUMNNAME");
            int newLevel = ((Integer)matchRow.get("RELLEVEL")).intValue();
            
            Row riRow = new Row("RelationshipInfo");
            
            // Names chain with "_": an "A" row extended through "B" becomes "A_B", and levels add,
            // so 1 and 1 give 2. Origin, KEYTYPE and DSNAME stay those of currRow.
            riRow.set("FKNAME",new StringBuffer().append(fkName).append("_").append(newFKName).toString());
            riRow.set("APPLICATIONID",appId);
            riRow.set("ORIGINTABLENAME",originTabName);
            riRow.set("ORIGINCOLUMNNAME",originColName);
            riRow.set("DESTTABLENAME",newDestTable);
            riRow.set("DESTCOLUMNNAME",newDestCol);
            riRow.set("RELLEVEL",new Integer(level+newLevel));
            riRow.set("KEYTYPE",new Integer(keyType));
            riRow.set("DSNAME",currRow.get("DSNAME"));
            logger.log(Level.INFO,"Row Construted is {0} ",riRow);
            try 
            {
                // The duplicate test compares the chained name, the origin table and column, and
                // the new destination table and column. A row already present in either object is
                // not added there again.
                Criteria crt = new Criteria(new Column("RelationshipInfo",2),new StringBuffer().append(fkName).append("_").append(newFKName).toString(),0);
                crt = crt.and(new Criteria(new Column("RelationshipInfo",4),originTabName,0));
                crt = crt.and(new Criteria(new Column("RelationshipInfo",5),originColName,0));
                crt = crt.and(new Criteria(new Column("RelationshipInfo",6),newDestTable,0));
                crt = crt.and(new Criteria(new Column("RelationshipInfo",7),newDestCol,0));
                Iterator checkItr = newDao.getRows("RelationshipInfo",crt);
                if(!checkItr.hasNext())
                    newDao.addRow(riRow);
                
                Iterator inItr = inputDO.getRows("RelationshipInfo",crt);
                if(!inItr.hasNext())
                    inputDO.addRow(riRow);
                
            } 
            catch (DataAccessException e) 
            {
                // A row that cannot be added is logged and skipped. Recursion on the built row
                // still happens.
                logger.log(Level.INFO,"Row {0} cannot be added",riRow);
            }
            // Recursion continues from the newly built row whether or not it was added, so each
            // chain is followed to its end.
            populateRows(inputDO,riRow,newDao);
        }
        return ;
    }
    void populateRecursiveRelations(DataObject addedDO)throws DataAccessException,RemoteException
    {
        // newDao collects only the derived rows. The level-1 rows are already stored, so keeping
        // them apart lets the single add at the end persist just the new rows.
        DataObject newDao = DataAccess.constructDataObject();
        Iterator itr = addedDO.getRows("RelationshipInfo");
        while(itr.hasNext())
        {
            Row currRow = (Row)itr.next();
            // addedDO serves both as the source of rows to extend and as the lookup and duplicate
            // set; populateRows may add to it while this loop runs.
            populateRows(addedDO,currRow,newDao);
        }
        Iterator toAddItr = newDao.getRows("RelationshipInfo");
        while(toAddItr.hasNext())
        {
            // This loop only logs; it consumes its own iterator and does not affect what is
            // persisted.
            logger.log(Level.FINEST,new StringBuffer().append("Recurive row to be Added : {0} ").append((Row)toAddItr.next()).toString());
        }
        util.getPersistence().add(newDao);
        return;
    }
    void populateRelationships(Iterator tNames,Long appId)throws DataAccessException,CrawlerException,RemoteException
    {
        // The names are copied into a list so both ends of each foreign key can be checked for
        // membership.
        List tablesToIndex = new ArrayList();
        while(tNames.hasNext())
        {
            String tableName = (String)tNames.next();
            tablesToIndex.add(tableName);
        }
        DataObject riDao = DataAccess.constructDataObject();
        
        try
        {
            int size = tablesToIndex.size();
            for(int cnt=0;cnt<size;cnt++)
            {
                String tableName = (String)tablesToIndex.get(cnt);
                
                // The definition is read under the application data source and the switch back
                // follows at once, so later persistence calls use the index source.
                util.setDBThreadLocal((String) util.getIndexInfo().get("APPDSNAME"));
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                
                util.setDBThreadLocal((String)util.getDefault().get("INDEXDSNAME"));
                PrimaryKeyDefinition pkDef = tableDef.getPrimaryKey();
                List pkList = null;
                if(pkDef != null)
                {
                    pkList = pkDef.getColumnList();
                }
                else
                {
                    // A table without a primary key gets an empty list, so the KEYTYPE test below
                    // falls to the POPULATE_FK_REL branch.
                    pkList = new ArrayList();
                }
                
                //RELATIONSHIPS INFO GENERATION
                List fkList = tableDef.getForeignKeyList();
                if(fkList != null)
                {
                    for(int i=0;i<fkList.size();i++)
                    {
                        ForeignKeyDefinition fkDef = (ForeignKeyDefinition)fkList.get(i);    
                        String fkName = fkDef.getName();
                        List fkColDefs = fkDef.getForeignKeyColumns();
                        for(int j=0;j<fkColDefs.size();j++)
                        {
                            ForeignKeyColumnDefinition fkColDef = (ForeignKeyColumnDefinition)fkColDefs.get(j);
                            ColumnDefinition localColDef = fkColDef.getLocalColumnDefinition();
                            ColumnDefinition refColDef = fkColDef.getReferencedColumnDefinition();
                            
                            // Foreign keys that point to, or come from, a table outside the
                            // indexed set are skipped. A multi-column key yields one row per
                            // column pair, all with the same FKNAME.
                            if(tablesToIndex.contains(localColDef.getTableName())&&tablesToIndex.contains(refColDef.getTableName() ))
                            {
                                Row riRow = new Row("RelationshipInfo");
                                riRow.set("FKNAME",fkName);
                                riRow.set("APPLICATIONID",appId);
                                riRow.set("ORIGINTABLENAME",localColDef.getTableName());
                                riRow.set("ORIGINCOLUMNNAME",localColDef.getColumnName());
                                riRow.set("DESTTABLENAME",refColDef.getTableName());
                                riRow.set("DESTCOLUMNNAME",refColDef.getColumnName());
                                riRow.set("RELLEVEL",new Integer(1));
                                riRow.set("DSNAME",util.getIndexInfo().get("APPDSNAME"));
                                // A local column in the primary key gets KEYTYPE 2. Any other
                                // column gets 1 only when POPULATE_FK_REL is true; otherwise
                                // KEYTYPE is left unset.
                                if(pkList.contains(localColDef.getColumnName()))
                                {
                                    riRow.set("KEYTYPE",new Integer(2));
                                }
                                else
                                {
                                    boolean populateFK = ((Boolean)util.getIndexInfo().get("POPULATE_FK_REL")).booleanValue();
                                    
                                    if(populateFK)
                                    {
                                        riRow.set("KEYTYPE",new Integer(1));
                                    }
                                }
                                logger.log(Level.INFO,"Row Constructed is {0} ",riRow);
                                try 
                                {
                                    riDao.addRow(riRow);
                                } 
                                catch (DataAccessException e) 
                                {
                                    // A row that riDao rejects is logged and dropped; the
                                    // remaining rows are still added.
                                    logger.log(Level.INFO,"Row {0} cannot be added",riRow);
                                }
                            }
                        }
                    }   
                }
            }
        }
        catch(MetaDataException e)
        {
            throw new CrawlerException(e.getMessage(),e);
        }
        DataObject addedDO = util.getPersistence().add(riDao);
        // The persisted object returned by add, not riDao, is passed on, so chaining starts from
        // the rows as stored.
        populateRecursiveRelations(addedDO);
    }
    void fillUniqueColumns(TableDetails td,TableDefinition tableDef)throws CrawlerException             
    {
        td.getTableName();
        // The columns of every unique key are merged into one set, and a column also counts as
        // unique when its own definition says so. The flag is only ever set here, never cleared.
        List uniqueKeys = tableDef.getUniqueKeys();
        HashSet uniqueCols = new HashSet();
        if(uniqueKeys != null)
        {
            for(int i=0;i<uniqueKeys.size();i++)
            {
                UniqueKeyDefinition ukDef = (UniqueKeyDefinition) uniqueKeys.get(i);
                List uCols = ukDef.getColumns();
                uniqueCols.addAll(uCols);
            }
        }
        tableDef.getColumnNames();
        List columnDetails = td.getColumnDetails();
        for(int i=0;i<columnDetails.size();i++)
        {
            ColumnDetails cd = (ColumnDetails)columnDetails.get(i);
            String columnName = cd.getColumnName();
            // Each column in td must exist in tableDef, since the definition is dereferenced
            // without a check.
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
            if(colDef.isUnique() || uniqueCols.contains(columnName))
            {
                cd.setUnique(true);
            }
        }
        return ;
    }
    void fillPrimaryColumns(TableDetails td,TableDefinition tableDef)throws CrawlerException
    {
        // Without a primary key no column is marked; with one, td must hold details for every key
        // column.
        PrimaryKeyDefinition pKey = tableDef.getPrimaryKey();
        if(pKey != null)
        {
            List pkCols = pKey.getColumnList();
            for(int i=0;i<pkCols.size();i++)
            {
                String columnName = (String)pkCols.get(i);
                ColumnDetails cd = td.getColumnDetails(columnName);
                cd.setPrimary(true);
            }
            return;
        }
        return;
    }
    void fillFKAndNullableType(TableDetails td,TableDefinition tableDef)throws CrawlerException
    {
        // A set keeps a column that appears in several foreign keys from being visited twice when
        // flags are set.
        HashSet fkColumns = new HashSet();
        List fkList = tableDef.getForeignKeyList();
        List pkCols = td.getPKColumns();
        boolean isDominant = true;
        
        if(fkList != null)
        {
            for(int i=0;i<fkList.size();i++)
            {
                ForeignKeyDefinition fkDef = (ForeignKeyDefinition)fkList.get(i);
                List fkColDefs = fkDef.getForeignKeyColumns();
                for(int j=0;j<fkColDefs.size();j++)
                {
                    ForeignKeyColumnDefinition fkColDef = (ForeignKeyColumnDefinition)fkColDefs.get(j);
                    ColumnDefinition colDef=fkColDef.getLocalColumnDefinition();
                    String colName = colDef.getColumnName();
                    fkColumns.add(colName);
                    if(pkCols != null)
                    {
                        if(pkCols.contains(colName))
                        {
                            // One primary-key column that is also a foreign-key column makes the
                            // table non-dominant. Example: key (ORDER_ID, LINE) with a foreign key
                            // on ORDER_ID gives 1, while key (ID) with a foreign key on PARENT_ID
                            // gives 2.
                            isDominant = false;
                        }
                        
                    }
                }
            }
            
            Iterator it = fkColumns.iterator();
            while(it.hasNext())
            {
                String colName = (String)it.next();
                ColumnDetails cd = td.getColumnDetails(colName);
                cd.setForeignKey(true);
            }
        }
        List columns = td.getColumnDetails();
        for(int j=0;j<columns.size();j++)
        {
            ColumnDetails cd = (ColumnDetails)columns.get(j);
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(cd.getColumnName());
            // Nullability is copied for every column, whether or not the table has foreign keys.
            cd.setNullable(colDef.isNullable());
        }
        //DOMINANT field
        if(pkCols != null)
        {
            if(pkCols.size() == 0 ) //a table without primary key columns is not dominant
                td.setDominant(1);
            else
            {
                if(isDominant)
                    td.setDominant(2);
                else
                    td.setDominant(1);
            }
        }
        return;
    }
    private TableDetails populateColumnInfo(Long appId,TableDetails td)throws DataAccessException,RemoteException,CrawlerException
    {
        // All rows are collected here and stored in one add. COLUMNID is not set on them and is
        // read back from the object that add returns.
        DataObject ciDao = DataAccess.constructDataObject();
        String tableName = td.getTableName();
        
        List columnDetails = td.getColumnDetails();
        List pkCols = td.getPKColumns();
        
        for(int i=0;i<columnDetails.size();i++)
        {
            ColumnDetails cd = (ColumnDetails)columnDetails.get(i);
            Row ciRow = new Row("ColumnIndex");
            ciRow.set("APPLICATIONID",appId);
            ciRow.set("TABLENAME",tableName);
            ciRow.set("COLUMNNAME",cd.getColumnName());
            
            int cType = getColumnType(cd);
            
            ciRow.set("COLUMNTYPE",new Integer(cType));
            cd.setColumnType(cType);
            ciRow.set("DSNAME",util.getIndexInfo().get("APPDSNAME"));
            ciDao.addRow(ciRow);
        }
        
        ciDao=util.getPersistence().add(ciDao);
        Iterator it = ciDao.getRows("ColumnIndex");
        while(it.hasNext())
        {
            Row ciRow=(Row)it.next();
            // The stored id is registered with the utility under table and column name and set on
            // the matching ColumnDetails. td must therefore hold details for every stored column
            // name.
            util.setColumnIndex((String)ciRow.get("TABLENAME"),(String)ciRow.get("COLUMNNAME"),(Long)ciRow.get("COLUMNID"));
            td.getColumnDetails((String)ciRow.get("COLUMNNAME")).setColumnIndex(((Long)ciRow.get("COLUMNID")).longValue());
        }
        
        if(pkCols != null)
        {   
            // Only tables with at least one key column are added to the utility's primary-key map.
            if(pkCols.size()>0)
                util.addToPKMap(tableName,pkCols);
        }       
        return td;
    }
    /**
     * The first matching flag wins, in the order primary, foreign key, unique, not nullable,
     * giving 5 down to 2, with 1 as the fallback. Example: a column that is both primary and
     * foreign key gets 5.
     */
    private int getColumnType(ColumnDetails cd )
    {
        if(cd.isPrimary())
        {    
            return 5;
        }
        else if(cd.isForeignKey())
        {
            return 4; 
        }
        else if(cd.isUnique())
        {
            return 3;
        }
        else if(!cd.isNullable())
        {
            return 2;
        }
        return 1;
    }
 }
