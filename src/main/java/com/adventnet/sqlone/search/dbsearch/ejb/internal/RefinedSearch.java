/*
 * Turns a search phrase into SelectQuery objects for each application and wraps them in
 * TableOutput results, keyed by application name. The phrase is lowercased and split into terms,
 * each a list whose first word is a table, column, keyword or +/- select column and whose later
 * words are values, with single-word "and"/"or" entries between terms. searchForData finds nothing
 * unless isMetaData has run, since it only visits applications that isMetaData put in dbTableMap.
 * For each application it sends the terms down one path: an aggregate, sort or group keyword; a
 * bare table or column name; a table with criteria or loose words; or column criteria matched
 * against the word index and combined across tables. When asked, each path counts rows through
 * checkDataAvailability, and constructTableOutput then adds configured sort columns and one query
 * per related-table join set.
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
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbsearch.SearchException;
import com.adventnet.sqlone.search.dbsearch.TableOutput;
import com.adventnet.sqlone.search.dbsearch.util.IndexInfoFetcher;
import com.adventnet.sqlone.search.dbsearch.util.SearchUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves a free-text search into queries per application. Instances keep state across calls.
 * isMetaData fills the caches that searchForData reads, and addedTables keeps growing on the same
 * instance; orderByColumn and groupByColumn are set anew for each application.
 */
class RefinedSearch {
    /**
     * Class name passed to the logger's entering and exiting calls.
     */
    private String className = RefinedSearch.class.getName();

    private Logger logger = Logger.getLogger(className);

    /**
     * Supplies application rows, custom-view requests and data, category tables and relationship
     * joins for the lookups below.
     */
    private IndexInfoFetcher indexInfo = null;

    /**
     * Lowercased table names. isMetaData adds every table it finds, across calls. searchForData
     * replaces the field with one application's list, the same list object held in dbTableMap.
     * splitIntoMetaDatas, checkForMetaData and findTables read whichever list is current.
     */
    private List tableNames;

    /**
     * Lowercased column names without duplicates. searchForData rebuilds it from tableCache for
     * the current application's tables before that application's terms are filtered.
     */
    private List columnNames;

    /**
     * Table aliases already used to name a getNumRows result. It is never cleared, so on one
     * instance a later query that shares a table names its output after a table not yet used.
     */
    private List addedTables;

    /**
     * Words that start a new term in getIndexes and keep a term in splitIntoMetaDatas; findTables
     * skips terms led by them. "asc" and "desc" are here so a sort direction becomes its own term,
     * though findKeyWords never picks them.
     */
    private List keywords;

    /**
     * Holds the order-by column name, then optionally a Boolean that is true for ascending, as set
     * by the keyword handling in searchForData.
     */
    private List orderByColumn;

    /**
     * Holds at most the group-by column name for the current application.
     */
    private List groupByColumn;

    /**
     * Maps "appId.lowercasetable", such as "3.employee", to the table's column names. isMetaData
     * appends one name per matching index row without a duplicate check, and splitIntoMetaDatas
     * may lowercase a list in place. getColumnName compares ignoring case and returns whatever
     * spelling is stored.
     */
    private HashMap tableCache;

    /**
     * Same keys as tableCache, mapped to the table name in the spelling the index stores; Table
     * objects are built from it instead of from the lowercased names.
     */
    private HashMap tableCacheLowerCase;

    /**
     * Maps the application id, as a string, to its lowercased table names. getTablesForDataBase
     * may replace a list with its category subset for the rest of the instance's life.
     */
    private HashMap dbTableMap;

    /**
     * All caches start empty; only the keyword list is filled here.
     */
    public RefinedSearch(IndexInfoFetcher indInfo) throws SearchException {
        tableNames = new ArrayList();
        columnNames = new ArrayList();
        addedTables = new ArrayList();
        keywords = new ArrayList();
        orderByColumn = new ArrayList();
        groupByColumn = new ArrayList();
        tableCache = new HashMap();
        tableCacheLowerCase = new HashMap();
        dbTableMap = new HashMap();
        indexInfo = indInfo;
        fillKeyWords();
    }

    /**
     * Collects the words the phrase uses as table or column names and loads every matching
     * ColumnIndex row into the caches. Returns true only when each such word is now a known table
     * or column name. The caches are filled even when false is returned, and names seen in earlier
     * calls also count.
     */
    public boolean isMetaData(String word) throws RemoteException, SearchException, DataAccessException {
        logger.entering(className, "isMetaData()", new Object[]{word});

        // With a null application id no cache lookup is made. The result alternates terms at even
        // indices with operator entries at odd ones, hence the step of two. For "employee:
        // name:john +salary" it is [[employee:, name:john], [and], [+salary]].
        List listOfLists = splitIntoMetaDatas(word, null);
        List wordList = new ArrayList();

        for (int i = 0; i < listOfLists.size(); i += 2) {
            List tmpList = (List) listOfLists.get(i);
            String firstWord = (String) tmpList.get(0);

            // A select column loses its sign and a name term loses its trailing colon, so the
            // example yields [employee, salary]. Terms led by a keyword have neither and are not
            // looked up.
            if (firstWord.charAt(0) == '+' || firstWord.charAt(0) == '-') {
                firstWord = firstWord.substring(1);
                wordList.add(firstWord);
            } else {
                int len = firstWord.length();
                if (firstWord.charAt(len - 1) == ':') {
                    firstWord = firstWord.substring(0, len - 1);
                    wordList.add(firstWord);
                }
            }
        }

        // Nothing to look up, so no query runs and the caches stay as they are.
        if (wordList.size() == 0) {
            return false;
        }

        // Compares TABLENAME and COLUMNNAME with the candidate array and ORs the two criteria;
        // each returned row is one indexed column of one table.
        Criteria cri = new Criteria(new Column("ColumnIndex", "TABLENAME"), wordList.toArray(), 8, false);
        cri = cri.or(new Criteria(new Column("ColumnIndex", "COLUMNNAME"), wordList.toArray(), 8, false));
        DataObject dao = SearchUtil.getPersistence().get("ColumnIndex", cri);
        Iterator itr = dao.getRows("ColumnIndex");

        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long appId = (Long) row.get("APPLICATIONID");
            String tableName = (String) row.get("TABLENAME");
            String columnName = (String) row.get("COLUMNNAME");
            // Names are kept lowercased and once each, so later contains checks must be given
            // lowercased words.
            if (!tableNames.contains(tableName.toLowerCase())) {
                tableNames.add(tableName.toLowerCase());
            }
            if (!columnNames.contains(columnName.toLowerCase())) {
                columnNames.add(columnName.toLowerCase());
            }

            String appStr = appId.toString();
            String tName = tableName.toLowerCase();
            // Key of the per-application caches: application 3 and table Employee give
            // "3.employee".
            String key = new StringBuffer().append(appStr).append(".").append(tName).toString();
            tableCacheLowerCase.put(key, tableName);

            // A column seen again, in this call or an earlier one, is appended again.
            List columns = (List) tableCache.get(key);
            if (columns == null) {
                columns = new ArrayList();
            }
            columns.add(columnName);
            tableCache.put(key, columns);

            // Lists the application's tables once each; searchForData later visits each key of
            // this map.
            List appTables = (List) dbTableMap.get(appStr);
            if (appTables == null) {
                appTables = new ArrayList();
            }
            if (!appTables.contains(tName)) {
                appTables.add(tName);
            }
            dbTableMap.put(appStr, appTables);

        }

        // Both sides are lowercase here, because splitIntoMetaDatas lowercases the phrase before
        // these words are taken from it.
        for (int i = 0; i < wordList.size(); i++) {
            String candidate = (String) wordList.get(i);
            if (!tableNames.contains(candidate) && !columnNames.contains(candidate)) {
                return false;
            }
        }

        logger.exiting(className, "isMetaData()", tableNames);

        return true;
    }

    /**
     * Runs the phrase against each application cached by isMetaData and returns a map from
     * application name to its non-empty list of TableOutput objects. A category, when given, is
     * read as "application.category" and limits the search to that application's tables in that
     * category. With countQuery every path runs its query and drops results with no rows.
     */
    public HashMap searchForData(String word, boolean countQuery, String category) throws SearchException,
            RemoteException {
        logger.entering(className, "searchForData()", new Object[]{word});

        HashMap tOutMap = new HashMap(); // table out Map

        // getTablesForDataBase may put a new list under the current key during this loop. That
        // replaces a value without adding a key, so the key-set iterator stays valid.
        Iterator itr = dbTableMap.keySet().iterator();

        while (itr.hasNext()) {
            // Starts empty for each application; only a non-empty list is put in tOutMap.
            List tOuts = new ArrayList();
            String appStr = (String) itr.next();
            Long appId = new Long(appStr);

            Row appRow = null;
            try {
                // The application row supplies the name, data source names, indexing delimiters
                // and id used below.
                appRow = indexInfo.getAppDetails(appId);
            } catch (DataAccessException e) {
                throw new SearchException("Exception when fetching appdetails() ", e);
            }
            String appName = (String) appRow.get("APPLICATIONNAME");

            // Replaces the instance's tableNames with this application's tables, which later steps
            // read. Null means the category names another application or has no second part, and
            // the application is skipped.
            tableNames = getTablesForDataBase(appId, appStr, category, (String) appRow.get("APPLICATIONNAME"));
            if (tableNames == null) {
                continue;
            }

            logger.log(Level.FINEST, " table names returned from getTablesForDataBase() fori DB {0} is {1}",
                    new Object[]{appStr, tableNames});

            // Rebuilt from tableCache so the column tests below see only this application's
            // columns. Tables with columns [ID, NAME] and [ID, DNAME] give [id, name, dname].
            columnNames = new ArrayList();

            for (int cnt = 0; cnt < tableNames.size(); cnt++) {
                String tableName = (String) tableNames.get(cnt);
                String key = new StringBuffer().append(appStr).append(".").append(tableName.toLowerCase()).toString();

                List cachedColumns = (List) tableCache.get(key);
                for (int cnt1 = 0; cnt1 < cachedColumns.size(); cnt1++) {
                    String columnName = (String) cachedColumns.get(cnt1);
                    if (!columnNames.contains(columnName.toLowerCase())) {
                        columnNames.add(columnName.toLowerCase());
                    }
                }
            }

            // Parsed again for each application, now dropping terms that name nothing in this
            // application; an empty result leaves nothing to search.
            List listOfLists = splitIntoMetaDatas(word, appId);
            if (listOfLists.size() == 0) {
                continue;
            }

            logger.log(Level.FINEST, "dsName {0} listoflists {1}", new Object[]{appStr, listOfLists});

            // True when any term carries values; a term with only its lead word is a bare name.
            boolean containsCriteria = isContainsCriteria(listOfLists);

            // Maps each aggregate, order-by or group-by word to the index of the term holding it.
            // With several keywords only the first key the HashMap iterates is used, and that
            // order is not defined.
            HashMap keywordsMap = findKeyWords(listOfLists);
            logger.log(Level.FINEST, " keywords map returned is {0}", keywordsMap);

            // Cleared for each application so an earlier application's sort or grouping does not
            // carry into getNumRows or getOutputForTable.
            orderByColumn.clear();
            groupByColumn.clear();
            if (keywordsMap.size() > 0) {
                Iterator iterator = keywordsMap.keySet().iterator();
                String keyWord = (String) iterator.next();
                List keyWords = new ArrayList();
                keyWords.add(keyWord);
                int listIndex = ((Integer) keywordsMap.get(keyWord)).intValue();
                // A keyword first has no table term before it, as when this application holds no
                // table the phrase names: the application is skipped.
                if (listIndex == 0) {
                    continue;
                }

                // Without criteria the phrase has the form table, keyword, column. For "employee:
                // max salary:" the entries are [employee, and, max, and, salary] with the keyword
                // at 2. The two removes leave [employee, and, salary], which getNumRowsForKeyword
                // reads as table at 0 and column at 2.
                if (!containsCriteria) {
                    listOfLists.remove(listIndex);
                    listOfLists.remove(listIndex);

                    logger.log(Level.FINEST, "The input contains keywords {0}", new Object[]{keyWords});
                    tOuts = getNumRowsForKeyword(listOfLists, keyWords, appStr, appRow, countQuery);

                    if (tOuts.size() > 0) {
                        tOutMap.put(appName, tOuts);
                    }
                    continue;
                }
				
				// Trace for [A, op1, K, op2, C, op3, S] with K at 2. The first two removes drop K
				// and op2. The third takes C, then op1 is removed, leaving [A, op3, S]. Whatever
				// now sits at listIndex (S) is a sort direction only if it is "asc" or "desc": then it
				// adds a Boolean and is removed with op3. Any other S stays as a term.
				// An application without the keyword's column has the keyword last: it goes with the
				// operator before it, and the criteria are searched unsorted and ungrouped.
				if (listOfLists.size() == listIndex + 1) {
					listOfLists.remove(listIndex);
					listOfLists.remove(listIndex - 1);
				} else {
					listOfLists.remove(listIndex);
					listOfLists.remove(listIndex);

					List nextList = (List) listOfLists.remove(listIndex);
					listOfLists.remove(listIndex - 1);
					String columnName = (String) nextList.get(0);
					if (keyWord.equalsIgnoreCase("order by")) {
						orderByColumn.add(columnName);

						if (listOfLists.size() > listIndex) {
							nextList = (List) listOfLists.get(listIndex);
							String sortType = (String) nextList.get(0);
							if (sortType.equalsIgnoreCase("asc")) {
								boolean isAscending = true;
								orderByColumn.add(new Boolean(isAscending));
							} else if (sortType.equalsIgnoreCase("desc")) {
								boolean isAscending = false;
								orderByColumn.add(new Boolean(isAscending));
							}
							if (orderByColumn.size() == 2) {
								listOfLists.remove(listIndex);
								listOfLists.remove(listIndex - 1);
							}
						}
					} else if (keyWord.equalsIgnoreCase("group by")) {
						// A group-by column takes no direction, and any term after it stays in the
						// list.
						groupByColumn.add(columnName);
					}
				}
			}


		   // Decides whether the remaining terms are only a table name, or a single column name
		   // with no values.
		   String metaData = checkForMetaData(listOfLists);
           // True when a single-word term starts with + or -; select columns keep the
           // column-criteria path below from running.
           boolean containsColumns = isContainsSelectColumn(listOfLists);
            if (metaData != null && metaData.equals("table")) {
                logger.log(Level.FINEST, "Input is like tableName: tableName: +col1 +col2 METADATA {0}", new Object[]{metaData});
                // A table name with at most select columns after it, such as "employee: +name
                // +salary": the whole table is counted and the select columns are kept.
                tOuts = getNumRowsForTable(listOfLists, appStr, appRow, countQuery);

                if (tOuts.size() > 0) {
                    tOutMap.put(appName, tOuts);
                }
                continue;
            } else if (metaData != null && metaData.equals("column")) {
                logger.log(Level.FINEST, "The input is of the format columnName:  {0}", new Object[]{metaData});
                // A lone column name gives one row-count query for each table that has the column.
                tOuts = getNumRowsForColumn(listOfLists, appStr, appRow, countQuery);

                if (tOuts.size() > 0) {
                    tOutMap.put(appName, tOuts);
                }
                continue;
            } 

            HashMap tableMap = new HashMap();
            // Returns the first term's table only when every later non-keyword term is a criterion
            // or select column of that table, and records those column terms in tableMap.
            // Otherwise it returns nothing and may drop the table term and its operator from
            // listOfLists.
            List tables = findTables(listOfLists, tableMap, appStr, false);
            logger.log(Level.FINEST, " Tables returned from findTables() {0}", new Object[]{tableMap});
            logger.log(Level.FINEST, " tables list is {0} ", tables);
            List columnLists = new ArrayList();

            List selectColumns = new ArrayList();
            if (tables.size() != 0) {
                // A single table followed by criteria or loose words.
                logger.log(Level.FINEST, "Input is like tableName: word1 word2 TABLES {0} ", new Object[]{tables});
                tOuts = getOutputForTable(tables, listOfLists, selectColumns, appStr, appRow, countQuery);

                if (tOuts.size() > 0) {
                    tOutMap.put(appName, tOuts);
                }
                continue;
            } else {
                // Column criteria without select columns. findTableNames ranks the tables for each
                // column, getColumnInfo keeps for each term the columns whose index holds its
                // words, and getColumnLists forms every combination of one column per term.
                if (!containsColumns && containsCriteria) {
                    tableMap = findTableNames(listOfLists, appStr, tableMap);
                    List columnsPerTerm = getColumnInfo(listOfLists, tableMap, appStr, (String) appRow.get("INDEXINGDELIMITERS"));
                    if (columnsPerTerm.size() > 0) {
                        columnLists.addAll(getColumnLists(columnsPerTerm));
                    }

                    logger.log(Level.FINEST, " column list is {0}", columnLists);
                }
            }

            if (columnLists.size() > 0) {

                List columnList = (List) columnLists.get(0);

                // Counts terms. Entries alternate term and operator, so 5 entries hold (5 + 1) / 2
                // = 3 terms.
                int lSize = listOfLists.size();
                lSize = (lSize + 1) / 2;

                // A combination shorter than the term count means some term matched no column.
                // tOuts is still the empty list made for this application, so the application gets
                // no output. A term joined by "or" that matched nothing was already removed by
                // getColumnInfo and is not counted.
                if (columnList.size() < (lSize)) {
                    logger.log(Level.FINEST, "List of Outputs ####### {0}", new Object[]{tOuts});

                    if (tOuts != null && tOuts.size() > 0) {
                        tOutMap.put(appName, tOuts);
                    }
                    continue;
                } else {
                    logger.log(Level.FINEST, "Input is like column1: word1 column2: word2 columnLists {0}", new Object[]{columnLists});
                }
            }

            // Select-column terms are dropped together with the operator before them, so the query
            // generator sees only criteria.
            listOfLists = removeSelectColumns(listOfLists);

            // Each combination yields its own queries, all appended to the same tOuts.
            for (int i = 0; i < columnLists.size(); i++) {
                List column = (List) columnLists.get(i);

                tOuts = getNumRows(listOfLists, column, selectColumns, tOuts, appStr, appRow, countQuery);
            }

            if (tOuts.size() > 0) {
                tOutMap.put(appName, tOuts);
            }
        }

        logger.exiting(className, "searchForData");

        return tOutMap;
    }

    /**
     * Operator entries are always single words, so any longer entry is a term with values.
     */
    private boolean isContainsCriteria(List listOfLists) {
        boolean toReturn = false;

        for (int i = 0; i < listOfLists.size(); i++) {
            List tmpList = (List) listOfLists.get(i);
            if (tmpList.size() > 1) {
                toReturn = true;
            }
        }

        return toReturn;
    }

    /**
     * A sign followed by values, as in "+name john", is a criterion and is not counted here.
     */
    private boolean isContainsSelectColumn(List listOfLists) {
        int size = listOfLists.size();

        for (int i = 0; i < size; i++) {
            List tmpList = (List) listOfLists.get(i);

            if (tmpList.size() == 1) {
                String word = (String) tmpList.get(0);
                if (word.charAt(0) == '+' || word.charAt(0) == '-') {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Contains checks compare against these lowercased words. "order by" and "group by" can match
     * only because splitWord joins each pair into one token.
     */
    private void fillKeyWords() {
        keywords.add("max");
        keywords.add("order by");
        keywords.add("group by");
        keywords.add("sum");
        keywords.add("min");
        keywords.add("avg");
        keywords.add("asc");
        keywords.add("desc");
        keywords.add("count");
    }

    /**
     * Builds one query for [table, op, column] or, for order by, [table, op, column, op,
     * asc|desc]: an aggregate of the column, or a row count sorted or grouped by it. Without
     * countQuery an aggregate reports a total of 1 and a sort or group reports 0. With countQuery
     * the total is the row count checkDataAvailability returns, and a zero drops the result.
     */
    private List getNumRowsForKeyword(List listOfLists, List keyWords, String appStr, Row appRow, boolean countQuery)
            throws SearchException, RemoteException {
        logger.entering(className, "getNumRowsForKeyword ()  ", new Object[]{listOfLists});

        List tOuts = new ArrayList();

        SelectQuery selQuery = null;
        try {
            int size = listOfLists.size();

            List list = (List) listOfLists.get(0);
            String tableName = (String) list.get(0);

            list = (List) listOfLists.get(2);
            String columnName = (String) list.get(0);

            String key = new StringBuffer().append(appStr).append(".").append(tableName.toLowerCase()).toString();
            // Index 0 holds the lowercased table; the cache gives the spelling the Table object
            // needs.
            String tName = (String) tableCacheLowerCase.get(key);
            String keyWord = (String) keyWords.get(0);

            int count = 1;

            selQuery = new SelectQueryImpl(new Table(tName));

            // The table definition is read while the thread-local names the application's data
            // source, then it is set back to the index data source for the lookups that follow.
            DBThreadLocal.set((String) appRow.get("APPDSNAME"));
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tName);
            DBThreadLocal.set((String) SearchUtil.getIndexRow().get("INDEXDSNAME"));

            // Replaces the typed name with the cached spelling, or with null when the table has no
            // such column.
            columnName = getColumnName(appStr, tableName, columnName);

            Column column = new Column(tName, columnName);

			// Order by and group by select count(*) instead of the column. Sorting here is
			// descending unless the fifth entry is "asc", unlike the ascending default in
			// getNumRows and getOutputForTable.
			if (keyWord.equalsIgnoreCase("order by")) {
				count = 0;

				boolean isAscending = false;

				if (size == 5) {
					List lastList = (List) listOfLists.get(4);
					String sType = (String) lastList.get(0);
					if (sType.equals("asc") || sType.equals("ASC")) {
						isAscending = true;
					}
				}

				SortColumn sortColumn = new SortColumn(column, isAscending);
				selQuery.addSortColumn(sortColumn);
				column = new Column(null, "*").count();
			} else if (keyWord.equalsIgnoreCase("group by")) {
				count = 0;
				selQuery.addGroupByColumn(column);
				column = new Column(null, "*").count();
			} else {
				ColumnDefinition cd = tableDefinition.getColumnDefinitionByName(columnName);
				String dType = cd.getDataType();

				// Aggregates apply only to BIGINT, INTEGER and DOUBLE columns; any other type
				// leaves the plain column selected.
				if (dType.equals("BIGINT") || dType.equals("INTEGER") || dType.equals("DOUBLE")) {
					column = new Column(tName, columnName);

					if (keyWord.equalsIgnoreCase("sum")) {
						column = column.summation();
					} else if (keyWord.equalsIgnoreCase("avg")) {
						column = column.average();
					} else if (keyWord.equalsIgnoreCase("min")) {
						column = column.minimum();
					} else if (keyWord.equalsIgnoreCase("max")) {
						column = column.maximum();
					} else if (keyWord.equalsIgnoreCase("count")) {
						column = column.count();
					}
				}
			}

			if (column != null) {
				selQuery.addSelectColumn(column);
			}

			logger.log(Level.FINEST, "Select Query formed , Inside getNumRowsForKeyword() is {0}", new Object[]{selQuery});
			// Runs the query and replaces count with the number of rows returned.
			if (countQuery) {
				count = checkDataAvailability(selQuery, (String) appRow.get("APPDSNAME"));
			}

			if (count != 0 || !countQuery) {
				List tOutList = constructTableOutput((Long) appRow.get("APPLICATIONID"), tName, count, selQuery, null);
				tOuts.addAll(tOutList);
			}

			// Returns the thread to the default data source before the method ends.
			SearchUtil.setDefaultDS();
		} catch (MetaDataException e) {
			throw new SearchException("Exception in Fetching output for Table based on keyword", e);
		}

        logger.exiting(className, "getNumRowsForKeyword");

        return tOuts;

    }

    /**
     * Handles a bare table term, possibly followed by +/- select columns: a count(*) over the
     * table, with the chosen columns passed on to the TableOutput. Nothing is returned when the
     * first term is not a known table.
     */
    private List getNumRowsForTable(List listOfLists, String appStr, Row appRow, boolean countQuery)
            throws SearchException, RemoteException {

        logger.entering(className, "getNumRowsForTable() ", new Object[]{listOfLists});

        SelectQuery selQuery = null;
        List tOuts = new ArrayList();
        List selectColumns = new ArrayList();

        // With listOnly, findTables returns the table without checking the other terms and without
        // altering listOfLists.
        List tables = findTables(listOfLists, new HashMap(), appStr, true);
        if (tables.size() == 1) {
            String tableName = (String) tables.get(0);
            String key = new StringBuffer().append(appStr).append(".").append(tableName.toLowerCase()).toString();
            String tName = (String) tableCacheLowerCase.get(key);

            // Select columns are looked for only when something follows the table term.
            if (listOfLists.size() > 1) {
                selectColumns = findSelectColumns(listOfLists, tName, selectColumns, appStr);
            }

            selQuery = new SelectQueryImpl(new Table(tName));
            Column column = new Column(null, "*").count();
            selQuery.addSelectColumn(column);
            int count = 0;

            logger.log(Level.FINEST, "Select Query formed {0}", new Object[]{selQuery});
            if (countQuery) {
                count = checkDataAvailability(selQuery, (String) appRow.get("APPDSNAME"));
            }

            // Without countQuery the result is kept with a total of 0.
            if (count > 0 || !countQuery) {
                List tOutList = constructTableOutput((Long) appRow.get("APPLICATIONID"), tName, count, selQuery, selectColumns);
                tOuts.addAll(tOutList);
            }
        }

        return tOuts;
    }

    /**
     * Turns the terms and one column per term into queries through QueryGenerator. It adds the
     * order-by and group-by columns to each table that has them, then appends TableOutput objects
     * for each query to the given tOuts, which it also returns.
     */
    private List getNumRows(List listOfLists, List columnList, List selectColumns, List tOuts, String appStr, Row appRow, boolean countQuery) throws SearchException, RemoteException {
		logger.entering(className, "getNumRows()  ", new Object[]{listOfLists, columnList});

		QueryGenerator generator = new QueryGenerator(tableCacheLowerCase, indexInfo, appStr, (String) appRow.get("APPDSNAME"));
		List queryList = generator.getQueries(listOfLists, columnList);

		for (int i = 0; i < queryList.size(); i++) {
			SelectQuery query = (SelectQuery) queryList.get(i);
			logger.log(Level.FINEST, "Select Query formed {0}", new Object[]{query});

			List tables = query.getTableList();

			int tSize = tables.size();
			// A query joining several tables drops the select-column restriction, and the
			// parameter stays null for the rest of this call's queries.
			if (tSize > 1) {
				selectColumns = null;
			}

			// The sort goes on every table of the query that has the column, ascending unless a
			// Boolean was stored. With orderByColumn [salary, false] and two tables that both hold
			// SALARY, both sort descending.
			if (orderByColumn.size() > 0) {
				String orderByName = (String) orderByColumn.get(0);
				for (int cnt = 0; cnt < tables.size(); cnt++) {
					Table table = (Table) tables.get(cnt);
					String tableName = table.getTableAlias();

					String columnName = getColumnName(appStr, tableName, orderByName);

					if (columnName != null) {
						boolean isAscending = true;
						if (orderByColumn.size() == 2) {
							isAscending = ((Boolean) orderByColumn.get(1)).booleanValue();
						}
						SortColumn sortColumn = new SortColumn(new Column(tableName, columnName), isAscending);
						query.addSortColumn(sortColumn);
					}

				}
			}

			// Likewise each table of the query that has the group-by column is grouped by it.
			if (groupByColumn.size() > 0) {
				for (int cnt = 0; cnt < tables.size(); cnt++) {
					String tableName = ((Table) tables.get(cnt)).getTableAlias();
					String columnName = getColumnName(appStr, tableName, (String) groupByColumn.get(0));
					if (columnName != null) {
						query.addGroupByColumn(new Column(tableName, columnName));
					}
				}
			}

			// The output is named after the first table of the query not yet in addedTables, which
			// is then recorded; when all are recorded, the last table's alias is used. With tables
			// [employee, dept] and employee already recorded, dept is chosen.
			if (!countQuery) {
				String tName = "";

				for (int j = 0; j < tables.size(); j++) {
					Table table1 = (Table) tables.get(j);
					tName = table1.getTableAlias();

					if (!addedTables.contains(tName)) {
						addedTables.add(tName);
						break;
					}
				}
				List tOutList = constructTableOutput((Long) appRow.get("APPLICATIONID"), tName, 0, query, selectColumns);
				tOuts.addAll(tOutList);

			} else {
				// With countQuery only queries that return rows produce output.
				int count = checkDataAvailability(query, (String) appRow.get("APPDSNAME"));

				if (count > 0) {
					String tName = "";

					for (int j = 0; j < tSize; j++) {
						Table table = (Table) tables.get(j);
						tName = table.getTableAlias();

						if (!addedTables.contains(tName)) {
							addedTables.add(tName);
							break;
						}
					}

					List tOutList = constructTableOutput((Long) appRow.get("APPLICATIONID"), tName, count, query, selectColumns);
					tOuts.addAll(tOutList);
				}
			}
		}
		
		logger.log(Level.FINEST, " Added tables {0} ", addedTables);

		return tOuts;
	}

    /**
     * For a single column-name term, builds a count(*) query over each table that has the column,
     * in the rank order findTableNames gives.
     */
    private List getNumRowsForColumn(List listOfLists, String appStr, Row appRow, boolean countQuery) throws SearchException, RemoteException {
        logger.entering(className, "getNumRowsForColumn() ", new Object[]{listOfLists});
        List tOuts = new ArrayList();

        HashMap map = new HashMap();
        // Maps the column word to its tables, ranked by TableWeight and lowercased.
        map = findTableNames(listOfLists, appStr, map);

        List list = (List) listOfLists.get(0);
        String columnName = (String) list.get(0);

        // findTableNames keys the map by the term's own word, so this lookup uses it unchanged.
        List tableList = (List) map.get(columnName);

        for (int i = 0; i < tableList.size(); i++) {
            String tableName = (String) tableList.get(i);

            columnName = getColumnName(appStr, tableName, columnName);
            String key = new StringBuffer().append(appStr).append(".").append(tableName.toLowerCase()).toString();
            // The ranked names are lowercased, so the cache supplies the stored spelling for the
            // Table.
            String tName = (String) tableCacheLowerCase.get(key);

            SelectQuery selQuery = new SelectQueryImpl(new Table(tName));
            Column column = new Column(null, "*").count();
            selQuery.addSelectColumn(column);

            int count = 0;

            logger.log(Level.FINEST, "Select Query formed {0}", new Object[]{selQuery});

            if (countQuery) {
                count = checkDataAvailability(selQuery, (String) appRow.get("APPDSNAME"));
            }

            if (count > 0 || !countQuery) {
                List tOutList = constructTableOutput((Long) appRow.get("APPLICATIONID"), tName, count, selQuery, null);
                tOuts.addAll(tOutList);
            }
        }

        return tOuts;
    }

    /**
     * Handles a table term followed by criteria or loose words. Criteria on the table's columns go
     * through QueryGenerator, and only its first query is kept. Loose words are looked up in the
     * word index to find which of the table's columns hold them, and a count(*) query ORs a
     * criterion for each such column and word. Sort, group and count handling follow on either
     * query.
     */
    private List getOutputForTable(List tables, List listOfLists, List selectColumns, String appStr, Row appRow, boolean countQuery) throws SearchException, RemoteException {
        logger.entering(className, "getOutputForTable() ", new Object[]{listOfLists, tables});

        SelectQuery selQuery = null;

        List tOuts = new ArrayList();

        try {
            String tName = "";

            List columns = new ArrayList();
            // findTables returns at most one table, so the single-table branch below applies
            // whenever criteria exist.
            int tableCount = tables.size();

            String tableName = (String) tables.get(0);
            String key = new StringBuffer().append(appStr).append(".").append(tableName.toLowerCase()).toString();
            tName = (String) tableCacheLowerCase.get(key);

            List words = new ArrayList();
            List criteriaList = new ArrayList();
            List operatorList = null;
            // Fills selectColumns from the +/- terms; when any are found, those terms are removed
            // so the scan below sees only criteria and operators.
            selectColumns = findSelectColumns(listOfLists, tName, selectColumns, appStr);

            logger.log(Level.FINEST, " select columns are {0} ", new Object[]{selectColumns});

            if (selectColumns != null && selectColumns.size() > 0) {
                listOfLists = removeSelectColumns(listOfLists);
                logger.log(Level.FINEST, " listOfLists after removeSelectColumns() are {0}", new Object[]{listOfLists});
            }

            int size = listOfLists.size();
            operatorList = new ArrayList();

            // Starts at 2 to skip the table term and the operator after it; single words other
            // than and/or are ignored.
            for (int i = 2; i < size; i++) {
                List tmpList = (List) listOfLists.get(i);
                int tmpSize = tmpList.size();

                if (tmpSize > 1) {
                    criteriaList.add(tmpList);
                } else {
                    String value = (String) tmpList.get(0);

                    if (value.equalsIgnoreCase("and") || value.equalsIgnoreCase("or")) {
                        operatorList.add(tmpList);
                    }
                }
            }

            selQuery = null;

            logger.log(Level.FINEST, " criteria list is {0} ", new Object[]{criteriaList});

            if (criteriaList.size() > 0 && tableCount == 1) {
                List criteriaTerms = new ArrayList();
                List columnList = new ArrayList();

                for (int cnt = 0; cnt < criteriaList.size(); cnt++) {
                    List tmpList = (List) criteriaList.get(cnt);
                    String colName = (String) tmpList.get(0);

                    colName = getColumnName(appStr, tName, colName);
                    Column column = new Column(tName, colName);
                    columnList.add(column);
                    criteriaTerms.add(tmpList);
                }

                // Puts the operators back between the criteria: criteria [name john, city x] with
                // operators [or] give [name john, or, city x].
                for (int cnt = 0; cnt < operatorList.size(); cnt++) {
                    criteriaTerms.add((2 * cnt) + 1, (List) operatorList.get(cnt));
                }

                QueryGenerator generator = new QueryGenerator(tableCacheLowerCase, indexInfo, appStr, (String) appRow.get("APPDSNAME"));
                List queryList = generator.getQueries(criteriaTerms, columnList);

                List firstCriterion = (List) criteriaTerms.get(0);

                for (int i = 0; i < listOfLists.size(); i++) {
                    List term = (List) listOfLists.get(i);
                    if (!term.equals(firstCriterion)) {
                        listOfLists.remove(i);
                        i = i - 1;
                    }
                }

                // Only the first generated query is used.
                selQuery = (SelectQuery) queryList.get(0);

            } else if (criteriaList.size() == 0) {
                // No criterion terms, as in "employee: john smith", which is the single term
                // [employee, john, smith]. Every non-operator value word, here john and smith,
                // becomes a search word.
                for (int i = 0; i < size; i++) {
                    List tempList = (List) listOfLists.get(i);
                    int tempSize = tempList.size();

                    if (tempSize > 1) {
                        for (int j = 1; j < tempSize; j++) {
                            String word = (String) tempList.get(j);
                            if (!SearchUtil.isOperator(word)) {
                                words.add(word);
                            }
                        }
                    }
                }

                // Words are cut at the application's indexing delimiters, and the hashes of the
                // segments are compared with WORDHASHID.
                List segments = SearchUtil.splitIntoSegments(words, (String) appRow.get("INDEXINGDELIMITERS"));

                List wordHashIds = new ArrayList();

                for (int cnt = 0; cnt < segments.size(); cnt++) {
                    String word = (String) segments.get(cnt);
                    int wid = word.hashCode();
                    wordHashIds.add(new Integer(wid));
                }

                // Distinct column names of this table, from ColumnIndex joined to WordOccurrences
                // and filtered on the word hashes.
                SelectQuery columnQuery = new SelectQueryImpl(new Table("ColumnIndex"));
                columnQuery.addJoin(new Join("ColumnIndex", "WordOccurrences", new String[]{"COLUMNID"}, new String[]{"COLUMNID"}, 2));
                Column column = new Column("ColumnIndex", "COLUMNNAME").distinct();
                columnQuery.addSelectColumn(column);

                Criteria columnCri = new Criteria(new Column("ColumnIndex", "TABLENAME"), tName, 0);
                columnCri = columnCri.and(new Criteria(new Column("WordOccurrences", "WORDHASHID"), wordHashIds.toArray(), 8));

                columnQuery.setCriteria(columnCri);
                CustomViewRequest request = indexInfo.getCustomViewRequest(null, columnQuery);
                ViewData viewData = indexInfo.getCVManager().getData(request);
                CVTableModel model = (CVTableModel) viewData.getModel();
                int numRows = model.getRowCount();

                for (int i = 0; i < numRows; i++) {
                    String columnName = (String) model.getValueAt(i, 0);

                    Column column1 = new Column(tName, columnName);

                    columns.add(column1);
                }

                // When no column holds any of the words, selQuery stays null and no output is
                // made.
                int columnSize = columns.size();
                if (columnSize > 0) {
                    DBThreadLocal.set((String) appRow.get("APPDSNAME"));
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(tName);

                    DBThreadLocal.set((String) SearchUtil.getIndexRow().get("INDEXDSNAME"));
                    selQuery = new SelectQueryImpl(new Table(tName));

                    Column selectColumn = new Column(null, "*");

                    selQuery.addSelectColumn(selectColumn.count());
                    Criteria cri = null;

                    for (int i = 0; i < columns.size(); i++) {
                        Column col = (Column) columns.get(i);
                        String cName = col.getColumnName();

                        ColumnDefinition cd = td.getColumnDefinitionByName(cName);
                        String dType = cd.getDataType();

                        for (int j = 0; j < words.size(); j++) {
                            String word = (String) words.get(j);
                            // Non-numeric columns get the word wrapped in asterisks, so john
                            // becomes *john*; numeric columns take it as it is. Every column and
                            // word pair is ORed, so two columns and two words give four
                            // alternatives.
                            if ((!dType.equals("BIGINT")) && (!dType.equals("INTEGER")) && (!dType.equals("DOUBLE"))) {
                                word = new StringBuffer().append("*").append(word).append("*").toString();

                            }

                            if (cri == null) {
                                cri = new Criteria(col, word, 2, false);
                            } else {
                                cri = cri.or(new Criteria(col, word, 2, false));
                            }

                        }
                    }

                    selQuery.setCriteria(cri);

                }

            }

            if (selQuery != null) {

                // The order-by column is applied to the single table if it has that column,
                // ascending unless a Boolean was stored.
                int ordrSize = orderByColumn.size();

                if (ordrSize > 0) {
                    String columnName = getColumnName(appStr, tName, (String) orderByColumn.get(0));
                    boolean isAscending = true;

                    if (ordrSize == 2) {
                        isAscending = ((Boolean) orderByColumn.get(1)).booleanValue();
                    }

                    if (columnName != null) {
                        SortColumn sortColumn = new SortColumn(new Column(tName, columnName), isAscending);
                        selQuery.addSortColumn(sortColumn);
                    }
                }

                // Grouping is applied only if the table has the group-by column.
                if (groupByColumn.size() > 0) {
                    String columnName = getColumnName(appStr, tName, (String) groupByColumn.get(0));
                    if (columnName != null) {
                        selQuery.addGroupByColumn(new Column(tName, columnName));
                    }
                }

                logger.log(Level.FINEST, "Select Query formed {0}", new Object[]{selQuery});

                int count = 0;

                if (countQuery) {
                    count = checkDataAvailability(selQuery, (String) appRow.get("APPDSNAME"));
                }

                if (count > 0 || !countQuery) {
                    List tOutList = constructTableOutput((Long) appRow.get("APPLICATIONID"), tName, count, selQuery, selectColumns);
                    tOuts.addAll(tOutList);
                }
            }

        } catch (CustomViewException e) {
            throw new SearchException("Exception in returnOutputForTable", e);
        } catch (DataAccessException e) {
            throw new SearchException("Exception in returnOutputForTable", e);
        } catch (MetaDataException e) {
            throw new SearchException("Exception in returnOutputForTable", e);
        }

        logger.exiting(className, "getOutputForTable");

        return tOuts;

    }

    /**
     * Returns the application's cached lowercased table list or, for a category
     * "application.category", the application's tables in that category that are also cached. The
     * filtered list replaces the application's entry in dbTableMap, so later searches on this
     * instance see only those tables. Returns null when the category has fewer than two
     * dot-separated parts or names another application.
     */
    private List getTablesForDataBase(Long appId, String appStr, String category, String appName) throws
            SearchException, RemoteException {
        List tables = null;
        try {
            if (category == null) {
                return (List) dbTableMap.get(appStr);

            }

            // Only the first two parts are read, so "hr.payroll.x" is treated as "hr.payroll".
            StringTokenizer tokenizer = new StringTokenizer(category, ".");
            int count = tokenizer.countTokens();

            if (count < 2) {
                return null;
            }

            String applicationName = tokenizer.nextToken();
            if (!appName.equalsIgnoreCase(applicationName)) {
                return null;
            } else {
                String categoryName = tokenizer.nextToken();
                List tablesInCategory = indexInfo.getTablesOfCategory(appId, categoryName);
                int size = tablesInCategory.size();
                List tableList = (List) dbTableMap.get(appStr);

                // Keeps the category tables that are present in the cache, adjusting cnt and size
                // after each removal. Category tables [Salary, Bonus] against cached [salary]
                // leave [Salary], which is lowercased below to [salary].
                for (int cnt = 0; cnt < size; cnt++) {
                    String tableName = (String) tablesInCategory.get(cnt);
                    String tempName = tableName.toLowerCase();

                    if (!tableList.contains(tempName)) {
                        tablesInCategory.remove(cnt);
                        cnt--;
                        size--;
                    }
                }

                for (int cnt = 0; cnt < tablesInCategory.size(); cnt++) {
                    String tableName = ((String) tablesInCategory.get(cnt)).toLowerCase();
                    tablesInCategory.set(cnt, tableName);
                }

                dbTableMap.put(appStr, tablesInCategory);
                tables = tablesInCategory;
            }
        } catch (DataAccessException e) {
            throw new SearchException("Exception in getTablesForDataBase ", e);

        }

        return tables;

    }

    /**
     * Maps each term's lead word that is a known column to the tables that have it, ranked by
     * sortList, and keeps entries already present in tableMap. Tables shared by every mapped word
     * are then moved to the front of each list, so they come first in the column combinations.
     */
    private HashMap findTableNames(List listOfLists, String appStr,
                                   HashMap tableMap) throws SearchException, RemoteException {

        logger.entering(className, "findTableNames() ", new Object[]{listOfLists});

        int size = listOfLists.size();
        List tableList = new ArrayList();

        for (int i = 0; i < size; i++) {
            String word = (String) ((List) listOfLists.get(i)).get(0);

            if (columnNames.contains(word.toLowerCase())) { // If the word is
                // also a column
                // name

                List tempList = (List) tableMap.get(word);

                // An entry put in by findTables names one table, which counts as this word's
                // table.
                if (tempList != null) {
                    String tableName = (String) tempList.get(0);
                    if (!tableList.contains(tableName)) {
                        tableList.add(tableName);
                    }

                } else {
                    // getTables lists every cached table of the application with this column;
                    // sortList then ranks them.
                    tempList = getTables(word, appStr);
                    if (tempList != null && tempList.size() > 0) {
                        tempList = sortList(tempList);
                        tableMap.put(word, tempList);

                        for (int j = 0; j < tempList.size(); j++) {
                            String tableName = (String) tempList.get(j);
                            if (!tableList.contains(tableName)) {
                                tableList.add(tableName);
                            }
                        }
                    }
                }
            }
        }

        Iterator itr = tableMap.keySet().iterator();

        // Narrows tableList to the tables found in every word's list. For name → [emp, cust] and
        // city → [cust, addr] it starts as [emp, cust, addr] and ends as [cust].
        if (tableList != null && tableList.size() > 0) {
            while (itr.hasNext()) {
                String word = (String) itr.next();
                List tmpList = (List) tableMap.get(word);

                for (int i = 0; i < tableList.size(); i++) {
                    if (!tmpList.contains((String) tableList.get(i))) {
                        tableList.remove(i);
                        i--;
                    }
                }
            }

            if (!tableList.isEmpty()) {

                updateTableList(tableList, tableMap);
            }
        }

        logger.exiting(className, "findTableNames");
        return tableMap;

    }

    /**
     * For each term in order, collects the columns of its mapped tables whose index holds the
     * term's value words, returning one non-empty list per matched term. A term with no such
     * column is removed from listOfLists together with the operator before it when that operator
     * is "or". After "and", or as the first term, it stays.
     */
    private List getColumnInfo(List listOfLists, HashMap tableMap,
                               String appStr, String delimiter) throws SearchException {
        int size = listOfLists.size();
        List toReturn = new ArrayList();

        for (int i = 0; i < size; i += 2) {
            List tmpList = (List) listOfLists.get(i);
            List columns = getColumns(tmpList, tableMap, appStr, delimiter);

            if (columns.size() > 0) {
                toReturn.add(columns);
            } else {
                if (i != 0) {
                    List oprList = (List) listOfLists.get(i - 1);
                    String operator = (String) oprList.get(0);

                    if (operator.equalsIgnoreCase("or")) {
                        listOfLists.remove(i - 1);
                        listOfLists.remove(i - 1);
                    }
                }
            }

        }
        return toReturn;
    }

    /**
     * Returns the columns named by the term's lead word, one per table in tableMap's order for
     * that word, keeping only those the word index reports for the term's value words. A word with
     * no tableMap entry gives an empty list.
     */
    private List getColumns(List list, HashMap tableMap, String appStr, String delimiter)
            throws SearchException {

        List toReturn = new ArrayList();

        try {
            int size = list.size();

            List wordList = new ArrayList();

            // Value words start at index 1; words SearchUtil.isOperator accepts are skipped.
            for (int i = 1; i < size; i++) {
                String word = (String) list.get(i);
                if (!SearchUtil.isOperator(word)) {
                    wordList.add(word);
                }
            }

            List words = SearchUtil.splitIntoSegments(wordList, delimiter);
            List wordHashIds = new ArrayList();

            for (int i = 0; i < words.size(); i++) {
                String word = (String) words.get(i);
                // Lowercased before hashing, like the phrase itself.
                int wid = word.toLowerCase().hashCode();
                wordHashIds.add(new Integer(wid));
            }

            SelectQuery query = new SelectQueryImpl(new Table("WordOccurrences"));

            query.addJoin(new Join("WordOccurrences", "ColumnIndex",
                    new String[]{"COLUMNID"}, new String[]{"COLUMNID"}, 2));

            Criteria cri = new Criteria(
                    new Column("WordOccurrences", "WORDHASHID"), wordHashIds.toArray(),
                    8);

            // The lead word is the column name, and it is added as a second criterion alongside
            // the hashes.
            String tempCol = (String) list.get(0);

            cri = cri.and(new Criteria(new Column("ColumnIndex", "COLUMNNAME"),
                    tempCol, 0, false));

            query.setCriteria(cri);

            query.addSelectColumn(new Column("ColumnIndex", "TABLENAME"));
            query.addSelectColumn(new Column("ColumnIndex", "COLUMNNAME"));
            query.setRange(new Range(1, 0));

            logger.log(Level.FINEST, " Query executed is {0} ", new Object[]{query});

            CustomViewRequest request = indexInfo.getCustomViewRequest(null, query);
            ViewData viewData = indexInfo.getCVManager().getData(request);
            CVTableModel model = (CVTableModel) viewData.getModel();

            List columns = new ArrayList();

            int numRows = model.getRowCount();

            for (int i = 0; i < numRows; i++) {
                String tableName = (String) model.getValueAt(i, 0);
                String columnName = (String) model.getValueAt(i, 1);

                Column col = new Column(tableName, columnName);
                columns.add(col);
            }

            String metaData = (String) list.get(0);

            List tempList = (List) tableMap.get(metaData);

            // Column(tName, cached spelling) is kept only when it equals a pair the index
            // returned.
            if (tempList != null) {
                for (int i = 0; i < tempList.size(); i++) {
                    String tableName = (String) tempList.get(i);
                    String key = new StringBuffer().append(appStr).append(".").append(tableName.toLowerCase()).toString();
                    String tName = (String) tableCacheLowerCase.get(key);
                    Column col = new Column(tName, getColumnName(appStr, tableName, metaData));
                    if (columns.contains(col)) {
                        toReturn.add(col);
                    }
                }
            } else {
                return toReturn;
            }

        } catch (CustomViewException e) {
            throw new SearchException("Exception inside getColumns ", e);
        } catch (DataAccessException e) {
            throw new SearchException("Exception inside getColumns ", e);
        } catch (RemoteException e) {
            throw new SearchException("Exception inside getColumns ", e);
        }

        return toReturn;

    }

    /**
     * Forms every combination of one column per term. [[a1, a2], [b1]] gives [[a1, b1], [a2, b1]];
     * adding [c1, c2] gives four lists, from [a1, b1, c1] to [a2, b1, c2]. A single term gives
     * one-element lists, and no terms give an empty list.
     */
    private List getColumnLists(List columnLists) {
        int size = columnLists.size();
        if (size > 0) {
            if (size == 1) {
                List colList = (List) columnLists.get(0);
                List mainList = new ArrayList();
                for (int i = 0; i < colList.size(); i++) {
                    List toAdd = new ArrayList();
                    toAdd.add((Column) colList.get(i));
                    mainList.add(toAdd);
                }

                return mainList;
            }

            List mainList = (List) columnLists.get(0);

            for (int i = 1; i < size; i++) {
                List tempList = (List) columnLists.get(i);
                mainList = combine(mainList, tempList, i - 1);
            }
            return mainList;
        }

        return new ArrayList();
    }

    /**
     * Pairs each entry of mainList with each column of tempList. When index is 0, mainList still
     * holds plain columns that each start a new list; later rounds extend the lists built before.
     */
    private List combine(List mainList, List tempList, int index) {
        int size = mainList.size();
        List toReturn = new ArrayList();
        for (int i = 0; i < size; i++) {
            List subList = new ArrayList();

            for (int j = 0; j < tempList.size(); j++) {
                List addList = new ArrayList();
                if (index == 0) {
                    addList.add(mainList.get(i));
                } else {
                    List tmpList = (List) mainList.get(i);
                    addList.addAll(tmpList);
                }
                addList.add(tempList.get(j));
                subList.add(addList);
            }
            toReturn.addAll(subList);
        }

        return toReturn;
    }

    /**
     * Returns the column's spelling as cached for the application's table, matched ignoring case,
     * or null when the table has no such column. The table must be in tableCache for the
     * application.
     */
    private String getColumnName(String appStr, String tableName, String columnName) {
        String cachedName = null;

        String key = new StringBuffer().append(appStr).append(".").append(tableName.toLowerCase()).toString();
        List columns = (List) tableCache.get(key);

        for (int cnt = 0; cnt < columns.size(); cnt++) {
            String colName = (String) columns.get(cnt);

            if (colName.equalsIgnoreCase(columnName)) {
                cachedName = colName;
                break;
            }
        }

        return cachedName;
    }

    /**
     * Lists the application's cached tables, lowercased, that have a column named metadata
     * ignoring case; a table is listed once for each cached copy of the name.
     */
    List getTables(String metadata, String appStr) {
        List tableList = (List) dbTableMap.get(appStr);
        List tables = new ArrayList();

        for (int cnt = 0; cnt < tableList.size(); cnt++) {
            String tableName = (String) tableList.get(cnt);
            String key = new StringBuffer().append(appStr).append(".").append(tableName.toLowerCase()).toString();

            List columns = (List) tableCache.get(key);
            for (int i = 0; i < columns.size(); i++) {
                String columnName = (String) columns.get(i);
                if (columnName.equalsIgnoreCase(metadata)) {
                    tables.add(tableName);
                }
            }
        }
        return tables;
    }

    /**
     * Orders table names by TABLERANK in TableWeight, ascending, then adds the names with no
     * weight row in their given order, all lowercased. For [emp, cust, addr] with ranks cust 1 and
     * emp 5 it returns [cust, emp, addr].
     */
    private List sortList(List names) throws SearchException, RemoteException {
        List sortedList = new ArrayList();
        try {
            SelectQuery selQuery = new SelectQueryImpl(new Table("TableWeight"));
            selQuery.addSelectColumn(new Column("TableWeight", "TABLENAME"));
            selQuery.addSelectColumn(new Column("TableWeight", "TABLERANK"));

            Column col = new Column("TableWeight", "TABLERANK");
            SortColumn sortColumn = new SortColumn(col, true);

            selQuery.addSortColumn(sortColumn);
            Criteria criteria = new Criteria(new Column("TableWeight",
                    "TABLENAME"), names.toArray(), 8);

            selQuery.setCriteria(criteria);
            CustomViewRequest request = indexInfo.getCustomViewRequest(null, selQuery);
            ViewData viewData = indexInfo.getCVManager().getData(request);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int numRows = model.getRowCount();

            for (int i = 0; i < numRows; i++) {
                String tName = (String) model.getValueAt(i, 0);
                sortedList.add(tName.toLowerCase());
            }

            int size = names.size();
            for (int i = 0; i < size; i++) {
                String temp = (String) names.get(i);

                if (!sortedList.contains(temp.toLowerCase())) {
                    sortedList.add(temp.toLowerCase());
                }
            }

        } catch (CustomViewException e) {
            throw new SearchException("Exception in Fetching output for Table based on keyword", e);
        } catch (DataAccessException e) {
            throw new SearchException("Exception in Fetching output for Table based on keyword", e);
        }
        return sortedList;
    }

    /**
     * Moves the shared tables to the front of every list, in commonTables' order. The intersection
     * in findTableNames puts each name of commonTables in every list, so indexOf finds it.
     */
    private void updateTableList(List commonTables, HashMap tableMap) {
        Iterator itr = tableMap.keySet().iterator();

        while (itr.hasNext()) {
            String word = (String) itr.next();
            List tmpList = (List) tableMap.get(word);

            for (int i = 0; i < commonTables.size(); i++) {
                String toAdd = (String) commonTables.get(i);
                int index = tmpList.indexOf(toAdd);

                // Moving each shared table to position i keeps commonTables' order: [emp, cust,
                // addr] with commonTables [cust] becomes [cust, emp, addr].
                tmpList.remove(index);
                tmpList.add(i, toAdd);
            }
            tableMap.put(word, tmpList);
        }
    }

    /**
     * Runs the query on the application's data source and returns the number of result rows, or 0
     * when there are none. The query object is changed: one that selected only count(*) has it
     * replaced by a star column per table and gets a range. The star columns are removed
     * afterwards, so the query comes back with no select columns and the range still set, which
     * constructTableOutput clears.
     */
    private int checkDataAvailability(SelectQuery query, String dsName)
            throws SearchException, RemoteException {
        int count = 0;
        try {

            List selCols = query.getSelectColumns();
            int addedColumns = 0;

            if (selCols != null && selCols.size() == 1) {
                Column column = (Column) selCols.get(0);
                Column countColumn = new Column(null, "*").count();

                // Any other select list, such as an aggregate or QueryGenerator's columns, is run
                // as it is.
                if (column.equals(countColumn)) {
                    query.removeSelectColumn(0);
                    List tableList = query.getTableList();

                    for (int cnt = 0; cnt < tableList.size(); cnt++) {
                        Table table = (Table) tableList.get(cnt);

                        String tableName = table.getTableName();
                        query.addSelectColumn(new Column(tableName, "*"));
                        addedColumns++;
                    }

                    Range range = new Range(0, 1);
                    query.setRange(range);
                }
            }

            logger.log(Level.FINEST, " Query inside checkDataAvailability() is {0}", new Object[]{query});

            CustomViewRequest request = indexInfo.getCustomViewRequest(dsName,
                    query);

            ViewData viewData = indexInfo.getCVManager().getData(request);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int numRows = model.getRowCount();

            logger.log(Level.FINEST, " The count returned is {0}", new Object[]{new Integer(numRows)});

            if (numRows > 0) {
                count = numRows;
            }

            // Removes the star columns added above, which are the only ones left and sit at the
            // front.
            for (int i = 0; i < addedColumns; i++) {
                query.removeSelectColumn(0);
            }

        } catch (CustomViewException e) {
            throw new SearchException("Exception inside checkDataAvailability() ", e);
        } catch (DataAccessException e) {
            throw new SearchException("Exception inside checkDataAvailability() ", e);
        } catch (RemoteException e) {
            throw new SearchException("Exception inside checkDataAvailability() ",
                    e);
        }
        return count;
    }

    /**
     * Tokenizes the lowercased input. Without quotes it splits on whitespace. It joins "not in",
     * "not like", "order by" and "group by" into one token, and joins a lone "+" or "-" with the
     * next token ("+ name" becomes "+name"). A trailing "not", "order", "group", "+" or "-" stays a
     * word of its own. With quotes each quoted phrase stays one word: ' name: "john smith"' gives
     * ["name:", "john smith"]. An unmatched quote is dropped, and the text after it is read as the
     * text after a closing quote.
     */
    private List splitWord(String word) {
        if (word == null) {
            return null;
        }

        int index = word.indexOf("\"");
        List words = new ArrayList();

        if (index == -1) {
            StringTokenizer tokenizer = new StringTokenizer(word);

            while (tokenizer.hasMoreTokens()) {
                String keyWord = tokenizer.nextToken();

                // "not" followed by anything other than in or like stays two words;
                // filterOperators later turns a value "not" into "not like".
                if (keyWord.equalsIgnoreCase("not") && tokenizer.hasMoreTokens()) {
                    String nextKeyword = tokenizer.nextToken();
                    if (nextKeyword.equalsIgnoreCase("in") || nextKeyword.equalsIgnoreCase("like")) {
                        keyWord = new StringBuffer().append(keyWord).append(" ").append(nextKeyword).toString().trim();
                        words.add(keyWord);
                        continue;
                    } else {
                        nextKeyword = nextKeyword.trim();
                        words.add(keyWord);
                        if (!nextKeyword.equals(" ")) {
                            words.add(nextKeyword);
                        }
                        continue;
                    }
                } else if ((keyWord.equalsIgnoreCase("order") || keyWord.equalsIgnoreCase("group")) && tokenizer.hasMoreTokens()) {
                    String nextKeyword = tokenizer.nextToken();
                    if (nextKeyword.equalsIgnoreCase("by")) {
                        keyWord = new StringBuffer().append(keyWord).append(" ").append(nextKeyword).toString().trim();
                        words.add(keyWord);
                        continue;
                    } else {
                        words.add(keyWord);
                        words.add(nextKeyword);
                        continue;
                    }
                } else if ((keyWord.equals("+") || keyWord.equals("-")) && tokenizer.hasMoreTokens()) {
                    String nextKeyword = tokenizer.nextToken();
                    keyWord = new StringBuffer().append(keyWord).append("").append(nextKeyword).toString();
                    words.add(keyWord);
                    continue;
                }

                keyWord = keyWord.trim();
                if (!keyWord.equals(" ")) {
                    words.add(keyWord.trim());
                }
            }
            return words;
        } else if (index > 0) {
            String keyWord = word.substring(0, index).trim();
            if (!keyWord.equals("")) {
                words = addKeyWord(keyWord, words);
            }
        }

        int diff = 0;
        int nextIndex = 0;
        String keyWord = null;

        // Each pass adds the quoted text, then any text up to the next quote. For ' name: "john
        // smith" city: "x"' the result is [name:, john smith, city:, x].
        while (index != -1) {
            nextIndex = word.indexOf("\"", index + 1);
            if (nextIndex == -1) {
                nextIndex = index;
                break;
            }
            keyWord = word.substring(index + 1, nextIndex);
            words = addKeyWord(keyWord, words);
            index = word.indexOf("\"", nextIndex + 1);
            diff = index - nextIndex;
            if (diff > 1) {
                keyWord = word.substring(nextIndex + 1, index).trim();
                if (!keyWord.equals("")) {
                    words = addKeyWord(keyWord, words);
                }
            }
        }

        // Text after the last closing quote, or after an unmatched quote, is added; when the last
        // quote ends the string, nothing is.
        if (nextIndex + 1 != word.length()) {
            keyWord = word.substring(nextIndex + 1, word.length()).trim();
            if (!keyWord.equals(" ")) {
                words = addKeyWord(keyWord, words);
            }
        }
        return words;
    }

    /**
     * A chunk whose first space-separated word ends in ':' is split again by splitWord, which
     * takes the unquoted path because chunks hold no quotes; a quoted "name: x" gives [name:, x].
     * Any other chunk is added whole, as a quoted phrase is.
     */
    private List addKeyWord(String keyWord, List words) {
        StringTokenizer tokenizer = new StringTokenizer(keyWord, " ");
        String word = tokenizer.nextToken();

        int len = word.length();

        if (word.charAt(len - 1) == ':') {
            List tempList = splitWord(keyWord);
            words.addAll(tempList);
        } else {
            keyWord = keyWord.trim();
            if (!keyWord.equals(" ")) {
                words.add(keyWord.trim());
            }
        }
        return words;
    }

    /**
     * Lowercases the phrase, splits it into terms starting at each word getIndexes marks, and
     * returns them alternating with operator entries. With an application id it also strips
     * trailing colons and keeps only the terms that application can use. Words before the first
     * marked word belong to no term and are dropped.
     */
    private List splitIntoMetaDatas(String word, Long appId) throws SearchException, RemoteException {
        String newWord = "";
        StringTokenizer tokenizer = new StringTokenizer(word);

        // Each whitespace-separated token is lowercased and rejoined with single spaces; the
        // result starts with a space, which splitWord ignores.
        while (tokenizer.hasMoreTokens()) {
            String temp = tokenizer.nextToken().toLowerCase();
            newWord = new StringBuffer().append(newWord).append(" ").append(temp).toString();
        }

        List searchWords = splitWord(newWord);
        List indexes = getIndexes(searchWords);

        List allLists = new ArrayList();

        int size = searchWords.size();
        int sizeOfIndexes = indexes.size();

        // Each term runs from one marked index to the next: [employee:, john, +salary] with marks
        // [0, 2] gives [employee:, john] and [+salary]. The sublists are views of searchWords.
        for (int i = 0; i < sizeOfIndexes; i++) {
            int from = ((Long) indexes.get(i)).intValue();
            int to = 0;
            if (i == (sizeOfIndexes - 1)) {
                to = size;
            } else {
                to = ((Long) indexes.get(i + 1)).intValue();
            }

            List sublist = searchWords.subList(from, to);
            allLists.add(sublist);
        }

        List listOfLists = null;

        if (appId != null) {  // then check for the table names or column
            // names and perform necessary
            // action.

            logger.log(Level.FINEST, " dsName {0} all lists {1}", new Object[]{appId, allLists});

            allLists = removeColon(allLists);

            listOfLists = new ArrayList();
            int listSize = allLists.size();

            for (int cnt = 0; cnt < listSize; cnt++) {
                List tempList = (List) allLists.get(cnt);
                String firstWord = (String) tempList.get(0);
                boolean isSelectColumn = false;

                char ch = firstWord.charAt(0);
                if (ch == '+' || ch == '-') {
                    firstWord = firstWord.substring(1);
                    isSelectColumn = true;
                }

                // Terms led by a keyword or by a table of this application are kept as they are.
                if (keywords.contains(firstWord.toLowerCase())) {
                    listOfLists.add(tempList);
                } else if (tableNames.contains(firstWord.toLowerCase())) {
                    listOfLists.add(tempList);
                } else if (columnNames.contains(firstWord.toLowerCase())) {
					// A +/- column is kept only if a term kept so far holds a word, lowercased,
					// that appears in the table list indexInfo.getTableList gives for the column;
					// otherwise it is dropped.
					if (isSelectColumn) {
						List colTables = null;
						try {
							colTables = indexInfo.getTableList(appId, firstWord);

							boolean tableAdded = false;

							for (int count = 0; count < listOfLists.size(); count++) {
								List tList = (List) listOfLists.get(count);

								for (int count1 = 0; count1 < tList.size(); count1++) {
									String tempTableName = ((String) tList.get(count1)).toLowerCase();

									if (colTables.contains(tempTableName)) {
										tableAdded = true;
										break;
									}
								}

								if (tableAdded) {
									break;
								}
							}

							if (tableAdded) {
								listOfLists.add(tempList);
							}
						} catch (DataAccessException e) {
							throw new SearchException("Exception while fetching the tables for a dsName.ColumnName", e);
						}
					} else {
						listOfLists.add(tempList);
					}
				} else {
					// A lead word outside the current lists that is still a cached table of this
					// application, as when a category filter removed it, is dropped. Its column
					// names are lowercased in place in tableCache, and a following criterion on
					// one of its columns is skipped too.
					String key = new StringBuffer().append(appId.toString()).append(".").append(firstWord.toLowerCase()).toString();
					List columnList = (List) tableCache.get(key);

					if (columnList != null) {
						for (int count = 0; count < columnList.size(); count++) {
							String colWord = ((String) columnList.get(count)).toLowerCase();
							columnList.set(count, colWord);
						}

						int nextCnt = cnt + 1;
						if (nextCnt < listSize) {
							List newList = (List) allLists.get(nextCnt);
							if (newList.size() > 1) {
								String colName = (String) newList.get(0);
								if (columnList.contains(colName)) {
									cnt = nextCnt;
								}
							}
						}
					}
				}
			}
		} else {
			// Without an application id every term is kept as it is, colons included.
			listOfLists = new ArrayList(allLists);
		}

		return filterOperators(listOfLists);
	}

	/**
	 * Looks at every word of each term at even indices, and a keyword met again overwrites the
	 * earlier index. "asc" and "desc" are not keywords here.
	 */
	private HashMap findKeyWords(List listOfLists) {
		HashMap map = new HashMap();

		for (int i = 0; i < listOfLists.size(); i += 2) {
			List tempList = (List) listOfLists.get(i);

			int tmpSize = tempList.size();

			for (int cnt = 0; cnt < tmpSize; cnt++) {
				String keyWord = (String) tempList.get(cnt);
				if (keyWord.equalsIgnoreCase("sum") || keyWord.equalsIgnoreCase("avg") || keyWord.equalsIgnoreCase("min") || keyWord.equalsIgnoreCase("max") || keyWord.equalsIgnoreCase("order by") || keyWord.equalsIgnoreCase("group by") || keyWord.equalsIgnoreCase("count")) {
					map.put(keyWord, new Integer(i));
				}
			}
		}

		return map;
	}


	/**
	 * Makes entries alternate between terms and single-word operators. A term ending in "and" or
	 * "or" gives that word its own entry, and any other term is followed by an inserted [and].
	 * [[name, john, or], [city, x]] becomes [[name, john], [or], [city, x]]. The last term keeps
	 * any trailing operator word.
	 */
	private List filterOperators(List list) {
		String[] logicalOps = new String[]{"and", "or"};
		// binarySearch needs the sorted array.
		Arrays.sort(logicalOps);

		for (int i = 0; i < list.size() - 1; i++) {
			List toProcess = (List) list.get(i);
			List tmpList = new ArrayList(toProcess);
			int size = toProcess.size();

			String word = (String) toProcess.get(size - 1);
			int opIndex = Arrays.binarySearch(logicalOps, word);

			if (opIndex >= 0) {
				List toAdd = new ArrayList();
				toAdd.add(word);
				list.add(i + 1, toAdd);
				tmpList.remove(size - 1);
				list.set(i, tmpList);
				// Skips the entry just inserted; list.size() is read again on each pass as the
				// list grows.
				i++;
			} else {
				List toAdd = new ArrayList();
				toAdd.add("and");

				list.add(i + 1, toAdd);
				list.set(i, tmpList);
				i++;
			}
		}

		// A value word "not" in any term becomes "not like"; the lead word is never changed.
		for (int i = 0; i < list.size(); i += 2) {
			List tempList = (List) list.get(i);

			for (int j = 1; j < tempList.size(); j++) {
				String word = (String) tempList.get(j);

				if (word.equalsIgnoreCase("not")) {
					word = "not like";
					tempList.set(j, word);
				}
			}

			list.set(i, tempList);
		}

		return list;
	}

	/**
	 * Returns, as Long values, the positions where a term starts: a word ending in ':', a word
	 * starting with '+' or '-', or a keyword. [employee:, john, +salary, max, x] gives [0, 2, 3].
	 */
	private List getIndexes(List searchWords) {
		List toReturn = new ArrayList();
		int size = searchWords.size();

		for (int i = 0; i < size; i++) {
			String word = (String) searchWords.get(i);

			int len = word.length();
			char ch = word.charAt(0);

			if (word.charAt(len - 1) == ':' || ch == '+' || ch == '-') {
				toReturn.add(new Long(i));
			} else {   // then it is a keyword
				if (keywords.contains(word)) {
					toReturn.add(new Long(i));
				}
			}
		}

		return toReturn;
	}

	/**
	 * Strips a trailing ':' from each term's lead word, changing the lists in place.
	 */
	private List removeColon(List list) {
		for (int cnt = 0; cnt < list.size(); cnt++) {
			List newList = (List) list.get(cnt);
			String word = (String) newList.get(0);

			int len = word.length();

			if (word.charAt(len - 1) == ':') {
				word = word.substring(0, len - 1);
			}
			newList.set(0, word);
			list.set(cnt, newList);
		}
		return list;
	}

	/**
	 * Removes each single-word +/- term together with the operator before it, stepping back two so
	 * the entry now at i is checked. [emp, and, name john, and, +salary] becomes [emp, and, name
	 * john].
	 */
	private List removeSelectColumns(List listOfLists) {
		int size = listOfLists.size();
		for (int i = 0; i < size; i += 2) {
			List tmpList = (List) listOfLists.get(i);

			if (tmpList.size() == 1) {
				String word = (String) tmpList.get(0);
				char ch = word.charAt(0);

				if (ch == '+' || ch == '-') {
					listOfLists.remove(i - 1);
					listOfLists.remove(i - 1);

					i = i - 2;
					size = size - 2;
				}
			}
		}

		return listOfLists;
	}

	/**
	 * Returns "table" when no term has values and the first term is a known table, "column" when
	 * the phrase is a single known column name, and null otherwise. A +/- lead word never matches,
	 * because its sign is still on it.
	 */
	private String checkForMetaData(List listOfLists)
	{
		int size = listOfLists.size();
		boolean noCriteria = true;
		String metaData = null;

		for(int i=0;i<size;i++)
		{
			List tmpList = (List)listOfLists.get(i);
			if(tmpList.size() > 1)
			{
				noCriteria = false;
				break;
			}
		}


		if(noCriteria)
		{
			List tmpList = (List)listOfLists.get(0);
			String word = ((String)tmpList.get(0)).toLowerCase();
			if(tableNames.contains(word))
			{
				metaData = "table";
			}
			else if(columnNames.contains(word))
			{
				if(listOfLists.size() == 1)
				{
					metaData = "column";
				}
			}
		}

		return metaData;
	}

	/**
	 * Builds the column list for a table from the +/- terms, in the stored spelling. '+col' adds a
	 * column of the table, '-col' selects every other column and removes col, and after a '-' the
	 * candidates shrink to the current selection. For columns [ID, NAME, SALARY], "-salary" gives
	 * [ID, NAME], a later "+salary" adds nothing, and a later "-name" leaves [ID].
	 */
	private List findSelectColumns(List listOfLists,String tableName,List selectColumns,String appStr)
	{
		int size = listOfLists.size();

		String key = new StringBuffer().append(appStr).append(".").append(tableName.toLowerCase()).toString();
		List columns = (List)tableCache.get(key);

		for(int i=0;i<size;i++)
		{
			List tmpList = (List)listOfLists.get(i);
			String word = (String)tmpList.get(0);

			if(word.charAt(0) == '+')
			{
				word = word.substring(1);
				word = getColumnName(appStr,tableName,word);

				if(columns.contains(word) && !selectColumns.contains(word))
				{
					selectColumns.add(word);
				}

			}
			else if(word.charAt(0) == '-')
			{
				word = word.substring(1);
				word = getColumnName(appStr,tableName,word);

				for(int j = 0; j < columns.size();j++)
				{
					String columnName = (String)columns.get(j);
					if(!columnName.equals(word))
					{
						if(!selectColumns.contains(columnName))
						{
							selectColumns.add(columnName);
						}
					}
					else if(selectColumns.contains(word))
					{
						int index = selectColumns.indexOf(word);
						selectColumns.remove(index);
					}
				}
				columns = new ArrayList(selectColumns);
			}
		}

		return selectColumns;
	}

	/**
	 * Returns [table] when the first term's lead word is a known table; with listOnly nothing else
	 * is checked. Otherwise every later term at an even index not led by a keyword must be a
	 * column of that table, with values or a +/- sign, and each such column maps in tableMap to
	 * the table's stored name. One failing term empties the result, and the table term and the
	 * operator after it are then removed from listOfLists.
	 */
	private List findTables(List listOfLists,HashMap tableMap,String appStr,boolean listOnly)
	{
		ArrayList toReturn = new ArrayList();

		List tmpList = (List)listOfLists.get(0);
		String word = ((String)tmpList.get(0)).toLowerCase();
		if(tableNames.contains(word))
		{
			toReturn.add(word);
		}

		if(listOnly || toReturn.size() == 0)
		{
			return toReturn;
		}

		String tableName = (String)toReturn.get(0);
		String key = new StringBuffer().append(appStr).append(".").append(tableName.toLowerCase()).toString();
		List columns = (List)tableCache.get(key);


		logger.log(Level.FINEST, " list of lists inside findTables() {0}", listOfLists);
		logger.log(Level.FINEST, " columns returned fori the table {0}", columns);

		for(int j=2;j<listOfLists.size();j+=2)
		{
			List nextList = (List)listOfLists.get(j);
			String nextWord = (String)nextList.get(0);
			if(!keywords.contains(nextWord.toLowerCase()))
			{
				boolean columnOfTable = false;
				boolean selectColumn = false;
				if(nextWord.charAt(0) == '+' || nextWord.charAt(0) == '-')
				{
					nextWord = nextWord.substring(1);
					selectColumn = true;
				}

				for(int cnt = 0;cnt<columns.size();cnt++)
				{
					String columnName = (String)columns.get(cnt);

					if(columnName.equalsIgnoreCase(nextWord))
					{
						columnOfTable = true;
					}
				}

				// A bare column name without values or sign fails, as does a column of another
				// table.
				if( (nextList.size() > 1 || selectColumn) && columnOfTable)
				{
					String tName = (String)tableCacheLowerCase.get(key);
					List tableList = new ArrayList();
					tableList.add(tName);
					tableMap.put(nextWord,tableList);
				}
				else
				{
					logger.log(Level.FINEST, " the word not belongs to the table  {0}", nextWord);
					toReturn = new ArrayList();
				}
			}
			else
			{
				logger.log(Level.FINEST, " the key word present is {0} ", nextWord);
			}
		}

		// The result can only be empty here when the table was found and then rejected, because
		// the early return covers the other case.
		if(toReturn.size() == 0)
		{
			listOfLists.remove(0);
			listOfLists.remove(0);
		}

		return toReturn;

	}
	/**
	 ** Constructs the <code>TableOutput</code> and also adds the related tables configuration.<br>
	 **/

	private List constructTableOutput(Long appId,String tableName, int count,SelectQuery query, List selectColumns) throws SearchException, RemoteException {
		List tOuts = new ArrayList();
		try {

			// The table details are read on the default data source.
			SearchUtil.setDefaultDS();
			List tableDetails = indexInfo.getTableDetails(appId,tableName);

			List queryColumns = query.getSelectColumns();
			Column countColumn = new Column(null, "*").count();

			Column starColumn = new Column(null,"*");

			if (queryColumns != null && queryColumns.size() > 0) {
				// Removes the first select column when the list holds count(*) or a star column.
				if ( queryColumns.contains(countColumn) || queryColumns.contains(starColumn)) {
					query.removeSelectColumn(0);
				}
			}

			// Clears any range, such as one left by checkDataAvailability.
			Range range = query.getRange();

			if (range != null) {
				query.setRange(null);
			}

			query = addSortConfiguration(appId,query);

			// One TableOutput is made per query returned, each with the same table name, details,
			// select columns and total.
			List queryList = addRelatedTables(query, appId);

			int qSize = queryList.size();

			for (int i = 0; i < qSize; i++) {
				SelectQuery selQuery = (SelectQuery) queryList.get(i);
				List tableList = selQuery.getTableList();
				List relatedTables = new ArrayList();

				for (int cnt = 0; cnt < tableList.size(); cnt++) {
					Table table = (Table) tableList.get(cnt);
					relatedTables.add(table.getTableName());
				}

				// relatedTables now holds the query's other table names, and it is set on the
				// output only when two or more remain.
				relatedTables.remove(tableName);

				TableOutput to = new TableOutput(tableName, tableDetails);

				if (selectColumns != null && selectColumns.size() > 0) {
					to.setSelectColumns(selectColumns);
				}

				if (relatedTables.size() > 1) {
					to.setRelatedTables(relatedTables);
				}

				to.setTotal(count);
				to.setQuery(selQuery);
				tOuts.add(to);
			}
		} catch (DataAccessException e) {
			throw new SearchException("Exception inside constructTableOutput() ", e);
		}

		return tOuts;

	}

	/**
	 * Returns one query per join-condition set from indexInfo, each a clone of the query with
	 * those joins added. Without join conditions the query is returned alone. The main table is
	 * the single table, or the one SearchUtil.findDominantTable puts first. Any exception is thrown
	 * on as a SearchException.
	 */
	private List addRelatedTables(SelectQuery query, Long appId) throws SearchException {
		List queryList = new ArrayList();
		try {
			List tableList = query.getTableList();
			// Existing joins in both directions, so a join condition already on the query is not
			// added again.
			List alreadyJoined = getJoins(query);

			int size = tableList.size();
			String mainTableName = "";
			List tableNameList = new ArrayList();

			if (size != 1) {
				for (int i = 0; i < size; i++) {
					Table table = (Table) tableList.get(i);
					tableNameList.add(table.getTableName());
				}

				List filteredList = SearchUtil.findDominantTable(tableNameList, false);
				mainTableName = (String) filteredList.get(0);
			} else {  //single table
				mainTableName = ((Table) tableList.get(0)).getTableName();
				tableNameList.add(mainTableName);
			}

			List selectTables = new ArrayList();
			// The same selectTables list is passed to findRelationships and then to
			// getJoinConditions.
			HashMap relMap = indexInfo.findRelationships(mainTableName, appId, selectTables);

			List joinConditionsList = indexInfo.getJoinConditions(relMap, selectTables);
			int joinListSize = joinConditionsList.size();

			if (joinListSize > 0) {
				for (int cnt = 0; cnt < joinListSize; cnt++) {
					// Each join set goes on its own clone; the original query is not in the list
					// in this case.
					SelectQuery selQuery = (SelectQuery) query.clone();
					List joinList = (List) joinConditionsList.get(cnt);
					int jSize = joinList.size();

					for (int counter = 0; counter < jSize; counter++) {
						String[] joins = (String[]) joinList.get(counter);

						if (!isAlreadyJoined(joins, alreadyJoined)) {
							String refTable = joins[0];
							String[] refColumn = {
									joins[1]};
							String baseTable = joins[2];
							String[] baseColumn = {
									joins[3]};

							Join join = null;

							// The join starts from whichever end is already a table of the query:
							// the base table when it is there, else the referenced table.
							if (tableNameList.contains((baseTable))) {
								join = new Join(baseTable, refTable, baseColumn, refColumn,
										1);
							} else {

								join = new Join(refTable, baseTable, refColumn, baseColumn,
										1);
							}

							selQuery.addJoin(join);
						}
					}
					queryList.add(selQuery);
				}
			} else {
				queryList.add(query);
			}

		} catch (Exception e) {
			throw new SearchException("Exception while adding the related tables ", e);
		}

		return queryList;
	}

	/**
	 * True when all four strings of join, table, column, table, column, equal those of some stored
	 * entry in order.
	 */
	private boolean isAlreadyJoined(String[] join, List joinList) {
		int size = joinList.size();

		boolean matches = true;

		for (int i = 0; i < size; i++) {
			String[] stored = (String[]) joinList.get(i);

			for (int j = 0; j < 4; j++) {
				if (!join[j].equals(stored[j])) {
					matches = false;
				}
			}

			if (matches) {
				return true;
			}

			matches = true;
		}

		return false;
	}

	/**
	 * Records each join's first column pair twice, as [base, baseColumn, referenced, refColumn]
	 * and reversed, so a condition from getJoinConditions matches whichever way round it is
	 * written.
	 */
	private List getJoins(SelectQuery query) {
		List joins = query.getJoins();
		List joinList = new ArrayList();

		int size = joins.size();

		for (int i = 0; i < size; i++) {
			Join join = (Join) joins.get(i);
			String baseTable = join.getBaseTableAlias();
			String refTable = join.getReferencedTableAlias();

			String baseColumn = join.getBaseTableColumn(0);
			String refColumn = join.getReferencedTableColumn(0);

			String forward[] = new String[4];
			forward[0] = baseTable;
			forward[1] = baseColumn;
			forward[2] = refTable;
			forward[3] = refColumn;

			String reverse[] = new String[4];
			reverse[0] = refTable;
			reverse[1] = refColumn;
			reverse[2] = baseTable;
			reverse[3] = baseColumn;

			joinList.add(forward);
			joinList.add(reverse);

		}

		return joinList;
	}

	/**
	 * Adds the sort columns configured for the query's tables. Each SearchSortTable row's SSORTID
	 * selects its SearchSortColumn rows, and each of these becomes a sort on that table's column
	 * with the stored direction. The query is changed in place and returned.
	 */
	private SelectQuery addSortConfiguration(Long appId,SelectQuery query) throws
			SearchException {
		try {
			Row appDetails = indexInfo.getAppDetails(appId);
			String appName = (String) appDetails.get("APPLICATIONNAME");

			List tableList = query.getTableList();
			List tableNames = new ArrayList();

			for (int i = 0; i < tableList.size(); i++) {
				Table table = (Table) tableList.get(i);
				tableNames.add(table.getTableName());
			}

			DataObject dao = indexInfo.getSortDetails(appId,tableNames);

			Iterator itr = dao.getRows("SearchSortTable");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				String tableName = (String) row.get("TABLENAME");

				Long sortId = (Long) row.get("SSORTID");
				Criteria criteria = new Criteria(new Column("SearchSortColumn", "SSORTID"), sortId, 0);

				Iterator scIt = dao.getRows("SearchSortColumn", criteria);

				while (scIt.hasNext()) {

					Row scRow = (Row) scIt.next();
					String columnName = (String) scRow.get("COLUMNNAME");
					boolean ascending = ((Boolean) scRow.get("ISASCENDING")).booleanValue();

					SortColumn srtColumn = new SortColumn(new Column(tableName, columnName), ascending);

					query.addSortColumn(srtColumn);
				}
			}

		} catch (DataAccessException e) {
			throw new SearchException("Exception while adding the SortColumn to the query ", e);
		} catch (RemoteException e) {
			throw new SearchException("Exception while adding the SortColumn to the query ", e);
		}

		return query;

	}

	public static void main(String args[]) {

	}
}
