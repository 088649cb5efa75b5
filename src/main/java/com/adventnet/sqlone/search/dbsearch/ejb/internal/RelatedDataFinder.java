package com.adventnet.sqlone.search.dbsearch.ejb.internal;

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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbsearch.TableOutput;
import com.adventnet.sqlone.search.dbsearch.util.IndexInfoFetcher;
import com.adventnet.sqlone.search.dbsearch.util.SearchUtil;

import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to find all related data present in the Database for the search
 * parameters given as input by the user.
 *
 */

class RelatedDataFinder{

	/**
	 * Gives information regarding the currently processing class.
	 */

	private String className = RelatedDataFinder.class.getName();

	/**
	 * Used to log messages at various levels.
	 */

	private Logger logger = Logger.getLogger(className);

	/**
	 * Used to retrieve information from the Search System tables.
	 */

	private IndexInfoFetcher indexInfo = null;

	/**
	 * Used to hold the number of occurrences of a word in each table.
	 */

	private HashMap wordOccurMap = null;

	/**
	 * Used to hold the Table Definition for the processing tables.
	 */

	private HashMap tdefMap = new HashMap();

	/**
	 * Used to store the details of the table with respect to the application.
	 */

	private HashMap tdMap = null;

	/**
	 * Used to store the Application Id for which searching is required.
	 */

	private String appStr = null;

	/**
	 * Used to store the Application Id for which searching is required.
	 */

	private Long appId = null;

	/**
	 * Used to store the sorting details for sorting the rows in a table when joins are created.
	 */

	private DataObject sdDO = null;

	/**
	 * Used to store the delimiter used in the search words by the user.
	 */

	private String delimiter = null;

	/**
	 * Used to store the extra criteria provided by the user.
	 */

	private Criteria gbCriteria = null;

	/**
	 * Used to store the data source name against which the search is to be carried out.
	 */

	private String dsName = null;

	/**
	 * Constructor to initialize the class.
	 */

	RelatedDataFinder(IndexInfoFetcher indexInfo)
	{
		this.indexInfo = indexInfo;
	}

	/**
	 * Sets the Application Id for the current class.
	 * @param appId Application Id of the database provided
	 */

	void setApplicationId(Long appId)
	{
		this.appId = appId;
		// appStr is the prefix of the "appId.table" keys used for word occurrences and table
		// ranks; a null appId fails here.
		appStr = appId.toString();
	}

	/**
	 * Sets the table details of all the tables in the current application.
	 * @param tableDetailsMap Map containing details of all the tables in the application
	 */

	void setTableDetails(HashMap tableDetailsMap)
	{
		// The map is used and filled in place, not copied.
		this.tdMap = tableDetailsMap;
	}

	/**
	 * Sets the sorting details to be used during the joins.
	 * @param dao DataObject containing information regarding Sorting Criteria given by the user.
	 */

	void setSortDetails(DataObject dao)
	{
		this.sdDO = dao;
	}

	/**
	 * Sets the delimiter regarding the search given by the user.
	 * @param delimiter Delimiter used in the search words.
	 */

	void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	/**
	 * Sets the group By criteria provided by the user.
	 * @param gbc Group By Criteria
	 */

	void setGroupByCriteria(Criteria gbc)
	{
		gbCriteria = gbc;
	}

	/**
	 * Sets the datasource for which the search is to be carried out.
	 * @param dsName data source name against which the search is to be carried out.
	 */

	void setDSName(String dsName)
	{
		this.dsName =  dsName;
	}

	/**
	 * Sets the word occurrences mapping for the current datasource.
	 * @param wordOccurMap Map containing the word occurrences for each table
	 */

	void setWordOccurrences(HashMap wordOccurMap)
	{
		this.wordOccurMap = wordOccurMap;
		Object[] argArray = {wordOccurMap};
		logger.log(Level.FINEST,"Wordoccurrences MAP set in RelatedDataFinder is {0}",argArray);
	}

	/**
	 * This method is used to find the related data for the result retrieved
	 * using distributed search. The distributed search result is given as
	 * an input to this method and all possible join conditions are applied
	 * to find the joined data.
	 *
	 * @param tableMap HashMap containing the table name against the column values map.
	 *				   This Map contains the entries where the search string in the input
	 *				   is entirely contained int the column value.
	 * @param words List of word obtained when the user input is tokenized.
	 * @param categInfo List containing information about the category which should be considered for the
	 * 					current search.
	 * @return List containing information about the TableOutput class, or null if nothing is found.
	 * @throws DataAccessException When there is any persistence problem.
	 * @throws RemoteException When the EJB connection is affected.
	 * @throws MetaDataException When there is a problem in retrieving the meta data of the table.
	 */

	List searchRelatedData(HashMap tableMap, List words, List categInfo)
	throws DataAccessException,RemoteException,MetaDataException{
		long startTime = System.currentTimeMillis();
		Object[] argArray2 = {tableMap,words};
		logger.log(Level.FINER,"The input for searchRelatedData is {0} and {1}",argArray2); //No I18N
		//Used to store the word against the tables map which contains the word and the base tables in which the word is contained.
		HashMap wordMap = new HashMap();
		//Used to contain only those column values which have more than one search word present in it.
		//The key is the table name and the corresponding value is a map containing mapping of column and value against word.
		//i.e (tablename->columnName->word->List of values).
		HashMap newMap = getModifiedMap(tableMap,words);
		Object[] argArray3 = {newMap};
		logger.log(Level.FINER,"The modified map created is {0}",argArray3); //No I18N
		//Iterates over the number of words
		for(int j=0;j<words.size();j++){
			String word = (String)words.get(j);
			List tables = new ArrayList();
			//Iterates over the modified map and finds out the tables that contains the current word
			Iterator it = newMap.keySet().iterator();
			while(it.hasNext())
			{
				String tableName = (String)it.next();
				List tableDetails = (List)tdMap.get(tableName);
				// Table details are read from the index once and kept in tdMap for later words and
				// calls. tdMap must have been given through setTableDetails first.
				if(tableDetails==null)
				{
					tableDetails = indexInfo.getTableDetails(appId,tableName);
					tdMap.put(tableName,tableDetails);
					Object argArray4[] = {tdMap};
					logger.log(Level.FINEST,"The tdMap created is {0}",argArray4);
				}
				// The second element of the table details is used as the unique columns, and
				// tables with none are left out of the search.
				List uCols = (List)tableDetails.get(1);

				Object[] argArray = {tableName,tableDetails};
				logger.log(Level.FINEST,"The table details for table {0} is {1}",argArray); //No I18N
				Object[] argArray1 = {uCols};
				logger.log(Level.FINEST,"The ucols got is {0}",argArray1); //No I18N
				//Checks if the table contains any unique column. If yes only then it will process the table.
				if(uCols.size()>0)
				{
					HashMap cvMap = (HashMap)newMap.get(tableName);
					Object[] argArray5 = {tableName,cvMap};
					logger.log(Level.FINEST,"The cvmap got for table {0} is {1}",argArray5);
					// newMap's inner map is keyed by word, so this tests whether the table holds a
					// value with this word.
					if(cvMap.get(word)!=null)
					{
						tables.add(tableName);
					}
				}
			}
			wordMap.put(word,tables);
			Object[] argArray6 = {wordMap};
			logger.log(Level.FINE,"The updated wordMap is {0}",argArray6);
		}
		Object[] argArray7 = {wordMap};
		logger.log(Level.FINE,"The Word Map constructed from the tableMap is {0}",argArray7); //No I18N

		//Gets the relationship info from the system tables
		DataObject dao = indexInfo.loadRelationshipInfo(appId);
		//Group the DestTables foreach table
		HashMap originTablesMap = groupDestTables(dao);
		//Finds out the Dominant table exists among all the tables contained in the word map, kept to the category's tables
		List unionList = SearchUtil.getTablesToProcess(findTheUnion(wordMap),categInfo);
		Object[] argArray8 = {unionList};
		logger.log(Level.FINEST,"The Union List formed is {0} ",argArray8);
		//Give the tables for which the Dominant table is the origin table.
		HashMap relTablesMap = indexInfo.getRelatedTables(dao,unionList);
		//Contains the list of type TableOutput which will be returned from this method.
		ArrayList tos = new ArrayList();
		//Used to find the join that has been processed till now
		List joinTablesList = new ArrayList();
		// Each dominant table is tried as a main table. joinTablesList is shared by all of them,
		// so a table set joined once is not joined again for a later main table.
		for(int i = 0; i< unionList.size(); i++){
			//Used to store the Word Vs tables map for the table currently being processed by the Union List
			HashMap resultMap = new HashMap();
			String tableName = (String)unionList.get(i);
			Object[] argArray9 = {tableName};
			logger.log(Level.FINER,"The table from union list currently processed is {0}",argArray9); //No I18N
			//Gets the list of related tables to the tables currently being processed
			List relTabs = (List)relTablesMap.get(tableName);
			//Finds the tables to process based on the category selected by the user
			List relatedTables = SearchUtil.getTablesToProcess(relTabs,categInfo);
			if(relatedTables==null)
			{
				relatedTables = new ArrayList();
			}
			// The main table is added to its own related tables so that words found in it count as
			// well.
			relatedTables.add(tableName);
			Object[] argArray10 = {tableName,relatedTables};
			logger.log(Level.FINER,"Related tables of table {0} are {1}",argArray10);
			//Iterates through all the words and finds out if there is any common table available in both the table and word.
			for(Iterator keyItr=wordMap.keySet().iterator();keyItr.hasNext();)
			{
				String word = (String)keyItr.next();
				List currList = (List)wordMap.get(word);
				List common = checkIfMatches(relatedTables,currList);
				//If no common table exists, stops the processing
				if(common.size()==0)
				{
					// Stopping at the first word with no common table leaves resultMap smaller
					// than words, so the size check below skips this table. Duplicate words in the
					// input collapse to one key of wordMap, and that check can then not pass.
					break;
				}
				resultMap.put(word,common);
				Object[] argArray11 = {word,common};
				logger.log(Level.FINE,"The common tables for word {0} is {1}",argArray11); //No I18N
			}
			Object[] argArray12 = {resultMap};
			logger.log(Level.FINE,"The resultant word against tables map is {0}",argArray12);

			//Check if all the words are present in this mapping
			if(resultMap.size()==words.size()){
				List inputTables = relatedTables;
				// At most the first 25 related tables are joined. Above 25 a copy is used, so
				// later changes do not reach relatedTables; at 25 or fewer inputTables is
				// relatedTables itself. The main table was appended last, so with more than 25 it
				// is not among those kept.
				if(relatedTables.size()>25)
				{
					inputTables = new ArrayList(relatedTables.subList(0,25));
				}
				else
				{
					inputTables = relatedTables;
				}
				
				//Finds all the tables that contains all the search words
				List tables = joinAllTables(resultMap);
				Object[] argArray20 = {tables,tableName};
				logger.log(Level.FINEST,"Tables currently processed are {0} for the main table {1}",argArray20);
				//Stores the input for the join which includes only the tables selected by user
				HashMap inputForJoin = new HashMap();
				for(int k=0;k<tables.size();k++){
					String tName = (String)tables.get(k);
					//The map containing mapping done by the user for the parent map. So this would contain only
					//the tables mapped by the user
					HashMap cvMap = (HashMap)newMap.get(tName);
					if(cvMap!=null)
					{
						inputForJoin.put(tName,cvMap);
					}
				}
				//More than one table is required for join
				if(inputForJoin.size()>1)
				{
					// Null means this set of tables was already joined for an earlier main table
					// in this search, or no join conditions link it.
					List joins = getJoinQuery(originTablesMap, joinTablesList, inputForJoin, inputTables);
					if(joins==null)
					{
						//The join was already processed or no join conditions exist
						continue;
					}
					// With searchAll true every word must match in at least one of its columns.
					joins = fillCriteria(inputForJoin,joins,true);
					for(int index=0;index<joins.size();index++)
					{
						SelectQuery joinQuery = (SelectQuery)joins.get(index);
						Object[] argArray13 = {joinQuery};
						logger.log(Level.FINEST,"Join query obtained is {0}",argArray13); //No I18N
						if(joinQuery!=null){
							List tds = (List)tdMap.get(tableName);
							if(tds==null)
							{
								tds = indexInfo.getTableDetails(appId,tableName);
								tdMap.put(tableName,tds);
								Object[] argArray15 = {tdMap};
								logger.log(Level.FINEST,"The tdMap created at end is {0}",argArray15);
							}
							TableOutput tOut = new TableOutput(tableName,tds);
							//Removes the main table when setting the related tables
							inputTables.remove(tableName);
							tOut.setRelatedTables(inputTables);
							tOut.setSearchWords(words);
							tOut.setQuery(joinQuery);
							tos.add(tOut);
						}
					}
				}
			}
		}
		SearchUtil.printTime("searchRelatedData",startTime);
		// An empty result is returned as null, not as an empty list.
		if(tos.size()==0)
		{
			return null;
		}
		else
		{
			return tos;
		}
	}

	/**
	 * Finds out the union of all the tables that contains the word and
	 * returns the dominant tables among them.
	 *
	 * @param wordMap Map which contains the search word vs table name mapping.
	 * @return List of dominant tables among the union tables.
	 * @throws DataAccessException When there is any persistence problem.
	 * @throws RemoteException When the EJB connection is affected.
	 */

	private List findTheUnion(HashMap wordMap)
	throws DataAccessException,RemoteException{
		long startTime = System.currentTimeMillis();
		// Table names are merged without duplicates, in the order first met, before the dominant
		// tables are picked, e.g. [T1, T2] and [T2, T3] give [T1, T2, T3].
		List unionList = new ArrayList();
		for(Iterator itr=wordMap.keySet().iterator();itr.hasNext();)
		{
			Object key = itr.next();
			List tableNames = (List)wordMap.get(key);
			for(int i=0;i<tableNames.size();i++)
			{
				String tableName = (String)tableNames.get(i);
				if(!unionList.contains(tableName))
				{
					unionList.add(tableName);
				}
			}
		}
		Object[] argArray = {unionList};
		logger.log(Level.FINEST,"Finding the dominant tables for {0}",argArray);
		List retList = SearchUtil.findDominantTable(unionList,true);
		Object[] argArray1 = {retList};
		logger.log(Level.FINEST,"The dominant table list is {0}",argArray1);
		SearchUtil.printTime("findTheUnion",startTime);
		return retList;
	}

	/**
	 * Removes the mappings from the given map that contains only one
	 * word.
	 *
	 * @param tableMap Map containing column values that contains any of the search
	 * 				   text.
	 * @return newMap Map that contains mapping for column values that contains all
	 * 				  the search text.
	 * @param words List of words obtained by tokenizing the user input.
	 */

	private HashMap getModifiedMap(HashMap tableMap,List words)
	{
		// Tables with no column map, or for which groupWords keeps nothing, are left out, so only
		// tables holding a grouped match reach the join step.
		Iterator keys = tableMap.keySet().iterator();
		HashMap newMap = new HashMap();
		while(keys.hasNext())
		{
			String tableName = (String)keys.next();
			HashMap cvMap = (HashMap)tableMap.get(tableName);
			if(cvMap==null)
			{
				continue;
			}
			//Group the words such that only the column values that contains more than one searched word will be added.
			HashMap modified = SearchUtil.groupWords(cvMap,words,delimiter);
			if(modified.size()!=0)
			{
				newMap.put(tableName,modified);
			}
		}
		return newMap;
	}

	/**
	 * For the given word vs table mapping, iterates through all the given words
	 * and joins the tables that exist for all these words.
	 * @param resultMap Map containing word vs tables mapping.
	 * @return List containing the tables containing all the search words.
	 */

	private List joinAllTables(HashMap resultMap)
	{
		// The HashSet removes tables shared by several words, and the order of the returned list
		// is not fixed.
		HashSet tables = new HashSet();
		Iterator it = resultMap.keySet().iterator();
		while(it.hasNext())
		{
			String word = (String)it.next();
			List wTables = (List)resultMap.get(word);
			tables.addAll(wTables);
		}
		return new ArrayList(tables);
	}

	/**
	 * Formats the obtained data after removing the common tables for the search
	 * words and retrieves the number of occurrences of each search words to build
	 * the criteria for the select query.
	 *
	 * @param inputForJoin Map containing the column values which contains only the search words.
	 * @return formatList List containing the formatted search words and its related column names.
	 */

	private List formatData(HashMap inputForJoin){
		long startTime = System.currentTimeMillis();

		// Returns [words ordered by SearchUtil.sortInteger on their ranks, word to Column list].
		// Null input gives null, which fillCriteria takes as leaving the queries unchanged.
		if(inputForJoin==null)
		{
			return null;
		}
		List words = new ArrayList();
		List ranks = new ArrayList();
		HashMap wordToTableInfo = new HashMap();
		for(Iterator itr=inputForJoin.keySet().iterator();itr.hasNext();)
		{
			String tableName = (String)itr.next();
			// Occurrence keys are "appId.table", e.g. application 5 and table Orders give
			// "5.Orders". setApplicationId and setWordOccurrences must have been called, and each
			// table needs an entry.
			String key = new StringBuffer().append(appStr).append(".").append(tableName).toString(); //No I18N
			Object[] argArray5 = {key};
			logger.log(Level.FINEST,"Key formed in formatData is {0}",argArray5);
			//The Map containing the word vs number of occurrences mapping
			HashMap wcMap = (HashMap)wordOccurMap.get(key);
			Iterator keyIt = wcMap.keySet().iterator();
			while(keyIt.hasNext()){
				String keyWord = (String)keyIt.next();
				int index = words.indexOf(keyWord);
				if(index==-1){
					words.add(keyWord);
					Integer rank = (Integer)wcMap.get(keyWord);
					ranks.add(rank);
				}
				else{
					// A word met in several tables has its counts summed, e.g. 3 in one table and
					// 2 in another give rank 5.
					Integer oldRank = (Integer)ranks.get(index);
					Integer rank = (Integer)wcMap.get(keyWord);
					rank = new Integer(rank.intValue()+oldRank.intValue());
					ranks.set(index,rank);
				}
			}
			//The map containing the word vs column value mapping
			HashMap cvMap = (HashMap)inputForJoin.get(tableName);
			Iterator colItr = cvMap.keySet().iterator();
			while(colItr.hasNext())
			{
				String word = (String)colItr.next();
				List cols = (List)cvMap.get(word);
				// Columns from every table holding the word go into one list, so the criteria for
				// a word look in all of them.
				if(wordToTableInfo.get(word)!=null){
					List tableInfo = (List)wordToTableInfo.get(word);
					for(int i=0;i<cols.size();i++){
						tableInfo.add(new Column(tableName,(String)cols.get(i)));
					}
					wordToTableInfo.put(word,tableInfo);
				}
				else
				{
					List tableInfo = new ArrayList();
					for(int i=0;i<cols.size();i++){
						tableInfo.add(new Column(tableName,(String)cols.get(i)));
					}
					wordToTableInfo.put(word,tableInfo);
				}
			}
		}
		Object argArray2[] = {inputForJoin,words,ranks};
		logger.log(Level.FINER,"Words and Ranks for input {0} are {1} and {2} ",argArray2);
		List sortedWords = SearchUtil.sortInteger(words,ranks);
		Object[] argArray3 = {sortedWords};
		logger.log(Level.FINER,"Sorted words are {0}",argArray3);
		List formatList = new ArrayList();
		formatList.add(sortedWords);
		formatList.add(wordToTableInfo);
		SearchUtil.printTime("formatData",startTime);
		return formatList;
	}

	/**
	 * Finds the join condition for the given tables. Uses the join conditions provided in the search system table,joincondition
	 * to obtain the join columns for the tables. For tables for which join conditions cannot be
	 * found are ignored. Obtains all possible join conditions and returns a list containing all possible
	 * select queries.
	 *
	 * @param originTablesMap Map containing mapping of all the origin tables and their associated dependent tables.
	 * @param joinTablesList List containing the joins that have been processed till now.
	 * @param inputForJoin Map containing the tables that must be present in the criteria.
	 * @param otherTables List of related tables to be included in the join.
	 * @return selQueryList List containing the various select queries for each join condition, or null if the
	 * 					   join was already processed or no join conditions exist.
	 * @throws DataAccessException When there is any persistence problem.
	 * @throws RemoteException When the EJB connection is affected.
	 * @throws MetaDataException When there is a problem in retrieving the meta data of the table.
	 */

	List getJoinQuery(HashMap originTablesMap,List joinTablesList, HashMap inputForJoin, List otherTables)
	throws DataAccessException,RemoteException,MetaDataException
	{
		long startTime = System.currentTimeMillis();
		Object[] argArray10 = {inputForJoin,otherTables};
		logger.log(Level.FINEST,"Inside getJoinQuery : inputForJoin is {0} and otherTables are {1} ",argArray10);
		List selectTables = new ArrayList();
		List criteriaTables = new ArrayList();
		if(inputForJoin!=null)
		{
			Iterator keys = inputForJoin.keySet().iterator();
			while(keys.hasNext())
			{
				String tableName = (String)keys.next();

				criteriaTables.add(tableName);
				// Each criteria table is moved to the front of otherTables, changing the caller's
				// list in place. searchRelatedData passes relatedTables itself when it has 25 or
				// fewer entries, so that list is reordered too.
				otherTables.remove(tableName);
				otherTables.add(0,tableName);
			}
		}

		selectTables.addAll(otherTables);
		Object[] argArray12 = {criteriaTables,selectTables};
		logger.log(Level.FINEST,"Tables in criteria are {0} and the select tables are {1}",argArray12);
		Object[] sortedList = selectTables.toArray();
		// The key is built from the sorted names, so the same set of tables in any order gives one
		// key, e.g. [B, A] and [A, B] both give "A B ".
		Arrays.sort(sortedList);
		String joinTablesString = "";
		for(int index=0;index<sortedList.length;index++)
		{
			joinTablesString = new StringBuffer().append(joinTablesString).append(sortedList[index]).append(" ").toString();
		}
		//Checks if this join has already happened
		Object[] argArray = {joinTablesString};
		logger.log(Level.FINEST,"Join string formed is {0}",argArray);
		if(joinTablesList.contains(joinTablesString))
		{
			logger.log(Level.FINEST,"Join already processed for {0}",joinTablesString);
			return null;
		}
		//Adds the join processed for future use
		joinTablesList.add(joinTablesString);
		// The tables are passed in their criteria-first order, not sorted by row count.
		Object[] argArray2 = {selectTables,selectTables};
		logger.log(Level.FINEST,"Sorted tables are {0} for tables {1}",argArray2);

		List joinConditionsList = indexInfo.getJoinConditions(originTablesMap,selectTables);
		List selQueryList = new ArrayList();

		// Several tables with no condition linking them give no query at all. A lone table is
		// queried by itself with its sort column, and the loops below then have nothing to do.
		if(joinConditionsList.size()==0 && selectTables.size()!=1)
		{
			Object[] argArray3 = {selectTables};
			logger.log(Level.FINEST,"No join conditions exist for IF {0}",argArray3);
			return null;
		}
		else if(joinConditionsList.size()==0&& selectTables.size()==1)
		{
			Object[] argArray4 = {selectTables};
			logger.log(Level.FINEST,"No join conditions exist for ELSE IF {0}",argArray4);
			String tName = (String)selectTables.get(0);
			SelectQuery query = new SelectQueryImpl(new Table(tName));
			//Used to sort the rows in the Table based on the sort details or a timestamp column
			query = addSortColumn(tName,query);
			selQueryList.add(query);
		}
		for(int index = 0; index<joinConditionsList.size();index++){
			List joinConditions = (List)joinConditionsList.get(index);
			int moveIndex = 0;
			for(int subInd=0;subInd<joinConditions.size();subInd++)
			{
				String[] joinInfo = (String[])joinConditions.get(subInd);
				// Each String[] is laid out as {base table, base column, ref table, ref column},
				// as read by getJoinColumns.
				String baseTable = joinInfo[0];
				String refTable = joinInfo[2];
				if(criteriaTables.contains(baseTable)||criteriaTables.contains(refTable))
				{
					moveIndex = subInd;
					break;
				}
			}
			// The first condition that touches a criteria table is moved to the front, so the
			// query is rooted at or next to a table carrying search criteria. If none touches one,
			// index 0 stays first. The lists from getJoinConditions are changed in place.
			Object member = joinConditions.remove(moveIndex);
			joinConditions.add(0,member);
			joinConditionsList.set(index,joinConditions);
		}

		Object[] argArray14 ={new Integer(joinConditionsList.size())};
		logger.log(Level.FINER,"The join conditions list size is {0}",argArray14);
		// Each condition set yields at most one query, and addedList and joinedList start empty
		// for each.
		for(int index = 0; index<joinConditionsList.size();index++){
			SelectQuery query = null;
			int size = selectTables.size();
			List joinedList = new ArrayList();
			//Contains the list of all the tables which has been included in the Join
			List addedList = new ArrayList();
			List joinConditions = (List)joinConditionsList.get(index);
			Object[] argArray11 = {new Integer(joinConditions.size())};
			logger.log(Level.FINEST,"The join conditions size is {0}",argArray11);
			if(size!=1){
				//Counts the conditions tried, so that conditions that can never join end the loop.
				int noOfTimes = 0;
				int jcSize = joinConditions.size();

				// Conditions whose tables are both still outside the query are moved to the end of
				// the list and i is stepped back, so the condition that shifts into slot i is
				// tried next. i only moves past a slot when the condition there is not deferred,
				// and the loop stops once i reaches jcSize, or once more than jcSize * jcSize
				// conditions were tried: then the deferred ones form a group apart from the query.
				for(int i=0;i<jcSize;i++){
					noOfTimes++;
					Object[] argArray18 = {new Integer(i),new Integer(noOfTimes)};
					logger.log(Level.INFO,"The values of i is {0} and noOfTimes is {1}",argArray18);
					String[] joinInfo = (String[])joinConditions.get(i);

					String baseTable = joinInfo[0];
					boolean joinExist = false;
					String refTable = joinInfo[2];

					Object[] argArray13 = {baseTable,refTable};
					logger.log(Level.FINEST,"Base and Reference table currently processed is {0} and {1}",argArray13);
					String forward = new StringBuffer().append(baseTable).append(".").append(refTable).toString();
					String reverse = new StringBuffer().append(refTable).append(".").append(baseTable).toString();
					// Keys are "base.ref", e.g. Orders.Items and Items.Orders name the same pair
					// of tables.
					if(!joinedList.contains(forward)&&!joinedList.contains(reverse))
					{
						List joinColumns = getJoinColumns(joinConditions,baseTable,refTable);
						if(joinColumns!=null)
						{
							//Create the SelectQuery Object
							if(query==null){
								// The first usable condition's base table becomes the query's
								// table. Sort columns come from the first criteria table that
								// yields any, and the rest are not asked.
								query = new SelectQueryImpl(new Table(baseTable));
								for(int s=0;s<criteriaTables.size() ;s++)
								{
									query = addSortColumn((String)criteriaTables.get(s),query);
									List  sortColumns = query.getSortColumns();
									if(sortColumns!=null && sortColumns.size()>0 )
									{
										break;
									}
								}
								Object[] argArray1 = {baseTable};
								logger.log(Level.FINEST,"Query constructed with the baseTable as {0}",argArray1); //No I18N
								addedList.add(baseTable);
							}
							// Only the ref side is already in the query, so the pair is turned
							// round. The column arrays are swapped with the tables so base and ref
							// columns stay paired, and the join always grows the query from a
							// table it already holds.
							if(!addedList.contains(baseTable) && addedList.contains(refTable))
							{
								String tempTable = baseTable;
								baseTable = refTable;
								refTable = tempTable;

								String[] tempCols = (String[])joinColumns.get(0);
								joinColumns.set(0,joinColumns.get(1));
								joinColumns.set(1,tempCols);
								logger.log(Level.FINEST,"Base and Reference table swapped"); //No I18N
							}
							// Both tables are already in the query, and joining again would add
							// the ref table a second time.
							if(addedList.contains(refTable))
							{
								continue;
							}
							else if(!addedList.contains(baseTable))
							{
								//Neither table is joined yet, so this condition is moved to the end and retried later
								Object[] argArray5 = {new Integer(noOfTimes),new Integer(jcSize)};
								logger.log(Level.FINEST,"The values compared are {0} and {1}",argArray5);
								if(noOfTimes > jcSize * jcSize) break;
								joinConditions.remove(i);
								i--;
								joinConditions.add(joinInfo);
								continue;
							}
							else
							{
								//The columns list present at 0th position is the base cols and the list is at 1st position is the refCols
								try{
									// A join that cannot be added is only logged. The ref table
									// stays out of addedList, and the check after the loop drops
									// the query if this left a criteria table out.
									query.addJoin(new Join(baseTable,refTable,(String[])joinColumns.get(0),(String[])joinColumns.get(1),1));

									Object[] argArray6 = {baseTable,refTable};
									logger.log(Level.FINEST,"Adding join with base table {0}, ref table {1}",argArray6);
									String baseCols[] = (String[])joinColumns.get(0);
									String refCols[] = (String[])joinColumns.get(1);
									for(int ii=0;ii<baseCols.length;ii++)
									{
										Object[] argArray16 = {baseCols[ii],refCols[ii]};
										logger.log(Level.FINEST,"Base Cols {0}, RefCols {1}",argArray16);
									}
									addedList.add(refTable);
									joinExist = true;
									// Only the forward key is recorded, but the check above tests
									// both directions, so a joined A.B also blocks a later B.A
									// condition.
									joinedList.add(forward);
								}catch(Exception ex){
									Object[] argArray7 = {baseTable,refTable};
									logger.log(Level.FINEST,"Cannot Add the Join {0},{1}",argArray7);
									String baseCols[] = (String[])joinColumns.get(0);
									String refCols[] = (String[])joinColumns.get(1);
									for(int ii=0;ii<baseCols.length;ii++)
									{
										Object[] argArray17 = {baseCols[ii],refCols[ii]};
										logger.log(Level.FINEST,"Exception for Base Cols {0}, RefCols {1}",argArray17);
									}
									Object[] argArray8 = {query};
									logger.log(Level.FINEST,"Exception: The query formed till now is {0}",argArray8);
								}
							}
						}
						if(!joinExist){
							Object[] argArray9 = {baseTable};
							logger.log(Level.FINEST,"No join exist for {0}",argArray9);
						}
					}
					else
					{
						joinExist = true;
					}
				}
				Object[] argArray15 = {query};
				logger.log(Level.FINEST,"The  query formed is .......{0}",argArray15);
				// A query is kept only if every criteria table made it into the join, since
				// fillCriteria places conditions on columns of all of them.
				if(query!=null){
					//Every table in inputfor join should be included
					List tableList = query.getTableList();
					List tableNamesList = new ArrayList();
					for(int t=0;t<tableList.size();t++)
					{
						Table table = (Table)tableList.get(t);
						tableNamesList.add(table.getTableName());
					}
					boolean allExist = true;
					for(int c=0;c<criteriaTables.size();c++)
					{
						String cTable = (String)criteriaTables.get(c);
						if(!tableNamesList.contains(cTable))
						{
							allExist = false;
							break;
						}
					}
					if(allExist)
					{
						selQueryList.add(query);
					}
				}
				Object[] argArray19 = {Integer.toString(selQueryList.size())};
				logger.log(Level.FINEST,"The size of the select query list from the inner loop is {0}",argArray19);
			}//Else part means Only one Table exists in the list SelectTables
			else{
				// A single select table is queried on its own, here without the sort column added
				// in the no-condition case above.
				query = new SelectQueryImpl(new Table((String)selectTables.get(0)));
				selQueryList.add(query);
			}
		}//End of the outer for loop
		SearchUtil.printTime("getJoinQuery",startTime);
		return selQueryList;
	}

	/**
	 * Sorts the given tables in descending order of the number of rows present in them.
	 * @param selectTables List of table names to sort
	 * @return List of the sorted table names
	 */

	private List sortTables(List selectTables) throws DataAccessException,RemoteException
	{
		// Orders tables by NUMBEROFROWS, largest first, using the rows getTableRanks returns under
		// "appId.table" keys.
		int size = selectTables.size();
		HashMap tableRowMap = indexInfo.getTableRanks(appId,selectTables);
		List sortedTables = new ArrayList();
		List numRowsList = new ArrayList();
		for(int i=0;i<size;i++)
		{
			String tableName = (String)selectTables.get(i);
			String key = new StringBuffer().append(appStr).append(".").append(tableName).toString(); //No I18N
			Row row = (Row)tableRowMap.get(key);
			long numRows = ((Long)row.get("NUMBEROFROWS")).intValue(); //No I18N
			sortAndInsert(tableName,numRows,sortedTables,numRowsList);
		}
		return sortedTables;
	}

	/**
	 * Inserts the tablename and its number of rows to the given list by sorting
	 * the table name based on the number of rows present in it.
	 * @param tableName Name of the table to insert
	 * @param numRows Number of rows present in the table
	 * @param tables List of table names sorted so far
	 * @param nrList List of the row counts for the sorted table names
	 */

	private void sortAndInsert(String tableName,long numRows,List tables,List nrList)
	{
		// Inserts before the first smaller count, so equal counts keep arrival order, e.g. A=10,
		// B=30, C=30 gives B, C, A. tables and nrList stay parallel.
		boolean inserted = false;
		//sort the tableName
		int size = nrList.size();
		for(int i=0;i<size;i++)
		{
			long tempRows = ((Long)nrList.get(i)).longValue();
			if(numRows>tempRows)
			{
				nrList.add(i,(new Long(numRows)));
				tables.add(i,tableName);
				inserted = true;
				break;
			}
		}
		if(!inserted)
		{
			nrList.add((new Long(numRows)));
			tables.add(tableName);
		}
	}

	/**
	 * Used to sort the data retrieved from the table based upon the sort details
	 * configured for the table, or else on its first timestamp column.
	 *
	 * @param baseTable String containing the name of the table whose select query is to be built.
	 * @param query Select query which is to be built
	 * @throws DataAccessException When there is any persistence problem
	 * @throws MetaDataException When there is any problem regarding the metadata.
	 */

	private SelectQuery addSortColumn(String baseTable,SelectQuery query)
	throws DataAccessException,MetaDataException
	{
		long startTime = System.currentTimeMillis();
		// Configured sort columns for the table come first. Without any, the first TIMESTAMP
		// column in column order is sorted descending, and a table with neither gets no sort. sdDO
		// must have been set through setSortDetails.
		Criteria criteria = new Criteria(new Column("SearchSortTable",3),baseTable,0); //No I18N
		Iterator sdIt = sdDO.getRows("SearchSortTable",criteria); //No I18N
		if(sdIt.hasNext())
		{
			Row sortRow = (Row)sdIt.next();
			Criteria sortColumn = new Criteria(new Column("SearchSortColumn",1),sortRow.get("SSORTID"),0); //No I18N
			Iterator scIt = sdDO.getRows("SearchSortColumn",sortColumn); //No I18N
			while(scIt.hasNext())
			{
				Row scRow = (Row)scIt.next();
				String columnName = (String)scRow.get("COLUMNNAME"); //No I18N
				boolean isAscending = ((Boolean)scRow.get("ISASCENDING")).booleanValue(); //No I18N
				SortColumn sc = new SortColumn(new Column(baseTable,columnName),isAscending);
				query.addSortColumn(sc);
				Object[] argArray1 = {sc,baseTable};
				logger.log(Level.FINEST,"Sort column {0} added for Table {1}",argArray1); //No I18N
			}
		}
		else//No sort details available.
		{
			//Retrieves the list of columns from the base table.
			TableDefinition td = (TableDefinition)tdefMap.get(baseTable);
			if(td==null)
			{
				// Metadata is read from the searched data source, then the thread is set back to
				// the index data source named in the index row.
				DBThreadLocal.set(dsName);
				td = MetaDataUtil.getTableDefinitionByName(baseTable);
				DBThreadLocal.set((String)SearchUtil.getIndexRow().get("INDEXDSNAME"));
				tdefMap.put(baseTable,td);
			}
			List colNames = td.getColumnNames();
			Object[] argArray2 = {baseTable,colNames};
			logger.log(Level.FINER,"The column names of Table {0} are {1}",argArray2); //No I18N
			for(int i=0;i<colNames.size();i++)
			{
				String colName = (String)colNames.get(i);
				Object[] argArray = {colName};
				logger.log(Level.FINER,"The columnName for which Type is obtained is {0}",argArray); //No I18N
				ColumnDefinition cdef = td.getColumnDefinitionByName(colName);
				int type = cdef.getSQLType();
				Object[] argArray7 = {new Integer(type)};
				logger.log(Level.FINER,"The type obtained is {0}",argArray7); //No I18N
				if(type==Types.TIMESTAMP)
				{
					//Needs to check the datatype only for the first time column that has TIMESTAMP as its datatype.
					SortColumn sc = new SortColumn(new Column(baseTable,colName),false);
					query.addSortColumn(sc);
					// Stops at the first TIMESTAMP column, so only one fallback sort column is
					// added.
					break;
				}
			}
		}
		SearchUtil.printTime("addSortColumn",startTime);
		return query;
	}

	/**
	 * Fills in the criteria to the list of Selectquery given.These criterias added to this select query are formed by using the
	 * search words and the columns in which the search words occur.
	 * @param inputForJoin Map containing table vs column vs value mapping.
	 * @param selQueryList List containing select query to which the criteria is to be appended.
	 * @param searchAll Whether all the search words must match.
	 * @throws MetaDataException When there is any problem in the metadata.
	 */

	public List fillCriteria(HashMap inputForJoin, List selQueryList, boolean searchAll)
	throws MetaDataException
	{
		// Delegates with exactMatch set to false.
		return fillCriteria(inputForJoin, selQueryList, searchAll, false);
	}

	/**
	 * Fills in the criteria to the list of Selectquery given.These criterias added to this select query are formed by using the
	 * search words and the columns in which the search words occur.
	 * @param inputForJoin Map containing table vs column vs value mapping.
	 * @param selQueryList List containing select query to which the criteria is to be appended.
	 * @param searchAll Whether all the search words must match.
	 * @throws MetaDataException When there is any problem in the metadata.
	 */

	public List fillCriteria(HashMap inputForJoin, List selQueryList, boolean searchAll, boolean exactMatch)
	throws MetaDataException
	{
		long startTime = System.currentTimeMillis();
		List formatList = formatData(inputForJoin);
		Object[] argArray8 = {formatList};
		logger.log(Level.FINER,"Formatted input map is {0}",argArray8); //No I18N
		// With no input the queries are returned as they are, without the user criteria either.
		if(formatList==null)
		{
			return selQueryList;
		}
		List sortedWords = (List)formatList.get(0);
		HashMap wordToTableInfo = (HashMap)formatList.get(1);
		Criteria allCriteria = null;
		for(int sw=0;sw<sortedWords.size();sw++){
			String word = (String)sortedWords.get(sw);
			List tableInfo = (List)wordToTableInfo.get(word);//Contains the columns in which the word occurs
			int infoSize = tableInfo.size();
			Criteria partialCriteria = null;//Temporary criteria used to combine as 'OR' condition
			String param = null;
			for(int index = 0; index<infoSize;index++){
				Column column = (Column)tableInfo.get(index);
				String tableName = column.getTableAlias();
				TableDefinition td = (TableDefinition)tdefMap.get(tableName);
				// Table definitions are read with the thread switched to dsName, then switched
				// back to the index data source, and are kept in tdefMap.
				if(td==null)
				{
					DBThreadLocal.set(dsName);
					td = MetaDataUtil.getTableDefinitionByName(tableName);
					DBThreadLocal.set((String)SearchUtil.getIndexRow().get("INDEXDSNAME"));
					tdefMap.put(tableName,td);
				}
				String columnName = column.getColumnName();
				ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
				String dType = cd.getDataType();
				// Text-like columns get a "*word*" pattern, e.g. red becomes *red*. BIGINT,
				// INTEGER, DOUBLE and FLOAT columns get the bare word.
				if(!dType.equals("BIGINT")&&!dType.equals("INTEGER")&&!dType.equals("DOUBLE")&&!dType.equals("FLOAT")) //No I18N
				{
					param = new StringBuffer().append("*").append(word).append("*").toString();
				}
				else
				{
					param = word;
				}
				// For one word the columns are ORed, so a match in any of them is enough.
				if(partialCriteria==null){
					partialCriteria = new Criteria(column,param,2,false);
				}
				else{
					partialCriteria = partialCriteria.or(new Criteria(column,param,2,false));
				}
			}//end of for(index)
			if(allCriteria==null){
				allCriteria = partialCriteria;
			}
			else{
				// Across words the parts are ANDed when searchAll is true and ORed otherwise.
				if(searchAll)
				{
					allCriteria = allCriteria.and(partialCriteria);
				}
				else
				{
					allCriteria = allCriteria.or(partialCriteria);
				}
			}
		}//End of for(sw)
		//Adds the extra criteria given by the user to the existing Criteria
		if(allCriteria==null&& gbCriteria!=null)
		{
			allCriteria = gbCriteria;
		}
		else if(gbCriteria!=null)
		{
			allCriteria = allCriteria.and(gbCriteria);
		}
		Object[] argArray3 = {allCriteria};
		logger.log(Level.FINEST,"Criteria formed is {0}",argArray3); //No I18N
		// Every query receives the same Criteria object.
		for(int index = 0; index<selQueryList.size(); index++){
			((SelectQuery)selQueryList.get(index)).setCriteria(allCriteria);
			Object argArray4[] = {selQueryList.get(index)};
			logger.log(Level.FINER,"Query Formed is {0}",argArray4); //No I18N
		}
		SearchUtil.printTime("fillCriteria",startTime);
		return selQueryList;
	}//End of fill criteria

	/**
	 * Finds the number of Unique table present in the List given.
	 * @param selectTables List containing table names.
	 * @return Number of unique tables.
	 */

	private int findNoOfUniqueTables(List selectTables){
		// Counts distinct names, e.g. [A, B, A] gives 2.
		List uniqueTables = new ArrayList();
		int size = selectTables.size();
		for(int i=0;i<size;i++)
		{
			String tableName = (String)selectTables.get(i);
			if(!uniqueTables.contains(tableName))
			{
				uniqueTables.add(tableName);
			}
		}
		return uniqueTables.size();
	}

	/**
	 * Finds out if any common tables exist between the relatedTables List containing related
	 * tables of a particular table and a list of tables for a particular search word.
	 *
	 * @param relatedTables : List of related tables of a table.
	 * @param currList : List of tables for a particular search word.
	 *
	 * @return common : List of tables which are common among the two lists.
	 */

	private List checkIfMatches(List relatedTables,List currList)
	{
		// Keeps relatedTables order and gives an empty list when nothing is shared.
		List common = new ArrayList();
		for(int i=0;i<relatedTables.size();i++)
		{
			String tableName = (String)relatedTables.get(i);
			if(currList.contains(tableName))
			{
				common.add(tableName);
			}
		}
		return common;
	}

	/**
	 * Finds all the Destination rows for all the tables
	 * which has origin as the table.
	 *
	 * @param dao DataObject object containing relationship info.
	 *
	 * @return HashMap containing the mapping of OriginTableName vs Fk vs List of DestRows.
	 */

	private HashMap groupDestTables(DataObject dao)
	throws DataAccessException
	{
		long startTime = System.currentTimeMillis();
		// Builds origin table to FKNAME to a list of RelationshipInfo rows, for the rows selected
		// by this criteria.
		Criteria cr = new Criteria(new Column("RelationshipInfo",8),new Integer(1),0);
		Iterator it = dao.getRows("RelationshipInfo",cr);
		HashMap map = new HashMap();
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			String fkDefName = (String)row.get("FKNAME"); //No I18N
			String oTable = (String)row.get("ORIGINTABLENAME"); //No I18N
			HashMap fkToDestRows = (HashMap)map.get(oTable);
			if(fkToDestRows==null)
			{
				fkToDestRows = new HashMap();
			}
			List destRows = (List)fkToDestRows.get(fkDefName);
			if(destRows==null)
			{
				destRows = new ArrayList();
			}
			destRows.add(row);
			fkToDestRows.put(fkDefName,destRows);
			map.put(oTable,fkToDestRows);
		}
		SearchUtil.printTime("groupDestTables",startTime);
		return map;
	}

	/**
	 * Retrieves the join columns from the join conditions list using the base and the reference tables.
	 * Iterates through the entire List. Checks if the any of the record contains the base table and the
	 * referance table. If yes, obtains the join columns of this tale and returns this information as
	 * a List.
	 *
	 * @param joinConditions List containing all the join condition between all tables contained in the list.
	 * @param baseTable Table which has the main column.
	 * @param refTable Table which has the reference column to the base table.
	 *
	 * @return joinCols List containing two String[] which has the primary key columns and refercing key columns.
	 */

	private List getJoinColumns(List joinConditions,String baseTable, String refTable)
	{
		long startTime = System.currentTimeMillis();
		List baseColumns = new ArrayList();
		List refColumns = new ArrayList();
		// Returns [base columns, ref columns] turned to the requested direction, whichever way a
		// condition is stored. Several conditions for one pair give multi-column joins, e.g. {A,
		// ID, B, A_ID} asked as base B, ref A gives [A_ID] and [ID].
		for(int i=0;i<joinConditions.size();i++)
		{
			String[] joinCondition = (String[])joinConditions.get(i);
			if(joinCondition[0].equals(baseTable) && joinCondition[2].equals(refTable))
			{
				baseColumns.add(joinCondition[1]);
				refColumns.add(joinCondition[3]);
			}
			else if(joinCondition[2].equals(baseTable) && joinCondition[0].equals(refTable))
			{
				baseColumns.add(joinCondition[3]);
				refColumns.add(joinCondition[1]);
			}
		}
		Object[] argArray3 = {baseTable,refTable};
		logger.log(Level.FINEST,"Base Table {0}, Ref Table {1}",argArray3); //No I18N
		// Null when no condition links the two tables.
		if(baseColumns.size()==0)
		{
			logger.log(Level.FINEST,"In baseCols size is Zero"); //No I18N
			SearchUtil.printTime("getJoinColumns",startTime);
			return null;
		}
		List joinCols = new ArrayList();
		Object[] argArray2 = {baseColumns,refColumns,baseTable,refTable};
		logger.log(Level.FINEST,"Join column obtained is {0},{1} for {2} and {3}",argArray2); //No I18N
		joinCols.add((String[])baseColumns.toArray(new String[baseColumns.size()]));
		joinCols.add((String[])refColumns.toArray(new String[refColumns.size()]));
		SearchUtil.printTime("getJoinColumns",startTime);
		return joinCols;
	}

}
