package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FKRelFinder {

	private String className=FKRelFinder.class.getName();
	private Logger logger=Logger.getLogger(className);

	private CrawlerUtility util=null;
	/**
	 * This is the caller's map, filled in place whenever TableDetails has to be loaded.
	 */
	private HashMap tdMap=null;

	/*
	 * Constructs the FKRelFinder
	 */
	public FKRelFinder(CrawlerUtility util,HashMap tdMap,String dsName,
			Long appId)throws RemoteException,DataAccessException,
					  CustomViewException,CrawlerException{
		this.util=util;
		this.tdMap=tdMap;

		// All discovery runs inside the constructor, so building an instance finds the
		// relationships and writes RelationshipInfo rows before it returns.
		this.investigateKeys(dsName,appId);
	}

	/*
	 * Finds the Foreign Key Relationships
	 */
	private void investigateKeys(String dsName,Long appId)throws RemoteException,
		DataAccessException,CustomViewException,CrawlerException{

		int pkSize=0;

		HashMap pkMap= util.getPKMap();//table vs column (list) map

		Iterator keys=pkMap.keySet().iterator();

		while(keys.hasNext()){//tableName represents the mapped table
			// Each primary key table gets its own DataObject and its own DataAccess.add. A failed
			// add is logged and rethrown, so no later table is searched.
			DataObject dao=DataAccess.constructDataObject();

			String tableName=(String)keys.next();

			TableDetails td=(TableDetails)tdMap.get(tableName);

			List columnList=(List)pkMap.get(tableName);

			if(td==null){//the TD is not prepared yet
				logger.log(Level.FINEST,"Table details is null for {0}",tableName);
				td=util.getTableDetails(tableName,true);
				tdMap.put(tableName,td);
			}

			logger.log(Level.FINEST,"Table {0} is currently processed and has columns {1}",
					new Object[] { tableName,columnList});
			pkSize=columnList.size();//number of PK columns

			// A single-column INTEGER or BIGINT key is skipped entirely. Composite keys and single
			// keys of other types go on to the word-hash search.
			if(pkSize==1){
				String colName=(String)columnList.get(0);//will be only one since pkSize==1
				ColumnDetails cd=td.getColumnDetails(colName);
				int dataType=cd.getDataType();//gets the data type of each column

				if(dataType==java.sql.Types.INTEGER || dataType==java.sql.Types.BIGINT){//check if the PK is of INTEGER or BIGINT type
					logger.log(Level.FINEST,"{0} of table {1} is already a dominant key",
							new Object[] { colName,tableName});
					continue;
				}
			}

			List colIdList=new ArrayList();

			for(int i=0; i<columnList.size(); i++){
				String colName=(String)columnList.get(i);
				long colId=util.getColumnIndex(tableName,colName);
				colIdList.add (new Long(colId)); 
			}

			// WordOccurrences is joined to itself on WORDHASHID, so each result row pairs two
			// columns holding the same hashed word. ci ties the w1 column to its ColumnIndex entry
			// so that the type and application filters can apply.
			SelectQuery query=new SelectQueryImpl(new Table("WordOccurrences","w0"));
			String[] column={"WORDHASHID"};
			String[] joinColumn={"COLUMNID"};

			query.addJoin(new Join("WordOccurrences","WordOccurrences",column,column,"w0","w1",2));
			query.addJoin(new Join("WordOccurrences","ColumnIndex",joinColumn,joinColumn,"w1","ci",2));


			query.addSelectColumn(new Column("w1","COLUMNID").distinct());
			query.addSelectColumn(new Column("w0","COLUMNID"));

			// The w0 and w1 columns are both tested against this table's key column ids, each with
			// its own comparator.
			Criteria criteria= new Criteria(new Column("w0","COLUMNID"),colIdList.toArray(),8);
			criteria= criteria.and(new Criteria(new Column("w1","COLUMNID"),colIdList.toArray(),9));
			criteria= criteria.and(new Criteria(new Column("ci","COLUMNTYPE"),new Integer(5),1));
			criteria= criteria.and(new Criteria(new Column("ci","APPLICATIONID"),appId,0));

			query.setCriteria(criteria);

			logger.log(Level.FINEST,"Query formed for finding Relationship is {0}",query);

			KeyUtil keyUtil=new KeyUtil(util,appId);

			Row indexRow=util.getDefault();
			String indexDS=(String)indexRow.get("INDEXDSNAME");//set the data source as index DS
			// The word-index query must run on the index data source. The two count queries below
			// switch to dsName, and each switches back afterwards.
			util.setDBThreadLocal(indexDS);

			CVTableModel model=keyUtil.executeQuery(query);

			HashMap tableVsCols=keyUtil.getColumnMapping(model);
			logger.log(Level.FINEST,"Table versus Columns obtained at the end of step one is {0}",tableVsCols);

			Iterator keysItr=tableVsCols.keySet().iterator();

			// The identifier restarts at 1 for each key table and grows once per accepted
			// relationship.
			int fkIdentifier=1;

			while(keysItr.hasNext()){//iterates through the mapped tables
				//this is the table name of the mapped one and not the original table name. For example,if A references B then tableName 
				//refers to B and the columns in B are mapped to the corresponding column in A.
				String tName=(String)keysItr.next();

				List cols=(List)tableVsCols.get(tName);

				if(cols==null || cols.size()<pkSize){//does not proceed further if number of matching columns is less than number of PK columns 
					continue;
				}

				//seperates out the mapped columns and the original columns from the column list
				List mappedColList=new ArrayList();
				List origColList=new ArrayList();

				for(int i=0; i<cols.size(); i++){
					StringTokenizer token=new StringTokenizer((String)cols.get(i),"-");
					//the colname format is <MAppedCol>-<OrigColName> where Mapped Col referenes the PK column and original columnname refers to the column
					//which maps to the PK column

					String mCol=token.nextToken();
					// Each entry must contain a "-"; otherwise nextToken throws
					// NoSuchElementException.
					String tcol=token.nextToken();
					// A pair is kept only when neither of its columns is taken yet, so the two lists
					// stay paired by position. First-seen order is kept, because later steps use the
					// first entry to find the table.
					if(!mappedColList.contains(mCol) && !origColList.contains(tcol)){
						mappedColList.add(mCol);
						origColList.add(tcol);
					}
				}

				List riRows=new ArrayList();

				//The mapped columns have been obtained.Now move forward to calculate the distinct count
				String mapTableName=util.getTableName(new Long((String)mappedColList.get(0)));

				List mapColNames=keyUtil.getColNames(mappedColList);

				logger.log(Level.FINEST,"The mapped col list is {0}",mappedColList);
				logger.log(Level.FINEST,"The mapped col names is {0}",mapColNames);

				util.setDBThreadLocal(dsName);
				Statement stmt=null;
				ResultSet rs=null;
				String queryString="";
				int dbIndex=-1;
				int dCount=0;

				try{		   
					stmt=util.getConnection().createStatement();
					String url=util.getConnection().getMetaData().getURL();//get the database URL		  
					dbIndex=url.indexOf("mysql");//check if the database is mysql 

					// For the names ["A","B"] this builds "A,B".
					for(int i=0; i<mapColNames.size(); i++){
						if(i==0){
							queryString=(String)mapColNames.get(i);
						}
						else{
							queryString=queryString+","+(String)mapColNames.get(i);
						}
					}

					String ctQuery=null;

					// MySQL accepts count(distinct a,b) directly. Elsewhere the distinct tuples
					// are counted through a subquery that needs the alias a.
					if(dbIndex>=0){
						//if database is mysql
						ctQuery="select count(distinct "+queryString+") from "+mapTableName;
					}
					else{
						//other databases
						ctQuery="select count(*) from (select distinct "+queryString+" from "+mapTableName+") a";
					}

					rs=stmt.executeQuery(ctQuery);

					// dCount stays 0 when the count query returns no row.
					if(rs.next()){
						dCount=rs.getInt(1);
					}

					util.setDBThreadLocal(indexDS);
				}
				catch(SQLException e){
					throw new CrawlerException(e.getMessage(),e);
				}

				finally{
					safeClose(rs,stmt);
				}

				logger.log(Level.FINEST,"The distinct count for cols {0} is {1}",
						new Object[] { mapColNames,new Integer(dCount)});

				String origTableName=util.getTableName(new Long((String)origColList.get(0)));
				//will be same even if only one column is referenced since the set of columns refer to the same table

				if(!mapTableName.equals(origTableName)){//skip columns mapped within the same table
					List origColNames=keyUtil.getColNames(origColList);

					String newQuery=null;         

					if(dbIndex>=0){
						newQuery="select count(distinct ";
					}
					else{
						newQuery="select count(*) from (select distinct ";
					}

					// With mapped table M (x, y) and original table O (p, q), MySQL gets "select
					// count(distinct M.x,M.y) from O , M where O.p = M.x and O.q = M.y". Other
					// databases get "select count(*) from (select distinct M.x,M.y from O , M
					// where O.p = M.x and O.q = M.y) a".
					for(int i=0; i<mapColNames.size(); i++){
						newQuery=newQuery+mapTableName+"."+mapColNames.get(i);            
						if(i!=mapColNames.size()-1){
							newQuery=newQuery+",";
						}
					}

					if(dbIndex>=0){
						newQuery=newQuery+") from "+origTableName+" , "+mapTableName+" where ";
					}
					else{
						newQuery=newQuery+" from "+origTableName+" , "+mapTableName+" where ";
					}

					logger.log(Level.FINEST,"The Origin Col List is {0}",origColList);
					logger.log(Level.FINEST,"The Mapped Col List is {0}",mappedColList);

					// Columns are paired by list position, so origColList.get(i) is compared with
					// mapColNames.get(i).
					for(int i=0; i<origColList.size(); i++){
						newQuery=newQuery+origTableName+"."+origColNames.get(i)+" = "+mapTableName+"."+mapColNames.get(i);            
						if(i!=origColList.size()-1){
							newQuery=newQuery+" and ";
						}
					}

					if(dbIndex<0){
						newQuery=newQuery+") a";
					}


					int count=0;

					logger.log(Level.FINEST,"The query formed is {0}",newQuery);

					try{

						util.setDBThreadLocal(dsName);
						stmt=util.getConnection().createStatement();

						rs=stmt.executeQuery(newQuery);

						if(rs.next()){
							count=rs.getInt(1);
						}
					}
					catch(SQLException e){
						e.printStackTrace();
						throw new CrawlerException(e.getMessage(),e);
					}

					finally{
						safeClose(rs,stmt);
					}

					util.setDBThreadLocal(indexDS);//set the data source back to index source

					logger.log(Level.FINEST,"The count of equal rows are {0}",new Integer(count));

					// Equal counts mean every distinct mapped value found a partner through the
					// join. Otherwise calculatePercentMatch decides whether the shortfall is
					// acceptable.
					if(count==dCount){//matching
						logger.log(Level.FINEST,"Count matches between {0} and {1}",
								new Object[] { origColList,mappedColList});
						//add the reference row for all the original columns
						//and call the form relationship info rows with origin columns and mapped columns
						setFKVal(mappedColList);
						riRows=keyUtil.formRelationshipInfoRows(origColList,mappedColList,dsName,appId,1,fkIdentifier);
						fkIdentifier++;
					}
					else{
						boolean isWithinLimits=keyUtil.calculatePercentMatch(dCount,count);//calculates the percentage match
						if(isWithinLimits==true){
							logger.log(Level.FINEST,"Count deviation is within the configured limit between {0} and {1}",
									new Object[] { origColList,mappedColList});
							setFKVal(mappedColList);
							riRows=keyUtil.formRelationshipInfoRows(origColList,mappedColList,dsName,appId,1,fkIdentifier);
							fkIdentifier++;
						}
					}

					logger.log(Level.FINEST,"Number of PK cols is {0} and number matching is {1}",
							new Object[] { new Integer(pkSize),new Integer(riRows.size())});

					//if the number of rows formed is equal to the number of Primary Key columns add the rows into dataobject
					if(riRows.size()==pkSize){

						for(int q=0; q<riRows.size(); q++){
							Row row=(Row)riRows.get(q);
							logger.log(Level.FINEST,"New relationship added is {0}",row);
							try{
								//adding of the row into dataobject
								dao.addRow(row);
							}
							catch(DataAccessException e){
								logger.log(Level.FINEST,e.getMessage());
								logger.log(Level.FINEST,"********Exception when adding the row {0}",row);
							}
						}
					}

				}
			}

			DataObject added=null;

			try{
				added=DataAccess.add(dao);
			}
			catch(Exception ex){
				logger.log(Level.FINEST,"Exception whils adding the dao {0}",dao);
				ex.printStackTrace();
				throw ex;
			}

			if(added != null){
				Iterator itr=added.getRows("RelationshipInfo");
				while(itr.hasNext()){
					Row currRow=(Row)itr.next();
					logger.log(Level.FINEST,"Row added in RelInfo {0}",currRow);//No I18N
				}
			}
		}
	}

	/*
	 * This methods sets the FK value as true in the TableDetails
	 */
	void setFKVal(List mappedColList)throws DataAccessException,CustomViewException,
		RemoteException,CrawlerException{

		for(int i=0; i<mappedColList.size(); i++){
			// Entries are column ids held as strings; a non-numeric entry throws
			// NumberFormatException.
			long mappedColId=Long.parseLong((String)mappedColList.get(i));
			String tName=util.getTableName(mappedColId);
			String cName=util.getColumnName(mappedColId);

			TableDetails td=(TableDetails)tdMap.get(tName);

			// Missing TableDetails are loaded and cached in the shared map so the FK flag lands on
			// the cached instance.
			if(td==null){
				td=util.getTableDetails(tName,true);
				tdMap.put(tName,td);
			}

			ColumnDetails cd=td.getColumnDetails(cName);
			cd.setForeignKey(true);
			logger.log(Level.FINEST,"FK True set to column {0} of table {1}",
					new Object[] { cName,tName});
		}
	}

	/**
	 * The result set is closed before its statement, and close failures are ignored.
	 */
	private void safeClose(ResultSet rs,Statement stmt){
		try{
			if(rs!=null){
				rs.close();
			}

			if(stmt!=null){
				stmt.close();
			}
		}
		catch(SQLException e){}
	}
}
