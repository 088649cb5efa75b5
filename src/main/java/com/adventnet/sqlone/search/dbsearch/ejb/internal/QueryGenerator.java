/*
 * Turns a parsed search into SelectQuery objects that count matching rows. The search arrives as a
 * list that alternates parameter lists with one-element logical-operator lists, plus a parallel
 * list of columns. getQueries collects the distinct table aliases among the columns; with one
 * alias it builds a single count query and passes it to the three-argument prepareQuery. That
 * method resolves each column's table through tableCacheLowerCase, reads the column's data type
 * from metadata and folds the values into one Criteria. With several aliases, the two-argument
 * prepareQuery uses the custom-view manager to look up relationship and index rows, then either
 * chains joins through a column that every table shares or builds one query per parameter list.
 * The three-argument prepareQuery removes empty parameter lists, with their operators and columns,
 * from the lists it is given in place.
 */
package com.adventnet.sqlone.search.dbsearch.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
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
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sqlone.search.dbsearch.SearchException;
import com.adventnet.sqlone.search.dbsearch.util.IndexInfoFetcher;
import com.adventnet.sqlone.search.dbsearch.util.SearchUtil;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class QueryGenerator
{
	private String className = QueryGenerator.class.getName();
	private Logger logger = Logger.getLogger(className);

    /**
     * Maps keys of the form appStr + "." + lower-cased table alias to the table name used in
     * queries and metadata lookups; every lookup in this class builds its key that way.
     */
    private HashMap tableCacheLowerCase = null;
	/**
	 * Supplies the custom-view requests and the manager that run the RelationshipInfo, ColumnIndex
	 * and TableWeight lookups in the multi-table path.
	 */
	private IndexInfoFetcher indexInfo = null;
	/**
	 * Prefix of every tableCacheLowerCase key.
	 */
	private String appStr = null;
	/**
	 * Data source set on DBThreadLocal just before each table-definition lookup.
	 */
	private String dsName = null;

	public QueryGenerator(HashMap tableCacheLowerCase, IndexInfoFetcher indexInfo, String appStr, String dsName)
	{
		this.tableCacheLowerCase = tableCacheLowerCase;
		this.indexInfo = indexInfo;
		this.appStr = appStr;
		this.dsName = dsName;
	}

	/**
	 * This method checks the columns given and returns the complete list of queries. 
	 *
	 */

	public List getQueries(List listOfLists, List columnList) throws SearchException, RemoteException 
	{
		// Aliases are compared with String equality, so two aliases that differ only in case count
		// as two tables here, even though both map to the same lower-cased cache key.
		int colSize = columnList.size();
		List listOfTables = new ArrayList();
		List toReturn = new ArrayList();
		
		for (int i=0; i<colSize; i++ )
		{
			Column col = (Column) columnList.get(i);
			String tableName = col.getTableAlias();

			if (!listOfTables.contains(tableName))
			{
				listOfTables.add(tableName);
			}
		}
			
		int size = listOfTables.size();
			
		// A single table needs no joins: columns T.a and T.b give one alias, so one count query
		// over T's mapped name is returned in a one-element list. An empty column list leaves size
		// at 0 and also takes the else branch.
		if (size == 1)
		{
			String tableName = (String) listOfTables.get(0);
			String key = appStr + "." + tableName.toLowerCase();
			String tName = (String) tableCacheLowerCase.get(key);
			SelectQuery query = new SelectQueryImpl(new Table(tName));
			// count() on a "*" column with no table makes the query return a row count rather than
			// rows.
			Column column = new Column(null, "*");
			query.addSelectColumn(column.count());
			query = prepareQuery(listOfLists, columnList, query);
			toReturn.add(query);
		}
		else
		{
			// With several tables the returned list may hold one joined query, one query per
			// parameter list, or nothing.
			toReturn = prepareQuery(listOfLists, columnList);
		}

		return toReturn;
	}

	/** 
	 * This method takes the list of list of column values and the list of columns and returns the query
	 */

	private SelectQuery prepareQuery (List listOfLists, List columnList, SelectQuery query) throws SearchException
	{
		Object[] objArray = new Object[] {listOfLists, columnList};
		logger.log(Level.FINEST, "Inside PrepareQuery listOfLists{0} columnlists{1}", objArray);

		try
		{
			//Removing search parameter lists that hold no value, along with their preceding operator.
			for(int i=0; i< listOfLists.size(); i+=2)
			{
				// Parameter lists sit at even indices with operator lists between them; a
				// parameter list of size 1 carries no value beyond its first element.
				List tList = (List) listOfLists.get(i);
				int tSize = tList.size();

				if (tSize == 1) 
				{
					// Maps the list position to its column: lists at 0, 2 and 4 pair with columns
					// 0, 1 and 2.
					int colIndex = 0;
					if (i != 0)
					{
						colIndex = i/2;
					}

					columnList.remove(colIndex);
					// The empty list goes with its preceding operator, or with the following one
					// when it is the first list; a list standing alone goes by itself.
					listOfLists.remove(i);
					if (!listOfLists.isEmpty())
					{
						listOfLists.remove(Math.max(i-1, 0));
					}
					// Stepping back by 2 makes the next pass re-check index i, which now holds the
					// list that followed. Example: [P0, and, P1 empty, or, P2] becomes [P0, or,
					// P2] with column 1 removed, and i comes back to 2 to check P2.
					i = i-2;
				}
			}

			// Indexes columnList and advances once for each parameter list, so lists and columns
			// must still be paired one to one after the removal above.
			int counter = 0;
			//Iterate through each list and see which list has more than one values
    		//If it contains only one value then it should be a logical operator.
    		//If it contains more than one then it should be a list of search parameters.
			int size = listOfLists.size();
			// Holds the most recent operator word; the next parameter list consumes it. Only "and"
			// gives an and-join, while null or any other word gives an or-join.
			String queryOperator = null;

			// Stays null until the first parameter list is handled; that list's criterion becomes
			// the whole criteria, and any operator pending before it is ignored.
			Criteria criteria = null;

			for (int i=0; i<size; i++)
			{
				List tmpList = (List) listOfLists.get(i);
				int tmpSize = tmpList.size();

				if (tmpSize == 1 )
				{
					// Lower-casing lets "AND" and "And" match the "and" checks below.
					queryOperator = ((String) tmpList.get(0)).toLowerCase();
				}
				else
				{
					//Get the column from columnList
					Column col = (Column) columnList.get(counter);
					String colName = col.getColumnName();
					String tableName = col.getTableAlias();
					String key = appStr + "." + tableName.toLowerCase();
					String tName = (String) tableCacheLowerCase.get(key);
					Column column = new Column(tName, colName);

					// The thread-local data source is set to dsName only for the table-definition
					// lookup, then set to the INDEXDSNAME value from SearchUtil's index row.
					DBThreadLocal.set(dsName);
					TableDefinition td = MetaDataUtil.getTableDefinitionByName(tName);
					DBThreadLocal.set((String) SearchUtil.getIndexRow().get("INDEXDSNAME"));
					ColumnDefinition cd = td.getColumnDefinitionByName(colName);
					// Values for INTEGER or BIGINT columns are used as given; values of every
					// other type are wrapped in '*' on both sides, so "abc" becomes "*abc*".
					String dataType = cd.getDataType();

					if (tmpSize == 2)
					{
						// Only a value is given
						String value = (String) tmpList.get(1);

						if (!(dataType.equals("INTEGER") || dataType.equals("BIGINT")))
						{
							value = "*" + value + "*";
						}

						// The first criterion starts the chain; later ones are and-ed only when
						// the pending operator is "and", and or-ed otherwise, including when no
						// operator came before.
						if (criteria == null)
						{	
							criteria = new Criteria(column, value, 2, false);
						}
						else
						{
							if ((queryOperator != null) && (queryOperator.equals("and") ))
							{
								criteria = criteria.and(new Criteria(column, value, 2, false));
								// After an and-join the operator is cleared, so a following list
								// with no operator of its own joins with or.
								queryOperator = null;
							}
							else
							{
								criteria = criteria.or(new Criteria(column, value, 2, false));
							}
						}
						counter++;
					}
					else
					{
						// Different operators are given. So check for them.
						int oprPos = SearchUtil.getOperatorPosition(tmpList);
						// -1 means SearchUtil found no operator in the list, so every entry from
						// index 1 onward is taken as a value.
						if (oprPos == -1)
						{
							// The values are or-ed into one group, which joins the earlier criteria
							// through the pending operator: values a and b after an and give
							// criteria and (a or b).
							Criteria group = null;
							for (int j=1; j<tmpSize; j++)
							{
								String value = (String) tmpList.get(j);

								if (!(dataType.equals("INTEGER") || dataType.equals("BIGINT")))
								{
									value = "*" + value + "*";
								}


								if (group == null)
								{
									group = new Criteria(column, value, 2, false);
								}
								else
								{
									group = group.or(new Criteria(column, value, 2, false));
								}
							}
							criteria = join(criteria, queryOperator, group);
							queryOperator = null;
							counter++;
						}
						else
						{
							// check which operator.
							String[] logicalOps = {"and", "or"};
							// binarySearch needs a sorted array; a non-negative result means the
							// list's operator is "and" or "or".
							Arrays.sort(logicalOps);

							String operator = (String) tmpList.get(oprPos);
							int oprIndex = Arrays.binarySearch(logicalOps, operator);

							// Check if there are any logical operators in between.
							if (oprIndex >= 0)
							{
								// removeAll drops every "and" and "or" string from this parameter
								// list object, including any value spelled that way. The entries
								// left from index 1 onward are then or-ed, whichever of the two
								// words appeared.
								tmpList.removeAll(Arrays.asList(logicalOps));
								tmpSize = tmpList.size();

								Criteria group = null;
								for (int cnt=1; cnt<tmpList.size(); cnt++)
								{
									String value = (String) tmpList.get(cnt);

									if (!(dataType.equals("INTEGER") || dataType.equals("BIGINT")))
									{
										value = "*" + value + "*";
									}

									if (group == null)
									{
										group = new Criteria(column, value, 2, false);
									}
									else
									{
										group = group.or(new Criteria(column, value, 2, false));
									}
								}
								criteria = join(criteria, queryOperator, group);
								queryOperator = null;
							}
							// If the operator is between then pick up the lower and upper limit.
							else if (operator.equals("between"))
							{
								// The bounds come from positions 2 and 4 and must parse as int,
								// otherwise a NumberFormatException leaves this method uncaught.
								// Both bounds form one range, which joins through the pending
								// operator.
								String lowLimit = (String) tmpList.get(2);
								String upLimit = (String) tmpList.get(4);
								// The range uses comparator codes 4 and 6, the same codes as the
								// ">=" and "<=" branches, and-ed together. Bounds "10" and "20"
								// give code 4 at 10 and code 6 at 20.
								Criteria range = new Criteria(column, new Integer(lowLimit), 4).and(new Criteria(column, new Integer(upLimit), 6));
								criteria = join(criteria, queryOperator, range);
							}
							// If the operator is IN , NOT IN, LIKE, NOT LIKE.
							else if (operator.equals("in"))
							{
								// Every entry from index 2 to the end goes into one array argument
								// of a single criterion with code 8; these values are not wrapped
								// in '*'.
								List argList = tmpList.subList(2, tmpSize); 

								if (criteria == null)
								{
									criteria =  new Criteria(column, argList.toArray(), 8, false);
								}
								else
								{
									if ((queryOperator != null) && (queryOperator.equals("and")))
									{
										criteria = criteria.and(new Criteria(column, argList.toArray(), 8, false));
										queryOperator = null;
									}
									else
									{
										criteria = criteria.or(new Criteria(column, argList.toArray(), 8, false));
									}
								}
							}
							else if (operator.equals("not in"))
							{
								// Same as the "in" branch, but with code 9.
								List argList = tmpList.subList(2, tmpSize); 
								
								if (criteria == null)
								{
									criteria =  new Criteria(column, argList.toArray(), 9, false);
								}
								else
								{
									if ((queryOperator != null) && (queryOperator.equals("and")))
									{
										criteria = criteria.and(new Criteria(column, argList.toArray(), 9, false));
										queryOperator = null;
									}
									else
									{
										criteria = criteria.or(new Criteria(column, argList.toArray(), 9, false));
									}
								}
							}
							else if (operator.equals("like"))
							{
								// Each value from index 2 becomes its own criterion, and these are
								// or-ed into one group that joins through the pending operator.
								List argList = tmpList.subList(2, tmpSize);
								Criteria group = null;
								for (int cnt = 0; cnt < argList.size(); cnt++)
								{
									String value = (String) argList.get(cnt);

									if (!(dataType.equals("INTEGER") || dataType.equals("BIGINT")))
									{
										value = "*" + value + "*";
									}

									if (group == null)
									{
										group = new Criteria(column, value, 2, false);
									}
									else
									{
										group = group.or(new Criteria(column, value, 2, false));
									}
								}
								criteria = join(criteria, queryOperator, group);
								queryOperator = null;
							}
							else if (operator.equals("not like"))
							{
								// Same as the "like" branch, except that each criterion uses code
								// 3; the criteria are still or-ed together.
								List argList = tmpList.subList(2, tmpSize);
								Criteria group = null;
								for (int cnt = 0; cnt < argList.size(); cnt++)
								{
									String value = (String) argList.get(cnt);

									if (!(dataType.equals("INTEGER") || dataType.equals("BIGINT")))
									{
										value = "*" + value + "*";
									}

									if (group == null)
									{
										group = new Criteria(column, value, 3, false);
									}
									else
									{
										group = group.or(new Criteria(column, value, 3, false));
									}
								}
								criteria = join(criteria, queryOperator, group);
								queryOperator = null;
							}
							else if (operator.equals(">"))
							{
								// Only the entry at index 2 is used, unwrapped whatever the column
								// type; any entries after it are ignored.
								String value = (String) tmpList.get(2);
								if (criteria == null)
								{
									criteria =  new Criteria(column, value, 5,false);
								}
								else
								{
									if ((queryOperator != null) && (queryOperator.equals("and")))
									{
										criteria = criteria.and(new Criteria(column, value, 5,false));
										queryOperator = null;
									}
									else
									{
										criteria = criteria.or(new Criteria(column, value, 5,false));
									}
								}
							}
							else if (operator.equals(">="))
							{
								// Same single-value pattern as ">", with code 4.
								String value = (String) tmpList.get(2);
								if (criteria == null)
								{
									criteria =  new Criteria(column, value, 4,false);
								}
								else
								{
									if ((queryOperator != null) && (queryOperator.equals("and")))
									{
										criteria = criteria.and(new Criteria(column, value, 4,false));
										queryOperator = null;
									}
									else
									{
										criteria = criteria.or(new Criteria(column, value, 4,false));
									}
								}
							}
							else if (operator.equals("<"))
							{
								// Same single-value pattern, with code 7.
								String value = (String) tmpList.get(2);
								if (criteria == null)
								{
									criteria =  new Criteria(column, value, 7,false);
								}
								else
								{
									if ((queryOperator != null) && (queryOperator.equals("and")))
									{
										criteria = criteria.and(new Criteria(column, value, 7,false));
										queryOperator = null;
									}
									else
									{
										criteria = criteria.or(new Criteria(column, value, 7,false));
									}
								}
							}
							else if (operator.equals("<="))
							{
								// Same single-value pattern, with code 6.
								String value = (String) tmpList.get(2);
								if (criteria == null)
								{
									criteria =  new Criteria(column, value, 6,false);
								}
								else
								{
									if ((queryOperator != null) && (queryOperator.equals("and")))
									{
										criteria = criteria.and(new Criteria(column, value, 6,false));
										queryOperator = null;
									}
									else
									{
										criteria = criteria.or(new Criteria(column, value, 6,false));
									}
								}
							}
							else if (operator.equals("="))
							{
								// Same single-value pattern, with code 0.
								String value = (String) tmpList.get(2);
								if (criteria == null)
								{
									criteria =  new Criteria(column, value, 0,false);
								}
								else
								{
									if ((queryOperator != null) && (queryOperator.equals("and")))
									{
										criteria = criteria.and(new Criteria(column, value, 0,false));
										queryOperator = null;
									}
									else
									{
										criteria = criteria.or(new Criteria(column, value, 0,false));
									}
								}
							}
							// The column advances for each operator branch, including an operator
							// that matches none of the branches above and so adds no criterion.
							counter++;
						}
					}
				}
			}

			// If listOfLists is empty, or every parameter list was removed as empty, criteria is
			// still null when it is set here.
			query.setCriteria(criteria);

		}

		catch (MetaDataException e)
		{
			throw new SearchException ("Exception while forming the queries : Inside prepareQuery", e);
		}
		return query;
	}

	/**
	 * Joins group onto criteria through the pending operator, or starts the criteria with it when
	 * there are none yet.
	 */
	private Criteria join(Criteria criteria, String queryOperator, Criteria group)
	{
		// With no earlier criteria the pending operator is ignored and the group is returned
		// unchanged.
		if (criteria == null)
		{
			return group;
		}
		if ((queryOperator != null) && (queryOperator.equals("and")))
		{
			return criteria.and(group);
		}
		return criteria.or(group);
	}

	/** 
	 * This method takes the list of list of column values and the list of columns and returns the list of queries. It joins different tables to form the queries.
	 */

	private List prepareQuery (List listOfLists, List columnList) throws SearchException, RemoteException
	{
		// Stays empty when the tables share no candidate column and the search contains an "and"
		// operator.
		List toReturn = new ArrayList();

		Connection indexConn = null;

		try
		{
			int size = listOfLists.size();
			int colSize = columnList.size();

			HashMap columnMap = new HashMap();
			List commonList = new ArrayList();
			List uniqueColumns = new ArrayList();
			indexConn = SearchUtil.getIndexConnection();

			// First pass: for each search column, gather the candidate join columns of its table
			// into columnMap, and gather the union of all candidates into commonList.
			for (int i=0; i<colSize; i++)
			{
				Column col = (Column) columnList.get(i);
				String tableName = (String) tableCacheLowerCase.get(appStr + "." + col.getTableAlias().toLowerCase());

				// Each RelationshipInfo row whose origin is this table supplies a destination
				// table and column as a candidate.
				SelectQuery  selQuery = new SelectQueryImpl(new Table("RelationshipInfo"));
				selQuery.addSelectColumn(new Column("RelationshipInfo", "DESTTABLENAME"));
				selQuery.addSelectColumn(new Column("RelationshipInfo", "DESTCOLUMNNAME"));
				Criteria criteria = new Criteria(new Column("RelationshipInfo", "ORIGINTABLENAME"), tableName, 0);

				selQuery.setCriteria(criteria);

				CustomViewRequest request = indexInfo.getCustomViewRequest(null, selQuery);
				ViewData viewData = indexInfo.getCVManager().getData(request);
				CVTableModel model = (CVTableModel) viewData.getModel();
				int numRows = model.getRowCount();

				List uniqueCols = new ArrayList();
				Column uniqueCol = null;

				boolean dataExist = false;
				for (int r=0; r<numRows; r++)
				{
					dataExist = true;

					String destTableName = (String) model.getValueAt(r, 0);
					String colName = (String) model.getValueAt(r, 1);

					uniqueCol = new Column (destTableName, colName);
					uniqueCols.add(uniqueCol);

					if (!commonList.contains(uniqueCol))
					{
						commonList.add(uniqueCol);
					}
				}

				// A table with no relationship rows falls back to its own indexed columns:
				// ColumnIndex rows for the table, joined to TableWeight with ISDOMINANT equal to
				// 2, each paired with the table itself.
				if (!dataExist)
				{
					SelectQuery query = new SelectQueryImpl (new Table("ColumnIndex"));
					query.addJoin(new Join("ColumnIndex", "TableWeight", new String[] {"TABLENAME"}, new String[] {"TABLENAME"}, 2));
					Criteria cri1 = new Criteria(new Column("ColumnIndex", "TABLENAME"), tableName, 0);
					cri1 = cri1.and(new Criteria(new Column("TableWeight", "ISDOMINANT"), new Integer(2), 0));
					query.setCriteria(cri1);

					query.addSelectColumn(new Column("ColumnIndex", "COLUMNNAME"));
					CustomViewRequest cvrequest = indexInfo.getCustomViewRequest(null, query);
					cvrequest.set("TOTAL", new Long(1L));
					ViewData viewData1 = indexInfo.getCVManager().getData(cvrequest);
					CVTableModel model1 = (CVTableModel) viewData1.getModel();
					int numRows1 = model1.getRowCount();

					for (int r1=0; r1<numRows1; r1++)
					{

						String colName = (String) model1.getValueAt(r1, 0);

						uniqueCol = new Column (tableName, colName);
						uniqueCols.add(uniqueCol);
						if (!commonList.contains(uniqueCol))
						{
							commonList.add(uniqueCol);
						}
					}
				}

				// A table named by several search columns is looked up again for each one, and its
				// map entry is replaced each time.
				columnMap.put(tableName, uniqueCols);
			}

			// Second pass: commonList is reduced to the columns found in every table's candidate
			// list. For example, candidates {D.k, E.m} and {D.k} leave only D.k.
			Iterator itr = columnMap.keySet().iterator();
			while(itr.hasNext())
			{
				String tableName = (String) itr.next();
				List candidateCols = (List) columnMap.get(tableName);

				for (int k=0; k < commonList.size(); k++)
				{
					if (!candidateCols.contains(commonList.get(k)))
					{
						commonList.remove(k);
						// Stepping k back keeps the element that slid into position k from being
						// skipped.
						k--;
					}
				}
			}

			if (!commonList.isEmpty())
			{
				// Only the first shared column is used; its table and column become the join
				// target.
				Column commonCol = (Column) commonList.get(0);
				String destTableName = commonCol.getTableAlias();
				String destColName = commonCol.getColumnName();

				// For each search column, find the origin column linking its table to that target.
				// Each table-and-column pair goes into uniqueColumns once, in search-column order.
				for (int t=0; t<colSize; t++)
				{
					Column searchCol = (Column) columnList.get(t);
					String originTableName = (String) tableCacheLowerCase.get(appStr + "." + searchCol.getTableAlias().toLowerCase());

					SelectQuery query = new SelectQueryImpl(new Table("RelationshipInfo"));
					query.addSelectColumn(new Column("RelationshipInfo", "ORIGINCOLUMNNAME"));
					Criteria criteria = new Criteria(new Column("RelationshipInfo", "DESTTABLENAME"), destTableName, 0);
					criteria = criteria.and(new Criteria(new Column("RelationshipInfo", "DESTCOLUMNNAME"), destColName, 0));
					criteria = criteria.and(new Criteria(new Column("RelationshipInfo", "ORIGINTABLENAME"), originTableName, 0));

					query.setCriteria(criteria);

					CustomViewRequest request = indexInfo.getCustomViewRequest(null, query);
					ViewData viewData = indexInfo.getCVManager().getData(request);
					CVTableModel model = (CVTableModel) viewData.getModel();
					int numRows = model.getRowCount();
					String colName = "";

					// Only the first matching row is used.
					if (numRows > 0)
					{
						colName = (String) model.getValueAt(0, 0);
						Column col = new Column(originTableName, colName);

						if (!uniqueColumns.contains(col))
						{
							uniqueColumns.add(col);
						}

					}
					else
					{
						// With no direct link, the table's first candidate is used. candidateCols
						// cannot be empty here, because every table's list holds all shared
						// columns and at least one exists.
						List candidateCols = (List) columnMap.get(originTableName);
						Column firstCandidate = (Column) candidateCols.get(0);
						colName = firstCandidate.getColumnName();

						Column toAdd = new Column(originTableName, colName);
						if (!uniqueColumns.contains(toAdd))
						{
							uniqueColumns.add(toAdd);
						}
					}
				}

				
				// The table of the first unique column is the base of the query.
				Column col = (Column) uniqueColumns.get(0);
				String tableName = col.getTableAlias();
				SelectQuery selQuery = new SelectQueryImpl(new Table(tableName));
				selQuery.addSelectColumn(new Column (null, "*").count());
				
				int uniqueSize = uniqueColumns.size();
				// Neighbours are chained: each column joins the next with join type 2, so A.x,
				// B.y, C.z give joins A-B on x = y and B-C on y = z. A single unique column adds
				// no join.
				for (int u=0; u<uniqueSize - 1; u++)
				{
					Column baseCol = (Column) uniqueColumns.get(u);
					String baseTable = baseCol.getTableAlias();
					String baseColName = baseCol.getColumnName();
					
					Column refCol = (Column) uniqueColumns.get(u+1);
					String refTable = refCol.getTableAlias();
					String refColName = refCol.getColumnName();

					selQuery.addJoin(new Join(baseTable, refTable, new String[] {baseColName}, new String[] {refColName}, 2));					
				}

				// The criteria are built over the joined query, and the three-argument
				// prepareQuery edits the caller's lists in place.
				selQuery = prepareQuery (listOfLists, columnList, selQuery);
				toReturn.add(selQuery);
			}
			else
			{
				// Checking if the search condition does not have any AND operators.
				// If so, need to run individual queries.
				boolean noAndOperator = true;
				// Operator lists sit at odd indices, and the comparison ignores case; empty
				// parameter lists are still present at this point.
				for (int p=1; p<listOfLists.size(); p+=2)
				{
					List strList = (List) listOfLists.get(p);
					String op = (String) strList.get(0);
					
					if (op.equalsIgnoreCase("and"))
					{
						noAndOperator = false;
						break;
					}
				}

				// Without an "and", each parameter list gets its own count query; with one,
				// nothing is added and the returned list is empty.
				if (noAndOperator)
				{
					// Parameter lists sit at even indices. Each one with values is counted alone
					// against its own column's table; one without values still uses up its column.
					int counter = 0;
					for (int s=0; s<size; s+=2)
					{
						List paramList = (List) listOfLists.get(s);
						if (paramList.size() > 1)
						{
							Column col = (Column) columnList.get(counter);
							String tableName = (String) tableCacheLowerCase.get(appStr + "." + col.getTableAlias().toLowerCase());
							SelectQuery tempQuery = new SelectQueryImpl(new Table(tableName));
							tempQuery.addSelectColumn(new Column(null, "*").count());
							
							List newColumnList = new ArrayList();
							newColumnList.add(col);
							List newList = new ArrayList();
							newList.add(paramList);

							// Fresh one-element lists keep the removal step from touching the
							// caller's listOfLists or columnList, though paramList itself is
							// shared and may still be changed.
							tempQuery = prepareQuery (newList, newColumnList, tempQuery);
							toReturn.add(tempQuery);
						}
						counter++;
					}
				}
			}
			}
			catch(CustomViewException e)
			{
				// Failures in the custom-view lookups are wrapped in SearchException with the
				// original as cause.
				throw new SearchException ("Exception while trying to join the tables ", e);
			}

			catch (DataAccessException e)
			{
				throw new SearchException ("Exception while trying to join the tables ", e);
			}
			finally
			{
				// The index connection, once obtained, is closed on every exit from the method.
				try
				{
					if (indexConn != null)
					{
						// A SQLException on close is ignored, so it cannot replace the method's
						// result or the exception already being thrown.
						indexConn.close();
					}
				}
				catch(SQLException e)
				{}
			}

			return toReturn;
	}
	
	
}
