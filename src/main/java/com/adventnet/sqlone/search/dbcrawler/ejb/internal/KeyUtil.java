/*
 * Decides whether a candidate pair of column ids is a real key relation, and turns accepted pairs
 * into RelationshipInfo rows. getColumnMapping groups "mappedColId-origColId" strings by table.
 * isRightRelation compares two distinct counts on the application data source for one such string.
 * When the counts differ, calculatePercentMatch switches the thread-local data source to the index
 * source and checks the ratio against the KeyFinderConfig threshold for appId. The thread-local is
 * therefore left on either source, depending on the path taken. formRelationshipInfoRows then maps
 * paired id lists to unsaved rows.
 */
package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

class KeyUtil
{
    /**
     * Shared helper used for id-to-name lookups, query execution and data-source switching; appId
     * selects the KeyFinderConfig row.
     */
    CrawlerUtility util = null;
    Long appId;
    private String className = KeyUtil.class.getName();
    private Logger logger             = Logger.getLogger(className);
    KeyUtil(CrawlerUtility util,Long appId)
    {
        this.util = util ;
        this.appId = appId;
    }
    /**
     * Runs against whichever data source the thread-local currently names. Callers read scalar
     * results from cell (0,0) of the returned model.
     */
    CVTableModel executeQuery(SelectQuery sq)throws CustomViewException,RemoteException,DataAccessException
    {
        CustomViewRequest request = util.getCustomViewRequest(sq,null) ;
        ViewData viewData = util.getCVManager().getData(request);
        
        return (CVTableModel)viewData.getModel() ;
    }
    /**
     * Returns true when both distinct counts match, and otherwise defers to calculatePercentMatch.
     * The first count is over the mapped column alone; the second is over the mapped column in the
     * join of the original table to the mapped table.
     */
    boolean isRightRelation(String keyStr,String appdsName)throws CustomViewException,RemoteException,DataAccessException
    {
        logger.log(Level.FINEST,"The input is {0} ",keyStr );
        util.setDBThreadLocal(appdsName);
        StringTokenizer token = new StringTokenizer(keyStr,"-");
        // keyStr needs at least two numeric tokens; fewer makes nextToken throw, and extra tokens
        // are ignored.
        long mapColId = new Long(token.nextToken()).longValue();
        
        long origColId = new Long(token.nextToken()).longValue();
        
        String tableName = util.getTableName(mapColId);
        String colName = util.getColumnName(mapColId);
        
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName,colName).distinct().count());
        
        CVTableModel model = executeQuery(sq);
        
        int distCount = ((Integer)model.getValueAt(0,0)).intValue();
        logger.log(Level.FINEST,"The count got is {0}",new Integer(distCount));
        String oTableName = util.getTableName(origColId);
        String oColName = util.getColumnName(origColId);
        sq = new SelectQueryImpl(new Table(oTableName));
        String[] col = new String[]{oColName} ;
        String[] jCol = new String[]{colName} ;
        // Joins the original column to the mapped column, so the second count covers only mapped
        // values reached through this join.
        sq.addJoin(new Join(oTableName,tableName,col,jCol,2));
        sq.addSelectColumn(new Column(tableName,colName).distinct().count());
        
        model = executeQuery(sq);
        int actualVal = ((Integer)model.getValueAt(0,0)).intValue();
        logger.log(Level.FINEST,"The actual count got is {0}",new Integer(actualVal));
        logger.log(Level.FINEST,"The dist count got is {0}" ,new Integer(distCount)  ) ;
        if(actualVal != distCount )
        {
            logger.log( Level.FINEST,"Returning false");
            return calculatePercentMatch(distCount,actualVal);
        }
        return true;
    }
    boolean calculatePercentMatch(int distCount,int actualVal)throws CustomViewException,RemoteException,DataAccessException
    {
        // Example: distCount 200, actualVal 180 gives (int)(0.9 * 100) = 90.
        int percentMatch = (int)((float)actualVal/(float)distCount * 100);
        logger.log(Level.INFO,"The distCount and actualVal are {0} and {1} ",new Object[]{new Integer(distCount),new Integer(actualVal)});
        DBThreadLocal.set((String)util.getDefault().get("INDEXDSNAME"));
        SelectQuery query = new SelectQueryImpl(new Table("KeyFinderConfig"));
        query.addSelectColumn(new Column("KeyFinderConfig","PERCENTMATCH"));
        query.setCriteria(new Criteria(new Column("KeyFinderConfig","APPLICATIONID"),appId,0,false));
        CVTableModel mod = executeQuery(query);
        // Without a KeyFinderConfig row for appId only an exact match counts; a row must have a
        // PERCENTMATCH value.
        if(mod.getRowCount() == 0)
            return false;
        int configPercent = ((Integer)mod.getValueAt(0,0)).intValue();
        logger.log( Level.INFO,"The config value is {0}",new Integer(configPercent));
        // The threshold is strict: with a configured 90, a 90 percent match returns false and 91
        // returns true.
        if(percentMatch > configPercent)     
            return true;
        
        return false;
    }
    /**
     * Groups "mappedColId-origColId" keys by the table of the first model column. Both model columns must hold
     * Long ids. Repeated pairs are kept once, e.g. rows (12,7),(12,7),(13,7) give T ->
     * ["12-7","13-7"].
     */
    HashMap getColumnMapping(CVTableModel model)
    {
        HashMap tableVsCols = new HashMap();
        int total = model.getRowCount();
        for(int i=0;i<total;i++)
        {
            // Both model columns are cast to Long, so the model must hold numeric column ids in
            // columns 0 and 1.
            long mappedColId = ((Long)model.getValueAt(i,0)).longValue();
            String tName = util.getTableName(mappedColId);
            long origColId = ((Long)model.getValueAt(i,1)).longValue();
            
            List colList = (List)tableVsCols.get(tName);
            if(colList == null)
                colList = new ArrayList();
            
            String keyStr = new StringBuffer().append("").append(mappedColId).append("-").append(origColId).toString();
            if(!colList.contains(keyStr))
                    colList.add(keyStr);
            
            tableVsCols.put(tName,colList);
        }
        return tableVsCols;
    }
    /**
     * Each entry is a column id held as a String; it is parsed to Long before the name lookup, so
     * a non-numeric entry throws NumberFormatException.
     */
    List getColNames(List mappedColList)
    {
        List colNames = new ArrayList();
        for(int i=0;i<mappedColList.size();i++)
        {
            String colName = util.getColumnName(new Long((String)mappedColList.get(i)));
            colNames.add(colName);
        }
        return colNames;
    }
    /**
     * The two lists are paired by index and must be equally long for every original id to find its
     * mapped id. The mapped column becomes the origin and the original column becomes the
     * destination. The rows are only built here, not persisted.
     */
    List formRelationshipInfoRows(List origColList,List mappedColList,String dsName,Long appId,int keyType,int fkIdentifier)
    {
        List riRows = new ArrayList();
        for(int i=0;i<origColList.size();i++)
        {
            long origColId = Long.parseLong((String)origColList.get(i));
            long mappedColId = Long.parseLong((String)mappedColList.get(i));
            String dTbl = util.getTableName(origColId);
            String dCol = util.getColumnName(origColId);
            String oTbl = util.getTableName(mappedColId);
            String oCol = util.getColumnName(mappedColId);
            
            Row row = new Row("RelationshipInfo");
            // The name is dsName, destination table, origin table and fkIdentifier joined with no
            // separator. Example: "ds","DEPT","EMP",3 gives "dsDEPTEMP3".
            row.set("FKNAME",new StringBuffer().append(dsName).append(dTbl).append(oTbl).append(fkIdentifier).toString());
            row.set("APPLICATIONID",appId);
            row.set("ORIGINTABLENAME",oTbl);
            row.set("ORIGINCOLUMNNAME",oCol);
            row.set("DESTTABLENAME",dTbl);
            row.set("DESTCOLUMNNAME",dCol);
            row.set("KEYTYPE",new Integer(keyType));
            row.set("DSNAME",dsName);
            logger.log( Level.FINEST,"COLUMN {0}.{1} HAS A FK RELATION WITH {2}.{3} *********** ",new Object[]{oTbl, oCol,dTbl, dCol});
            riRows.add(row);
        }
        return riRows;
    }
}
