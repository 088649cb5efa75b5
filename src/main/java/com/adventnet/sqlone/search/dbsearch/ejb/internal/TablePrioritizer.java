/*
 * Ranks the search result table outputs of one data source. Each output gets a static weight from
 * stored table marks and a dynamic weight from word statistics. Callers first feed counts through
 * addWordInfo, addColumnInfo and addTotalCount, set the per-table word map with setTableMap, and
 * register the search words with getPartialWords. rankTableOutputs then reads all of this shared
 * state and walks each output's query criteria to collect table aliases, columns and searched
 * values. It sums several scores into the dynamic weight, stores both weights on the output and
 * returns the outputs in descending order of weight.
 */
package com.adventnet.sqlone.search.dbsearch.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbsearch.TableOutput;
import com.adventnet.sqlone.search.dbsearch.util.IndexInfoFetcher;
import com.adventnet.sqlone.search.dbsearch.util.SearchUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

class TablePrioritizer
{
    private Logger logger = Logger.getLogger(TablePrioritizer.class.getName());
    /**
     * Supplies the per-table rank rows that rankTableOutputs turns into the static weight.
     */
    private IndexInfoFetcher indexInfo = null;

    /**
     * Key is "appStr.tableName"; the value maps each word to its count summed over every
     * addWordInfo call.
     */
    private HashMap tabVsWordCountMap = new HashMap();
    /**
     * Maps appStr to a word-to-count map whose counts are summed across all tables of that data
     * source.
     */
    private HashMap dsVsWordCountMap = new HashMap();

    /**
     * Column id to total word count; it is the denominator in getWordDensityWeight.
     */
    private HashMap cidWordCountMap = new HashMap();
    /**
     * These three maps share keys of the form appStr.tableAlias.columnName, which getWordWeight
     * and getWordDensityWeight rebuild from query columns.
     */
    private HashMap columnTypeInfo = new HashMap();
    private HashMap wordCountMap = new HashMap();
    private HashMap cIdMap = new HashMap();
    private HashMap tableMap = null; // Holds appStr.tableName -> per-table map looked up by word
    private HashSet applicationIds = new HashSet();

    /**
     * Filled by getPartialWords, which also sets maxWeight to ten per word.
     */
    private List partialWords = new ArrayList();
    private List allWords = new ArrayList();
    private int maxWeight = 0;

    TablePrioritizer(IndexInfoFetcher indexInfo)
    {
	this.indexInfo = indexInfo;
    }

    void setTableMap(HashMap tMap)
    {
	tableMap = tMap;
        logger.log(Level.FINEST,"TableMap set in TP is {0}",tableMap);
    }
    
    /**
     * Repeated calls for one key replace the type and id but add the word counts, so counts 2 then
     * 3 leave 5.
     */
    void addColumnInfo(String key, Integer columnType, Long columnId, Integer wordCount)
    {
	columnTypeInfo.put(key,columnType);
	cIdMap.put(key,columnId);
	Integer wc = (Integer)wordCountMap.get(key);
	if(wc != null)
	{
	   wc = new Integer(wc.intValue() + wordCount.intValue());
	}
	else
	{
	    wc = wordCount;
	}
	wordCountMap.put(key,wc);
    }

    /**
     * Adds the count into both the data-source map and the table map. A word reported 2 then 3
     * times for one table holds 5 in both, while the data-source entry also sums over other
     * tables.
     */
    void addWordInfo(String appStr, String tableName, String word, Integer wordCount)
    {
	applicationIds.add(appStr);

	HashMap wcMap = (HashMap)dsVsWordCountMap.get(appStr);
	if(wcMap == null)
	{
	    wcMap = new HashMap();
	}

	Integer wc = (Integer)wcMap.get(word);
	if(wc != null)
	{
	    wc = new Integer(wordCount.intValue() + wc.intValue());
	}
	else
	{
	    wc = wordCount;
	}
	wcMap.put(word,wc);
	dsVsWordCountMap.put(appStr,wcMap);
	
	String key = appStr+"."+tableName;
	HashMap twcMap = (HashMap)tabVsWordCountMap.get(key);
	if(twcMap == null)
	{
	    twcMap = new HashMap();
	}

	Integer twc = (Integer)twcMap.get(word);
	if(twc != null)
	{
	    twc = new Integer(wordCount.intValue() + twc.intValue());
	}
	else
	{
	    twc = wordCount;
	}
	twcMap.put(word,twc);
	tabVsWordCountMap.put(key,twcMap);
    }

    /**
     * A later call for the same id replaces the earlier total.
     */
    void addTotalCount(Long columnId, Integer totalCount)
    {
	cidWordCountMap.put(columnId,totalCount);
    }

    
    /**
     * Returns the live map, so edits by the caller change the counts later read by getTables and
     * getTermWeight.
     */
    HashMap getWordOccurrences()
    {
	return tabVsWordCountMap;
    }


    // Replaces the word counts of the table by one entry for searchWord holding the smallest count
    void modifyWordOccurrencesMap(String appStr,String tableName,String searchWord)
    {
	// The key must already exist from addWordInfo, since wcMap is used without a null check.
	String key = appStr+"."+tableName;
	HashMap wcMap = (HashMap)tabVsWordCountMap.get(key);
	Iterator itr = wcMap.keySet().iterator();
	int min = 0;
	while(itr.hasNext())
	{
	    String word = (String)itr.next();
	    int rank = ((Integer)wcMap.get(word)).intValue();
	    // A min of zero means not yet set, so the next count read becomes the new minimum.
	    if(min == 0)
		min = rank;
	    else
		if(rank < min)
		    min = rank;
	}
	// The same inner map object is cleared and refilled, so any reference already held to it sees
	// the single entry.
	wcMap.clear();
	wcMap.put(searchWord,new Integer(min));
	tabVsWordCountMap.put(key,wcMap);
    }

    /**
     * Scans the words from last to first. Any word containing an asterisk has every asterisk
     * turned into a space, is trimmed and goes into both lists. For ["ab*","cd"], allWords becomes
     * ["cd","ab"], partialWords ["ab"] and maxWeight 20. The results stay in instance lists, so
     * this must run before rankTableOutputs.
     */
    List getPartialWords(List words)
    {
	// First populate AllWords
	int wSize = words.size();
	for(int i=wSize-1;i>=0;i--)
	{
	    String word = (String)words.get(i);
	    int index = word.indexOf("*");
	    if(index != -1)
	    {
		String pword = word.replace('*',' ').trim();
		partialWords.add(pword);
		allWords.add(pword);

	    }
	    else
		allWords.add(word);
	}
	maxWeight = allWords.size()*10;
	return partialWords;
    }

    /**
     * Copies the set, so the order follows the HashSet and changes to the list do not reach it.
     */
    List getApplicationIds()
    {
	return new ArrayList(applicationIds);
    }

    /**
     * Splits each key on dots. When the first token equals appStr, the second token is returned,
     * so the list follows the hash order of tabVsWordCountMap.
     */
    List getTables(String appStr)
    {
	List tables = new ArrayList();
	Iterator tblIt = tabVsWordCountMap.keySet().iterator();
	while(tblIt.hasNext())
	{
	    String key = (String)tblIt.next();
	    StringTokenizer tokenizer = new StringTokenizer(key,".");
	    if(appStr.equals(tokenizer.nextToken()) == true)
	    {
		tables.add(tokenizer.nextToken());
	    }
	}
	return tables;
    }

    /**
     * Looks up each table under appStr.tableName in the map given to setTableMap, so that call
     * must come first. Tables with no entry are left out, and the result is keyed by the bare
     * table name.
     */
    HashMap getTableMap(String appStr)
    {
	HashMap dstableMap = new HashMap();
	List tables = getTables(appStr);
        logger.log(Level.FINER,"Tables in DS {0} are {1}",new Object[] {appStr,tables});
	if(tables == null)
	{
	    return dstableMap;
	}
	int size = tables.size();
	for(int i=0;i<size;i++)
	{
	    String tableName = (String)tables.get(i);
	    String key = appStr+"."+tableName;
	    HashMap cvMap = (HashMap)tableMap.get(key);
	    if(cvMap != null)
	    {
		dstableMap.put ( tableName, cvMap );
	    }
	}
	return dstableMap;
    }
    
    /**
     * Weighs every output, then returns a new list in descending weight order.
     */
    List rankTableOutputs (Long appId, String appStr, List tableOutputs) throws 
                                              DataAccessException,CustomViewException,RemoteException
    {
	long startTime = System.currentTimeMillis();
	
	logger.log(Level.FINEST,"Column WordCounts available are {0}",wordCountMap);
	logger.log(Level.FINEST,"CIDMAP {0}",cIdMap);
	logger.log(Level.FINEST,"DataSource WordMap is {0}",dsVsWordCountMap);
	logger.log(Level.FINEST,"Table WordMap is {0}",tabVsWordCountMap);
	logger.log(Level.FINEST,"ColumnTypes available are {0}",columnTypeInfo);
	
	List tables = getTables(appStr);
        logger.log(Level.FINEST,"Ranking Tables {0} in DS {1}",new Object[] {tables,appStr});
	HashMap twMap = indexInfo.getTableRanks(appId,tables);
	// twMap must hold one entry per table of the data source; otherwise the input list comes back
	// unchanged with no weights set.
	if(twMap.size() != tables.size())
	{
            logger.log(Level.FINE,"Tableweights are not populated for DS {0}",appStr);
	    return tableOutputs;
	}
	
        logger.log(Level.FINEST,"TableRank Map obtained is {0}",twMap);
	
	HashMap dsTableMap = getTableMap(appStr);
	logger.log(Level.FINEST,"The TableMap for dataSource {0} is {1}",new Object[] {appStr,dsTableMap});
	logger.log(Level.FINEST,"Total words in CIDS are {0}",cidWordCountMap);
	logger.log(Level.FINEST,"All words and Partial Words are {0} and {1}",new Object[] {allWords,partialWords});
	
	int numTos = tableOutputs.size();
	for(int t=0;t<numTos;t++)
	{
	    TableOutput tOut = (TableOutput)tableOutputs.get(t);
            logger.log(Level.FINEST,"Started Weighing TableOutput {0}",tOut);

	    List toTables = getTablesFromTO(tOut);
	    ArrayList columns = new ArrayList();
	    ArrayList values = new ArrayList();
	    HashMap tableColMap = getTableVsColMap(tOut,columns,values);
	    logger.log(Level.FINE,"Tables in this TableOutput are {0}",toTables);
	    logger.log(Level.FINEST,"Columns and Values parsing the query are {0} and {1}",new Object[] {columns,values});
	    logger.log(Level.FINEST,"Table column Map parsing the query is {0}",tableColMap);

	    float dynamicWeight = 0;
	    // Adds the full maxWeight bonus when any partial word is a key in the word map of any
	    // table this output touches.
	    if(partialWords.size() > 0 && exactMatch(toTables,dsTableMap) == true)
	    {	    
		logger.log(Level.FINEST,"Tableoutput contains exactmatch of the partial word");
		dynamicWeight += maxWeight;
	    }
	    // Ten points for each search word found as a substring of any searched value.
	    int numWordsWt = 10 * getTableOutputWeight(values);
	    logger.log(Level.FINEST,"Table Output Weight obtained is {0}",new Integer(numWordsWt));
	    dynamicWeight += numWordsWt;

	    // Sum of the stored marks of the output's tables.
	    float staticWeight = getStaticWeight(appStr,toTables,twMap);
	    
	    logger.log(Level.FINEST,"The static weight obtained is {0}",new Float(staticWeight));

	    // Distance and term weights compare several values, so they apply only when the criteria
	    // hold at least two.
	    if(values.size() > 1)
	    {
		int distanceWt = getDistanceWeight(tableColMap,values);
		logger.log(Level.FINEST,"Distance weight obtained is {0}",new Integer(distanceWt));
		dynamicWeight += distanceWt;
	    }
	    
	    // Duplicate columns are dropped first, so a column used in several criteria adds its type
	    // weight and density only once.
	    ArrayList modColumns = getModifiedColumns(columns);
	    int columnWt = getWordWeight(appStr,modColumns);
	    logger.log(Level.FINEST,"Word Weight obtained is {0}",new Integer(columnWt));
	    dynamicWeight += columnWt;
	    
	    float wordDensity = getWordDensityWeight(appStr,modColumns,cidWordCountMap);
	    logger.log(Level.FINEST,"Word Density Weight obtained is {0}",new Float(wordDensity));
	    dynamicWeight += wordDensity;

	    if(values.size() > 1)
	    {
		float termWeight = getTermWeight(appStr,toTables,values);
		logger.log(Level.FINEST,"Term Weight obtained is {0}",new Float(termWeight));
		dynamicWeight += termWeight;
	    }
	    logger.log(Level.FINEST,"The dynamic weight obtained is {0}",new Float(dynamicWeight));

	    tOut.setWeights(staticWeight,dynamicWeight);
	}
        logger.log(Level.FINEST,"Number of TableOutputs to be sorted are {0}",new Integer(numTos));
	
	// Insertion sort into two parallel lists: marks holds the weights, indices the matching
	// positions in tableOutputs.
	List marks = new ArrayList();
	List indices = new ArrayList();
	// Sort TableOutputs
	for(int i=0;i<numTos;i++)
	{
	    TableOutput tOut = (TableOutput)tableOutputs.get(i);
	    float weight = tOut.getWeight();
	    sortAndInsert(i,weight,indices,marks);
	}
	
	logger.log(Level.FINE,"Sorted order of indices and their marks are {0} and {1}",new Object[] {indices,marks});

	// indices lists positions in descending weight, so this copies the outputs into that order.
	List rankedOutputs = new ArrayList(numTos);
	for(int i=0;i<numTos;i++)
	{
	    int index = ((Integer)indices.get(i)).intValue();
	    TableOutput tOut = (TableOutput)tableOutputs.get(index);
	    rankedOutputs.add(tOut);
	}

	SearchUtil.printTime("rankTableOutputs",startTime);
	return rankedOutputs;
    }

    /**
     * Duplicates are removed by Column equality, and the result follows the HashSet order rather
     * than the criteria order.
     */
    private ArrayList getModifiedColumns(List columns)
    {
	HashSet modColumns = new HashSet();
	for(int i=0;i<columns.size();i++)
	{
	    modColumns.add(columns.get(i));
	}
	return new ArrayList(modColumns);
    }

    // get weightage for all words( full and partial) in a tableoutput
    private int getTableOutputWeight(ArrayList values)
    {
	int size = values.size();
	int wsize = allWords.size();
	int numWordsPresent = 0;
	// The break counts each word at most once, however many values hold it. With allWords
	// ["cd","ab"] and values ["abc","x"], the result is 1.
	for(int i=0;i<wsize;i++)
	{
	    String word = (String)allWords.get(i);
	    for(int j=0;j<size;j++)
	    {
		String value = (String)values.get(j);
		int index = value.indexOf(word);
		if(index != -1)
		{
		    numWordsPresent ++;
		    break;
		}
	    }
	}
	return numWordsPresent;
    }
    
    /**
     * Copies every column id in cIdMap into an array sized to the map, in its iteration order.
     */
    private Long[] getColumnIds()
    {
	Long[] cids = new Long[cIdMap.size()];
	Iterator it = cIdMap.keySet().iterator();
	int i = 0;
	while(it.hasNext())
	{
	    String key = (String)it.next();
	    cids[i] = (Long)cIdMap.get(key);
	    i++;
	}
	return cids;
    }
    private float getTermWeight(String appStr,List toTables,ArrayList values)
    {
	// The data-source map for appStr and the word map of every table in toTables are dereferenced
	// unchecked, so all must exist. tableSum adds the value's counts over all tables of the
	// output.
	int size = values.size();
	HashMap wcMap = (HashMap)dsVsWordCountMap.get(appStr);
	float termWt = 0;
	for(int i=0;i<size;i++)
	{
	    String value = (String)values.get(i);
	    Integer wc = (Integer)wcMap.get(value);
	    int dbSum = 0,tableSum = 0;
	    if(wc != null)
		dbSum = wc.intValue();
	    int toTableCount = toTables.size();
	    for(int j=0;j<toTableCount;j++)
	    {
		String tableName = (String)toTables.get(j);
		String key = appStr+"."+tableName;
		HashMap twcMap = (HashMap)tabVsWordCountMap.get(key);
		Integer twc = (Integer)twcMap.get(value);
		if(twc != null)
		    tableSum += twc.intValue();
	    }
	    // Example: a value seen 4 times in the data source and 2 times in these tables adds (1/4)
	    // * (2/4) = 0.125. A value with no count in the data source, such as a group-by value, adds 0.
	    float termWeight = dbSum == 0 ? 0 : (1/(float)dbSum) * ((float)tableSum/dbSum);
	    termWt+= termWeight;
	}
	return termWt;
    }

    /**
     * Returns true at the first partial word found as a key in any table's map; tables with no map
     * are skipped.
     */
    private boolean exactMatch(List toTables,HashMap dsTableMap)
    {
	int pSize = partialWords.size();
	int size = toTables.size();
	for(int i=0;i<pSize;i++)
	{
	    String word = (String)partialWords.get(i);
	    for(int j=0;j<size;j++)
	    {
		String tableName = (String)toTables.get(j);
		HashMap cvMap = (HashMap)dsTableMap.get(tableName);
		if(cvMap != null && cvMap.containsKey(word) == true)
		    return true;
	    }
	}
	return false;
    }
    // toTables is the list of tables present in the tableoutput
    private float getStaticWeight(String appStr,List toTables,HashMap twMap)
    {
	// Every table alias of the output must have a row under appStr.tableName in twMap, read as a
	// Float TABLEMARKS. An output with no tables scores 0.
	float weight = 0;
	int numTables = toTables.size();
	for(int i=0;i<numTables;i++)
	{
	    String tableName = (String)toTables.get(i);
	    String key = appStr+"."+tableName;
	    Row twRow = (Row)twMap.get(key);
	    float mark = ((Float)twRow.get("TABLEMARKS")).floatValue();
	    weight += mark;
	}
	return weight;
    }
    // table column map is a map with key:TableName and value: Key->ColumName and value->ColumnValues List
    private int getDistanceWeight(HashMap tableToCols, ArrayList values)
    {
	// Returns 10 if one column of a table holds every searched value, else 5 if that table's
	// columns together hold them all, else 2. Tables are tried in map order, and the first one
	// that qualifies decides. With values ["a","b"] and columns X ["a"] and Y ["b"], no single
	// column matches but the union does, giving 5.
	Iterator itr  = tableToCols.keySet().iterator();
	while(itr.hasNext())
	{
	    String tableName = (String)itr.next();
	    HashMap colVsVal = (HashMap)tableToCols.get(tableName);
	    Iterator colItr = colVsVal.keySet().iterator();
	    while(colItr.hasNext())
	    {
		boolean sameCol = true;
		String colName = (String)colItr.next();
		List vals = (List)colVsVal.get(colName);
		for(int i=0;i<values.size();i++)
		{
		    String currVal = (String)values.get(i);
		    if(vals.contains(currVal) == false)
		    {
			sameCol = false;
			break;
		    }
		}
		if(sameCol == true)
		    return (10);
	    }
	    colItr = colVsVal.keySet().iterator();
	    List consolVal = new ArrayList();
	    while(colItr.hasNext())
	    {
		String colName = (String)colItr.next();
		List vals = (List)colVsVal.get(colName);
		consolVal.addAll(vals);
	    }
	    boolean sameTable = true;
	    for(int i=0;i<values.size();i++)
	    {
		String currVal = (String)values.get(i);
		if(consolVal.contains(currVal) == false)
		{
		    sameTable = false;
		    break;
		}
	    }
	    if(sameTable == true)
		return 5;
	}
	return 2;
    }
    private int getWordWeight(String appStr,ArrayList columns)
    {
	// Column types 1 to 5 weigh 1, 2, 4, 3 and 5. Any other type weighs 0, and columns with no
	// recorded type are skipped, so types 3 and 5 together give 9.
	int columnWt = 0;

	for(int i=0;i<columns.size();i++)
	{
	    Column column = (Column)columns.get(i);
	    String key = appStr+"."+column.getTableAlias()+"."+column.getColumnName();
	    Integer cType = (Integer)columnTypeInfo.get(key);
	    if(cType != null)
	    {
		int currWt = 0;
		switch(cType.intValue())
		{
		case 1:
		    currWt = 1;
		    break;
		case 2:
		    currWt = 2;
		    break;
		case 3:
		    currWt = 4;
		    break;
		case 4:
		    currWt = 3;
		    break;
		case 5:
		    currWt = 5;
		    break;
		}
		columnWt += currWt;
	    }
	}

	return columnWt;
    }

    private float getWordDensityWeight(String appStr,ArrayList columns,HashMap cidWordCountMap)
    {
	// For each column whose id has a total, adds its word count divided by that total, so 3 words
	// out of 12 add 0.25. Such a column must also have a word count from addColumnInfo. The
	// parameter shadows the field of the same name, which is what the caller passes.
	float wordDensity = 0;
	for(int i=0;i<columns.size();i++)
	{
	    Column column = (Column)columns.get(i);
	    String key = appStr+"."+column.getTableAlias()+"."+column.getColumnName();
	    Long cid = (Long)cIdMap.get(key);
	    Integer wordCount = (Integer)wordCountMap.get(key);
	    Integer totalCount = (Integer)cidWordCountMap.get(cid);
	    
	    if(totalCount != null)
	    {
		float ratio = wordCount.floatValue() / totalCount.floatValue();
		wordDensity += ratio;
	    }
	}
	return wordDensity;
    }

    private List getTablesFromTO(TableOutput tOut)
    {
	// Collects the distinct table aliases of the leaf criteria. A query without criteria yields an
	// empty list, so its static weight is 0.
	SelectQuery query = tOut.getQuery();
	Criteria criteria = query.getCriteria();
	if(criteria == null)
	{
	    return new ArrayList();
	}
	
	HashSet toTables = new HashSet();
	ArrayList columns = new ArrayList();
	getColumns(criteria,columns,null);
	int colSize = columns.size();
	for(int i=0;i<colSize;i++)
	{
	    Column column = (Column)columns.get(i);
	    toTables.add(column.getTableAlias());
	}
	return new ArrayList(toTables);
    }

    private ArrayList getColumns(Criteria criteria, ArrayList columns,ArrayList values)
    {
	// Walks the criteria tree depth first, left before right, and treats a node with neither child
	// as a leaf. Each leaf adds its column and, when values is not null, its value as a string
	// with asterisks turned to spaces and trimmed. This keeps columns and values index aligned.
	Criteria left = criteria.getLeftCriteria();
	Criteria right = criteria.getRightCriteria();
	if(left == null && right== null)
	{
	    columns.add(criteria.getColumn());
	    if(values != null)
	    {
		String value = criteria.getValue().toString().replace('*',' ').trim();
		values.add(value);
	    }
	    return columns;
	}
	columns = getColumns(left,columns,values);
	columns = getColumns(right,columns,values);
	return columns;
    }

    private HashMap getTableVsColMap(TableOutput tOut, ArrayList columns,ArrayList values)
    {
	// Fills the caller's columns and values lists as a side effect, relying on their index
	// alignment. Each value is then grouped under its table alias and column name, and repeated
	// values stay as separate entries.
	SelectQuery query = tOut.getQuery();
	Criteria criteria = query.getCriteria();
	if(criteria == null)
	{
	    return new HashMap();
	}

	getColumns(criteria,columns,values);
	HashMap tableToCols = new HashMap();
	int numCols = columns.size();
	for(int i=0;i<numCols;i++)
	{
	    Column col = (Column)columns.get(i);
	    Object value = values.get(i);
	    String tableName = col.getTableAlias();
	    String colName = col.getColumnName();
	    HashMap colToVal = (HashMap)tableToCols.get(tableName);
	    if(colToVal == null)
	    {
		colToVal = new HashMap();
	    }
	    List colValues = (List)colToVal.get(colName);
	    if(colValues == null)
	    {
		colValues = new ArrayList();
	    }
	    colValues.add(value);
	    colToVal.put(colName,colValues);
	    tableToCols.put(tableName,colToVal);
	}
	return tableToCols;
    }

    private void sortAndInsert(int index, float mark, List indices, List marks)
    {
	// Inserts before the first mark that is not larger, keeping marks descending, so an equal mark
	// goes ahead of earlier ones. Weights 5, 7, 5 for positions 0, 1, 2 give indices [1, 2, 0].
	boolean inserted = false;
	int size = marks.size();
	for(int i=0;i<size;i++)
	{
	    float tempMark = ((Float)marks.get(i)).floatValue();
	    if(mark >= tempMark)
	    {
		marks.add(i,new Float(mark));
		indices.add(i,new Integer(index));
		inserted = true;
		break;
	    }
	}
	if(inserted == false)
	{
	    marks.add(new Float(mark));
	    indices.add(new Integer(index));
	}
    }

}
