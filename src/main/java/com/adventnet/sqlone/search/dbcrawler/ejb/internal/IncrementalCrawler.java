/*
 * Tracks row-level changes in application tables so that only added and changed rows are
 * re-indexed. For each table with key columns, a mirror table holds key values plus two checksums,
 * each being the hash of a source row's column values. populateTables with true writes baseline
 * checksums into OLDCHECKSUM, and with false appends current ones into NEWCHECKSUM. indexChanges
 * compares the two, hands the matching keys to the DatabaseCrawler and turns the current rows into
 * the next baseline. Reads of application tables switch DBThreadLocal to the application data
 * source and restore the index data source afterwards.
 */
package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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
import com.adventnet.sqlone.search.dbcrawler.CrawlerException;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Key columns per table are read once at construction, so key columns registered later are not
 * seen by an existing instance.
 */
class IncrementalCrawler
{
	/**
	 * Supplies data sources, persistence, query helpers, timing and the crawl flag that the table
	 * loops of populateTables, the find passes and cleanUpMirrorTable check between tables.
	 */
	private CrawlerUtility util = null;
	private static String className = IncrementalCrawler.class.getName();
	private static Logger logger = Logger.getLogger(className);
	/**
	 * Maps table name to its key column names in ColumnIndex row order. A table absent from it is
	 * treated as keyless and skipped by every pass.
	 */
	private HashMap tableVsPkMap = null;
	
	IncrementalCrawler(CrawlerUtility util, Long appId) throws CrawlerException
	{
		this.util = util;
		// Runs a query while the object is being built, so a failed read of ColumnIndex prevents
		// construction with a CrawlerException.
		this.tableVsPkMap = getPKColumnsFromColumnIndex(appId);
	}
	
	/**
	 * Defines a mirror table for each listed table that has key columns and a mirror name under 30
	 * characters. It registers the definition under the SQLOneSearch module and creates the
	 * database table only when no definition was registered before. The columns are a generated
	 * MIRRORID key, copies of the source key columns with their types, nullability and lengths,
	 * and two checksums defaulting to 0.
	 */
	void createTables(List tables) throws CrawlerException, RemoteException
	{
		long startTime = System.currentTimeMillis();
		boolean tableExists = false;
		try
		{
			logger.log(Level.FINER, "Tables for which the Mirror tables are to be created are {0}", tables);
			TableDefinition mirrorTableDef = null;
			TableDefinition tableDef = null;
			Iterator tablesIt = tables.iterator();
			while( tablesIt.hasNext() )
			{
				String tableName = (String) tablesIt.next();
				List pkCols = getPrimaryKeyColumns(tableName);
				int size = pkCols.size();
				if( size == 0 )	// Primary key for this table missing, skip it 
				{
					continue;
				}
				logger.log(Level.FINE,"Primary Key exists for table {0}, so Mirror table is being created",tableName);
				String mirrorTableName = tableName+"_M";
				// A source name of 28 characters or more gives a mirror name of 30 or more, and
				// that table is skipped; "ORDERS" gives "ORDERS_M" with 8 and passes.
				if( mirrorTableName.length() >= 30 )
				{
					continue;
				}
				String definedTableName = null;
				// The metadata may hold the mirror under a defined name. A failed lookup is
				// ignored and the built name is kept.
				try
				{
					definedTableName = MetaDataUtil.getDefinedTableName( mirrorTableName );
				}
				catch(com.adventnet.db.persistence.metadata.MetaDataException ex)	{}
				if(definedTableName != null) mirrorTableName = definedTableName;
				mirrorTableDef = MetaDataUtil.getTableDefinitionByName(mirrorTableName);
				tableExists = false;
				// An existing definition is dropped so the rebuilt one replaces it. Its name is
				// then rederived from the defined name of the source table, and tableExists stops
				// the CREATE TABLE below.
				if(mirrorTableDef != null)
				{
					tableExists = true;		// Mirror table already exists
					MetaDataUtil.removeTableDefinition(mirrorTableName);	// So remove the existing table definition from the metadata
					mirrorTableName = getOriginalMirrorTableName(mirrorTableName);
					logger.log(Level.FINEST, "The final mirrorTableName obtained is {0}",mirrorTableName);
				}
				logger.log(Level.FINEST, "Mirror table status {0}",new Boolean(tableExists));
				// The source definition is looked up with the application data source current, and
				// the index source is restored afterwards, since the mirror definition and table
				// belong to the index source.
				com.adventnet.ds.adapter.mds.DBThreadLocal.set((String)util.getIndexInfo().get("APPDSNAME"));
				tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
				com.adventnet.ds.adapter.mds.DBThreadLocal.set((String)util.getDefault().get("INDEXDSNAME"));
				mirrorTableDef = new TableDefinition();
				mirrorTableDef.setDescription("Mirror table for tracking changes of table "+tableName);
				mirrorTableDef.setTableName(mirrorTableName);
				mirrorTableDef.setDisplayName(mirrorTableName);
				ColumnDefinition pkColDef = new ColumnDefinition();
				pkColDef.setColumnName("MIRRORID");
				pkColDef.setDataType("BIGINT");
				UniqueValueGeneration uvg = new UniqueValueGeneration();
				uvg.setGeneratorName(mirrorTableName+".MIRRORID");
				pkColDef.setUniqueValueGeneration(uvg);
				mirrorTableDef.addColumnDefinition(pkColDef);
				IndexDefinition indexDef = new IndexDefinition();
				String idxName = tableName+"_I";
				indexDef.setName(idxName);
				// Each key column is copied from the source definition into the mirror, and the
				// same columns in the same order form the index named tableName_I.
				for(int i=0; i<size; i++)
				{
					String pkColName = (String) pkCols.get(i);
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(pkColName);
					ColumnDefinition newColDef = new ColumnDefinition();
					newColDef.setTableName(mirrorTableName);
					newColDef.setColumnName(colDef.getColumnName());
					newColDef.setDataType(colDef.getDataType());
					newColDef.setNullable(colDef.isNullable());
					newColDef.setMaxLength(colDef.getMaxLength());
					mirrorTableDef.addColumnDefinition(newColDef);
					indexDef.addColumn(colDef.getColumnName());
				}
				mirrorTableDef.addIndex(indexDef);
				ColumnDefinition ocsColDef = new ColumnDefinition();
				ocsColDef.setTableName(mirrorTableName);
				ocsColDef.setColumnName("OLDCHECKSUM");
				ocsColDef.setDataType("INTEGER");
				// 0 marks a checksum as unset. A populate pass writes only one of the two, and the
				// find queries and cleanup rely on the other staying 0.
				ocsColDef.setDefaultValue(new Integer(0));
				mirrorTableDef.addColumnDefinition(ocsColDef);
				ColumnDefinition ncsColDef = new ColumnDefinition();
				ncsColDef.setTableName(mirrorTableName);
				ncsColDef.setColumnName("NEWCHECKSUM");
				ncsColDef.setDataType("INTEGER");
				ncsColDef.setDefaultValue(new Integer(0));
				mirrorTableDef.addColumnDefinition(ncsColDef);
				PrimaryKeyDefinition mirrorPkDef = new PrimaryKeyDefinition();
				String pkName = tableName+"_P";
				mirrorPkDef.setName(pkName);
				mirrorPkDef.setTableName(mirrorTableName);
				mirrorPkDef.addColumnName("MIRRORID");
				mirrorTableDef.setPrimaryKey(mirrorPkDef);
				// Registered even when the table already exists, so the metadata always carries
				// the rebuilt definition.
				MetaDataUtil.addTableDefinition("SQLOneSearch",mirrorTableDef);
				if(!tableExists)	// Table not present in DB
				{
					try
					{
						// A SQLException is taken to mean the table is already present and is only
						// logged, so the loop moves on to the next table.
						util.getRelationalAPI().createTable( mirrorTableDef, null );
					}
					catch(SQLException e)
					{
						logger.log(Level.FINEST,"Table {0} Already exists",mirrorTableName);
					}
				}
				logger.log(Level.INFO, "Mirror table created for table {0} with PK columns {1}",new Object[]{tableName,pkCols});
			}
		}
		catch(com.adventnet.db.persistence.metadata.MetaDataException e)
		{
			// A metadata failure ends the whole run, while tables handled earlier keep their
			// definitions.
			throw new CrawlerException(e.getMessage(),e);
		}
		util.printTime("IC:createTables",startTime);
	}
	
	/**
	 * Writes one checksum row per source row into each table's mirror table, reading the source in
	 * pages of 25000. The crawl flag is checked only between tables, so a table that has started
	 * is completed.
	 */
	void populateTables(List tables, boolean populateOCS) throws CrawlerException, RemoteException
	{
		long startTime = System.currentTimeMillis();
		logger.log(Level.FINER, "Mirror table population started for tables {0} and populateOCS is set to {1}",new Object[]{tables,new Boolean(populateOCS)});
		try
		{
			String columnToPopulate = "NEWCHECKSUM";
			if(populateOCS)	// Fill the old checksum column instead of the new one
			{
				columnToPopulate = "OLDCHECKSUM";
			}
			Iterator it = tables.iterator();
			while(it.hasNext() && util.crawl )
			{
				String tableName = (String)it.next();
				List pkCols = getPrimaryKeyColumns(tableName);
				int size = pkCols.size();
				if( size == 0 )	// Primary key for this table missing, skip it
				{
					continue;
				}
				String mirrorTableName = tableName+"_M";
				if( mirrorTableName.length() >= 30 )
				{
					continue;
				}
				try
				{
					mirrorTableName = MetaDataUtil.getDefinedTableName( mirrorTableName );
				}
				catch(com.adventnet.db.persistence.metadata.MetaDataException ex)	{}
				logger.log(Level.FINEST, "Table currently processed is {0}",tableName);
				String dsName = (String) util.getIndexInfo().get("APPDSNAME");
				com.adventnet.ds.adapter.mds.DBThreadLocal.set(dsName);
				// The row count from the application data source fixes the number of pages before
				// any page is read. Rows beyond that count are not copied in this pass.
				int numRows = util.getRowCount(tableName);
				com.adventnet.ds.adapter.mds.DBThreadLocal.set((String) util.getDefault().get("INDEXDSNAME"));
				int llimit = 0;
				// Pages of 25000 rows. For numRows 60000 the calls get (0,25000), (25000,25000)
				// and (50000,10000), read from rows 1, 25001 and 50001. When numRows is a
				// multiple of 25000, including 0, the last call gets an increment of 0.
				while(llimit <= numRows)	// Process the rows in batches
				{
					int increment = 25000;
					if( (llimit+25000) > numRows )
					{
						increment = (numRows-llimit);
					}
					populateDataInMirrorTable(tableName, mirrorTableName, pkCols, llimit, increment, columnToPopulate);
					// This advances by a full page even after a short one, and that ends the loop.
					llimit += 25000;
				}	// while ends
			}
		}
		catch(DataAccessException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
		catch(CustomViewException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
		util.printTime("populateMirrorTables",startTime);
	}
	
	/**
	 * Runs the change passes in a fixed order: new records, then updated records, both reading the
	 * baseline and current checksums, then cleanup, which replaces the baseline and so has to come
	 * last. The value returned by printTime becomes the start of the next phase, so each logged
	 * time covers one phase. Wrapped failures are rethrown as CrawlerException.
	 */
	void indexChanges(List tables, HashMap tablesMap, DatabaseCrawler crawler) throws CrawlerException, RemoteException
	{
		long startTime = System.currentTimeMillis();
		try
		{
			findNewRecords(tables,tablesMap,crawler);
			startTime = util.printTime("findNewRecords",startTime);
			findUpdatedRecords(tables,tablesMap,crawler);
			startTime = util.printTime("findUpdatedRecords",startTime);
			cleanUpMirrorTable(tables);
			startTime = util.printTime("cleanUpMirrorTable",startTime);
			// Table weights are updated only if the crawl was not stopped during the passes.
			if(util.crawl)
			{
				crawler.updateTableWeights();
			}
			startTime = util.printTime("updateTableWeights",startTime);
		}
		catch(DataAccessException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
		catch(MetaDataException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
		catch(CustomViewException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
		catch(SQLException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
	}
	
	/**
	 * Copies one page of the source table into the mirror table: the key columns plus a checksum
	 * in columnToPopulate, while the other checksum column keeps its default 0. Rows are always
	 * inserted with a fresh MIRRORID, never updated. The page starts after the first limit rows
	 * in key order.
	 */
	private void populateDataInMirrorTable(String tableName, String mTableName, List pkCols, int limit, int increment, String columnToPopulate) throws CrawlerException, RemoteException
	{
		try
		{
			String dsName = (String) util.getIndexInfo().get("APPDSNAME");
			DataObject mirrorDo = DataAccess.constructDataObject();
			SelectQuery query = new SelectQueryImpl( new Table( tableName ) );
			// Every column is read because the checksum covers whole rows, not only the keys.
			query.addSelectColumn(new Column(null,"*"));
			for(int i=0; i<pkCols.size(); i++)
			{
				// Ascending order on all key columns gives a fixed row order, so consecutive pages
				// neither overlap nor skip rows while the table is unchanged.
				query.addSortColumn(new SortColumn(new Column(tableName,(String)pkCols.get(i)),true));
			}
			// The range start is one-based: limit 25000 reads from row 25001.
			query.setRange(new Range(limit+1,increment));
			com.adventnet.ds.adapter.mds.DBThreadLocal.set(dsName);
			query = (SelectQuery) util.getRelationalAPI().getModifiedQuery( query );	// Let the relational API adapt the query for the application data source
			com.adventnet.ds.adapter.mds.DBThreadLocal.set((String) util.getDefault().get("INDEXDSNAME"));
			CustomViewRequest request = util.getCustomViewRequest(query,dsName);
			ViewData viewData = util.getCVManager().getData(request);
			CVTableModel model = (CVTableModel)viewData.getModel();
			int rowCount = model.getRowCount();
			int colCount = model.getColumnCount();
			for(int i=0; i<rowCount; i++)
			{
				Row row = new Row(mTableName);
				String concatStr = "";
				for(int j=0; j<colCount; j++)
				{
					String colName = model.getColumnName(j);
					Object value = model.getValueAt(i,j);
					// Only key columns go into the mirror row, matched by the exact column names
					// the model returns.
					if(pkCols.contains(colName))
					{
						row.set(colName, value);
					}
					if(value != null)
					{
						// Each non-null value's toString is appended in column order, and nulls
						// add nothing. For values 7, "abc" and null, the string is "7abc", whose
						// hash 1734859 is stored.
						concatStr = concatStr+value.toString();
					}
				}
				// The other checksum column is left unset and takes its default of 0.
				row.set(columnToPopulate,new Integer(concatStr.hashCode()));
				mirrorDo.addRow(row);
				// Fires at i = 0, 1000, 2000 and so on, so the first flush holds one row and later
				// ones 1000. A failed add ends the pass with a CrawlerException.
				if(i%1000 == 0)	// To have intermediate commits
				{
					try
					{
						util.getPurePersistence().add(mirrorDo);
					}
					catch(Exception sqlEx) { throw new CrawlerException(sqlEx.getMessage(),sqlEx); }
					mirrorDo = DataAccess.constructDataObject();
				}
			}
			try
			{
				util.getPurePersistence().add(mirrorDo);	// persist the remaining rows
			}
			catch(Exception ex) { throw new CrawlerException(ex.getMessage(),ex); }
		}
		catch(DataAccessException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
		catch(CustomViewException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
		catch(com.adventnet.ds.query.QueryConstructionException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
	}
	
	/**
	 * Returns the mapped list or a new empty list, never null, so callers only test for size 0.
	 */
	private List getPrimaryKeyColumns(String tableName) throws CrawlerException
	{
		List pkCols = (List) tableVsPkMap.get(tableName);
		if(pkCols == null)
		{
			pkCols = new ArrayList();
		}
		return pkCols;
	}
	
	/**
	 * A key with both a baseline and a current row has two mirror rows, while a key added since
	 * the baseline has only a current row. getSqlForNewRecords selects keys by this row count
	 * against 1, and the matching source rows are indexed in batches of 100.
	 */
	private void findNewRecords(List tables, HashMap tablesMap, DatabaseCrawler crawler) throws CustomViewException,MetaDataException,RemoteException,DataAccessException,CrawlerException
	{
		String tableName,colName;
		CustomViewRequest request;
		ViewData viewData;
		CVTableModel model;
		List excludedColumns;
		int i;
		Iterator it = tables.iterator();
		while(it.hasNext() && util.crawl)
		{
			tableName = (String) it.next();
			// Table details are fetched for every table, before the key check.
			TableDetails td = util.getTableDetails(tableName, false);
			List pkCols = getPrimaryKeyColumns(tableName);
			int j, size = pkCols.size();
			if( size == 0 )	// Primary key for this table missing, skip it
			{
				continue;
			}
			logger.log(Level.FINEST, "Table currently processed in findNewRecords is {0}",tableName);
			ArrayList rowsToProcess = new ArrayList();
			String mtableName = tableName+"_M";
			if( mtableName.length() >= 30 )
			{
				continue;
			}
			SelectQuery query = getSqlForNewRecords(mtableName, pkCols);
			// Mirror tables live in the index data source, so the query runs there.
			request = util.getCustomViewRequest(query,(String) util.getDefault().get("INDEXDSNAME"));
			viewData = util.getCVManager().getData(request);
			model = (CVTableModel)viewData.getModel();
			int numRows = model.getRowCount();
			excludedColumns = (List)tablesMap.get(tableName);
			if(excludedColumns == null)
			{
				excludedColumns = new ArrayList();
			}
			logger.log(Level.FINEST,"Number of new rows in table {0} is {1}",new Object[]{tableName,new Integer(numRows)});
			if(numRows > 0)	// if numRows is 0, then no rows were added/modified. Don't add it to the modifed tables
			{
				// The table is marked once, before any of its rows are indexed.
				crawler.addToModifiedTables(tableName);
			}
			for(i=0; i<numRows; i++)
			{
				// The Row is built for the application table while the application data source is
				// current, and the index source is restored before batching.
				com.adventnet.ds.adapter.mds.DBThreadLocal.set((String)util.getIndexInfo().get("APPDSNAME"));
				Row row = new Row(tableName);
				for(j=1; j<=size; j++)	// Column 0 holds the row count
				{
					colName = model.getColumnName(j);
					row.set(colName,model.getValueAt(i,j));
				}
				com.adventnet.ds.adapter.mds.DBThreadLocal.set((String)util.getDefault().get("INDEXDSNAME"));
				rowsToProcess.add(row);
				if(rowsToProcess.size() == 100)	// Index the rows in batches of 100
				{
					indexRows(tableName,rowsToProcess,excludedColumns,crawler,td);
					rowsToProcess.clear();
				}
			}
			indexRows(tableName,rowsToProcess,excludedColumns,crawler,td);	// Index remaining new rows
		}
	}
	
	/**
	 * Column 0 of the result is COUNT(*) aliased NUMROWS, and columns 1 to n are the key columns
	 * in key order. findNewRecords reads the model by these positions.
	 */
	private SelectQuery getSqlForNewRecords(String mirrorTableName, List pkCols) throws DataAccessException,MetaDataException,RemoteException
	{
		SelectQuery query = new SelectQueryImpl(new Table(mirrorTableName));
		Column grpCol = new Column(null,"*").count();
		grpCol.setColumnAlias("NUMROWS");
		query.addSelectColumn(grpCol);
		int i;
		int size = pkCols.size();
		String colName;
		List gbColumns = new ArrayList();
		for(i=0; i<size; i++)
		{
			colName = (String) pkCols.get(i);
			Column column = new Column(mirrorTableName,colName);
			gbColumns.add(column);
			query.addSelectColumn(column);
		}
		// Filters the key groups by their row count against 1, so the result holds at most one row
		// per key.
		Criteria criteria = new Criteria(grpCol,new Integer(1),0);		// Criteria on the group count
		GroupByClause gbClause = new GroupByClause(gbColumns,criteria);
		query.setGroupByClause(gbClause);
		query.setRange( new Range(1,0) );
		return query;
	}
	
	/**
	 * Finds keys whose baseline and current checksums differ and indexes the matching source rows
	 * in batches of 100. Model columns are read from index 0 because this query selects only key
	 * columns.
	 */
	private void findUpdatedRecords(List tables, HashMap tablesMap, DatabaseCrawler crawler) throws DataAccessException,MetaDataException,RemoteException,CustomViewException,CrawlerException
	{
		String tableName,colName;
		CustomViewRequest request;
		ViewData viewData;
		CVTableModel model;
		List excludedColumns;
		int i;
		Iterator it = tables.iterator();
		while(it.hasNext() && util.crawl)
		{
			tableName = (String) it.next();
			TableDetails td = util.getTableDetails(tableName, false);
			List pkCols = getPrimaryKeyColumns(tableName);
			int j, size = pkCols.size();
			if( size == 0 )	// Primary key for this table missing, skip it
			{
				continue;
			}
			// Columns set to be left out of the index for this table; an absent entry means none.
			excludedColumns = (List)tablesMap.get(tableName);
			if(excludedColumns == null)
			{
				excludedColumns = new ArrayList();
			}
			ArrayList rowsToProcess = new ArrayList();
			String mtableName = tableName+"_M";
			if( mtableName.length() >= 30 )
			{
				continue;
			}
			SelectQuery query = getSqlForUpdatedRecords(mtableName, pkCols);
			request = util.getCustomViewRequest(query,(String) util.getDefault().get("INDEXDSNAME"));
			viewData = util.getCVManager().getData(request);
			model = (CVTableModel)viewData.getModel();
			int numRows = model.getRowCount();
			logger.log(Level.FINEST,"Number of updated rows in table {0} is {1}",new Object[]{tableName,new Integer(numRows)});
			if(numRows > 0)	// if numRows is 0, then no rows were updated. Don't add it to the modifed tables
			{
				crawler.addToModifiedTables(tableName);
			}
			for(i=0; i<numRows; i++)
			{
				com.adventnet.ds.adapter.mds.DBThreadLocal.set((String)util.getIndexInfo().get("APPDSNAME"));
				Row row = new Row(tableName);
				for(j=0; j<size; j++)
				{
					colName = model.getColumnName(j);
					row.set(colName,model.getValueAt(i,j));
				}
				com.adventnet.ds.adapter.mds.DBThreadLocal.set((String)util.getDefault().get("INDEXDSNAME"));
				rowsToProcess.add(row);
				if(rowsToProcess.size() == 100)	// Index the rows in batches of 100
				{
					indexRows(tableName,rowsToProcess,excludedColumns,crawler,td);
					rowsToProcess.clear();
				}
			}
			indexRows(tableName,rowsToProcess,excludedColumns,crawler,td);	// Index remaining updated rows
		}
	}
	
	/**
	 * Self-joins the mirror table as M1 and M2 on all key columns. For key 42, a baseline row (OLD
	 * 1734859, NEW 0) and a current row (OLD 0, NEW 55960) match. With a current checksum of
	 * 1734859 there would be no match.
	 */
	private SelectQuery getSqlForUpdatedRecords(String mirrorTableName, List pkCols) throws DataAccessException,MetaDataException,RemoteException
	{
		SelectQuery query = new SelectQueryImpl(new Table(mirrorTableName,"M1"));
		int i;
		int size = pkCols.size();
		String colName;
		String joinColumn[] = new String[size];
		for(i=0; i<size; i++)
		{
			colName = (String)pkCols.get(i);
			joinColumn[i] = colName;
			query.addSelectColumn(new Column("M1",colName));
		}
		query.addJoin(new Join(new Table(mirrorTableName,"M1"),new Table(mirrorTableName,"M2"),joinColumn,joinColumn,2));
		Criteria criteria = new Criteria(new Column("M1","OLDCHECKSUM"),new Column("M2","NEWCHECKSUM"),1);	// Old and new checksums differ
		// A zero checksum marks an unset column, so only rows holding a baseline can be M1 and
		// only rows holding a current checksum can be M2. A row whose two checksums are both set
		// and equal cannot pair with itself.
		criteria = criteria.and(new Criteria(new Column("M1","OLDCHECKSUM"),new Integer(0),1));
		criteria = criteria.and(new Criteria(new Column("M2","NEWCHECKSUM"),new Integer(0),1));
		query.setCriteria(criteria);
		query.setRange(new Range(1,0));
		return query;
	}
	
	/**
	 * Runs after both find passes because it replaces the baseline they compare against. Tables
	 * without key columns, which have no mirror table, and tables whose defined mirror name
	 * reaches 30 characters are left alone.
	 */
	private void cleanUpMirrorTable(List tables) throws DataAccessException,RemoteException,SQLException,CrawlerException
	{
		Iterator it = tables.iterator();
		while(it.hasNext() && util.crawl)
		{
			String tableName = (String) it.next();
			if( getPrimaryKeyColumns(tableName).size() == 0 )	// Primary key for this table missing, no mirror table
			{
				continue;
			}
			tableName = tableName + "_M";
			try
			{
				tableName = MetaDataUtil.getDefinedTableName( tableName );
			}
			catch(com.adventnet.db.persistence.metadata.MetaDataException ex)	{}
			if( tableName.length() >= 30 )
			{
				continue;
			}
			// Deletes rows whose OLDCHECKSUM is set, which are the baseline rows. The rows written
			// as current still have OLDCHECKSUM 0 and survive.
			util.getPurePersistence().delete(new Criteria(new Column(tableName,"OLDCHECKSUM"),new Integer(0),1));
			// Copying NEWCHECKSUM into OLDCHECKSUM makes the survivors the next baseline. This has
			// to follow the delete, or nearly every row would have a nonzero OLDCHECKSUM and be
			// removed.
			String updateSql = "update "+tableName+" set OLDCHECKSUM = NEWCHECKSUM";
			util.getRelationalAPI().execute(updateSql);
		}
	}
	
	/**
	 * Fetches full source rows for a batch of key-only rows from the application data source. They
	 * go to the crawler with the table details, excluded columns and the crawler's ignored data
	 * types. An empty batch returns at once, so callers can flush their last batch
	 * unconditionally.
	 */
	private void indexRows(String tableName, List rowsToProcess, List excludedColumns, DatabaseCrawler crawler,TableDetails td) throws DataAccessException,RemoteException,CrawlerException
	{
		if(rowsToProcess.size() == 0)
		{
			return;
		}
		com.adventnet.ds.adapter.mds.DBThreadLocal.set((String)util.getIndexInfo().get("APPDSNAME"));
		DataObject origRows = util.getPurePersistence().get(tableName, rowsToProcess);		// Get the original rows that should be indexed
		com.adventnet.ds.adapter.mds.DBThreadLocal.set((String)util.getDefault().get("INDEXDSNAME"));
		List ignoredTypes = crawler.getDataTypesToIgnore();
		crawler.indexByIteratingRows(td,origRows,excludedColumns,ignoredTypes);
		logger.log(Level.FINER," Rows to be indexed are {0}",origRows);
	}
	
	private String getOriginalMirrorTableName(String mirrorTableName)				// Gets the mirror table name based on the defined name of the original table
	{
		// Drops the two-character "_M" suffix, so "Orders_M" becomes "Orders". If a defined name
		// is found, the result is that name plus "_M"; otherwise the input comes back unchanged.
		String origTable = mirrorTableName.substring(0,mirrorTableName.length()-2);
		logger.log(Level.FINEST,"Tablename after substring is {0}",origTable);
		String defTableName = null;
		try
		{
			// Source table names are resolved against the application data source.
			com.adventnet.ds.adapter.mds.DBThreadLocal.set((String)util.getIndexInfo().get("APPDSNAME"));
			defTableName = MetaDataUtil.getDefinedTableName( origTable );
			com.adventnet.ds.adapter.mds.DBThreadLocal.set((String)util.getDefault().get("INDEXDSNAME"));
		}
		catch(com.adventnet.db.persistence.metadata.MetaDataException ex)	{}
		if(defTableName != null)
		{
			return defTableName+"_M";
		}
		return mirrorTableName;
	}
	
	/**
	 * Reads ColumnIndex rows of the given application with COLUMNTYPE 5 through the cached
	 * persistence, grouping COLUMNNAME by TABLENAME in row order. Rows (T, A), (U, B), (T, C) give
	 * T → [A, C] and U → [B].
	 */
	private HashMap getPKColumnsFromColumnIndex(Long appId) throws CrawlerException
	{
		HashMap tableVsPkMap = new HashMap();
		try
		{
			SelectQuery query = new SelectQueryImpl( new Table( "ColumnIndex" ) );
			query.addSelectColumn(new Column(null,"*"));
			Criteria criteria = new Criteria(new Column("ColumnIndex","APPLICATIONID"),appId,0);
			criteria = criteria.and(new Criteria(new Column("ColumnIndex","COLUMNTYPE"),new Integer(5),0));
			query.setCriteria(criteria);
			DataObject ciDo = util.getCachedPersistence().get(query);
			Iterator ciIt = ciDo.getRows("ColumnIndex");
			while(ciIt.hasNext())
			{
				Row ciRow = (Row)ciIt.next();
				String tableName = (String)ciRow.get("TABLENAME");
				List pkCols = (List)tableVsPkMap.get(tableName);
				if(pkCols == null)
				{
					pkCols = new ArrayList();
				}
				// The put is needed for a newly created list and has no effect on an existing one.
				pkCols.add(ciRow.get("COLUMNNAME"));
				tableVsPkMap.put(tableName,pkCols);
			}
			return tableVsPkMap;
		}
		catch(DataAccessException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
		catch(RemoteException e)
		{
			throw new CrawlerException(e.getMessage(),e);
		}
	}
}
