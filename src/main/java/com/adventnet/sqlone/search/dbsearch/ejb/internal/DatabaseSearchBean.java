/*
 * Runs keyword searches against a word index and turns the hits into runnable queries for each
 * application. A search string is split into words, and their hash codes are looked up in
 * WordOccurrences to learn which application tables and columns hold them. Each qualifying table
 * becomes TableOutputs whose join queries come from RelatedDataFinder and whose order comes from
 * TablePrioritizer. Unless loading is lazy, outputs are counted against the application's data
 * source and those with no rows are dropped; getDataFromTable later pages through an output's
 * query and ranks the rows it returns. The searchWord field carries the current phrase from
 * getTablesContainingWord into tableContainsAllWords, and each search ends by pointing
 * DBThreadLocal back at the index data source.
 */
package com.adventnet.sqlone.search.dbsearch.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbsearch.SearchException;
import com.adventnet.sqlone.search.dbsearch.TableOutput;
import com.adventnet.sqlone.search.dbsearch.util.IndexInfoFetcher;
import com.adventnet.sqlone.search.dbsearch.util.SearchUtil;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 *
 * This bean abstracts the index store connection. It has methods to fetch the list of tables that contain the search words.
 * Each table contains the column details and the words which it contains and the number of occurrences for each of those words.
 *
 */

public class DatabaseSearchBean implements SessionBean {

    /**
     * Class name used both as the logger name and as the source class in the entering and exiting
     * trace calls.
     */
    private static String className = DatabaseSearchBean.class.getName();

    private static Logger logger = Logger.getLogger(className);

    /**
     * Index-store connection opened in ejbCreate and closed in ejbRemove, so it lives as long as
     * the bean instance.
     */
    private Connection indexConnection = null;

    /**
     * Container-supplied context, stored by setSessionContext.
     */
    private SessionContext context = null;
    /**
     * Shared fetcher for index metadata (application rows, delimiters, table details, vocabulary,
     * relationships, sort details) and for the custom-view manager that runs every data query. It
     * is assigned only in ejbCreate.
     */
    private IndexInfoFetcher indexInfo = null;
    /**
     * Phrase of the search in progress: set from the raw input at the start of
     * getTablesContainingWord, with surrounding quotes stripped for an exact-match search, and
     * read by tableContainsAllWords and modifyWordOccurrencesMap during the same call. Because it
     * is instance state, each search overwrites the previous one.
     */
    private String searchWord = null;

    //EJB methods

    /**
     * Activates the EJB
     *
     * @throws EJBException  if a logical exception occurs.
     * @throws RemoteException  if there is a problem with the connection.
     */

    public void ejbActivate() throws EJBException, RemoteException {
    }

    /**
     * Passivates the EJB
     *
     * @throws EJBException  if a logical exception occurs.
     * @throws RemoteException  if there is a problem with the connection.
     */
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    /**
     * Removes the EJB
     *
     * @throws EJBException  if a logical exception occurs.
     * @throws RemoteException  if there is a problem with the connection.
     */

    public void ejbRemove() throws EJBException, RemoteException {
        // Releases the index connection when the container discards the bean; safeClose ignores a
        // null connection and swallows a close failure.
        safeClose(indexConnection);
    }

    /**
     * Initializes the EJB with the given session context.
     *
     * @param obj the session context
     * @throws EJBException  if a logical exception occurs.
     * @throws RemoteException  if there is a problem with the connection.
     */

    public void setSessionContext(SessionContext obj) throws EJBException, RemoteException {
        this.context = obj;
    }

    /**
     * This method is used by the EJB Container to initialize the bean.
     *
     * @throws CreateException will be thrown if there is a problem in creating this bean. It wraps the original Exception.
     */

    public void ejbCreate() throws CreateException {
        try {
            // The index connection is held for the bean's lifetime and closed in ejbRemove, or
            // here when creation fails after it was opened. Each checked failure becomes a
            // CreateException with its message.
            this.indexConnection = SearchUtil.getIndexConnection();
            logger.log(Level.FINE, "Established Index Database connection");
            indexInfo = IndexInfoFetcher.getInstance();
        }
        catch (SearchException ex) {
            throw new CreateException(ex.getMessage());
        }
        catch (DataAccessException ex) {
            safeClose(indexConnection);
            throw new CreateException(ex.getMessage());
        }
        catch (RemoteException ex) {
            safeClose(indexConnection);
            throw new CreateException(ex.getMessage());
        }
    }

    /**
     * Finds all the tables that contain the given search words.
     *
     * @param word the search word.
     * @param searchAll <code>true</code> if the search result should have all the search words .
     *                  <code>false</code> if the search result should have any of the search words.
     *
     * @return the MAP which contains the application name and the list of <code>TableOutput</code> objects for the given value.
     * @throws SearchException will be thrown if the construction of <code>TableOutput</code> fails.
     * @throws RemoteException will be thrown if the remote method invocation fails.
     *
     * @see com.adventnet.sqlone.search.dbsearch.TableOutput
     */

    public java.util.HashMap findResultsForWord(String word,boolean searchAll) throws SearchException,RemoteException{
	    // Delegates with a null category, so no category filtering is applied.
	    return findResultsForWord(word,searchAll,null);
    }

    /**
     * Runs a non-lazy search, then fills each output with its first page of data from the owning
     * application's data source. The table names of the fetched DataObject, minus the output's own
     * table, become its related tables. A null search result is passed straight through, and a
     * DataAccessException becomes a SearchException.
     */
    public java.util.HashMap findResultsForWord(String word,boolean searchAll,String category) throws SearchException,RemoteException{
        logger.entering(className,"findResultsForWord",new Object[]{word,new Boolean(searchAll),category});
        DataObject dao = null;
        try{
            dao = DataAccess.constructDataObject();
            HashMap to_map = getTablesContainingWord(word,searchAll,category,false);
            if(to_map == null){
                return null;
            }
            Iterator itr = to_map.keySet().iterator();
            while(itr.hasNext()){
                String appName = (String)itr.next();
                List to_list = (List)to_map.get(appName);
                int count = to_list.size();
                for(int i=0;i<count;i++){
                    TableOutput to = (TableOutput)to_list.get(i);
                    String tName = to.getTableName();
                    // The application's data-source name comes from the APPDSNAME field of its
                    // row; a null DataObject, which getDataFromTable returns when the output has
                    // no query, leaves the output unchanged.
                    DataObject to_do = getDataFromTable((String)indexInfo.getAppDetails(appName).get("APPDSNAME"),to);
                    if(to_do != null){
                        List tNames = to_do.getTableNames();
                        // indexOf finds the output's own table so remove(int) can drop it by
                        // position, leaving only the other tables of the result.
                        int index = tNames.indexOf(tName);
                        tNames.remove(index);
                        to.setOutput(to_do);
                        to.setRelatedTables(tNames);
                    }
                }
            }
            return to_map;
        }
        catch(DataAccessException e){
            throw new SearchException("Exception in fetching tables containing the word",e);
        }finally{
            logger.exiting(className,"findResultsForWord",dao);

        }
    }
    /**
     * Delegates with no category and with lazy loading off.
     */
    public HashMap getTablesContainingWord(String word,boolean searchAll) throws SearchException, RemoteException{
	    return getTablesContainingWord(word,searchAll,null);
    }
    /**
     * Entry is traced here, while the four-argument overload it delegates to traces the exit in
     * its finally block.
     */
    public HashMap getTablesContainingWord(String word,boolean searchAll,String category) throws SearchException, RemoteException{
        logger.entering(className,"getTablesContainingWord",new Object[]{word,new Boolean(searchAll),category});
	    return getTablesContainingWord(word,searchAll,category,false);
    }	
    /**
     * Collects the columns at the leaves of a criteria tree, left subtree first, into colList and
     * returns that same list. A node counts as a leaf only when both its left and right criteria
     * are null. For (A.x = 1 AND (B.y = 2 OR C.z = 3)) the result is [A.x, B.y, C.z].
     */
    private ArrayList getColumns(Criteria crit, ArrayList colList) {
        Criteria left = crit.getLeftCriteria();
        Criteria right = crit.getRightCriteria();

        if (left == null && right == null) {
            colList.add(crit.getColumn());
            return colList;
        }
        colList = getColumns(left, colList);
        colList = getColumns(right, colList);

        return colList;
    }
    /**
     * Copies an output for a refined search. The new word's split words are appended to a copy of
     * the original's search-word list, or used alone when that list is null. The caller replaces
     * the query afterwards.
     */
    private TableOutput cloneTableOutput(TableOutput toOut, String word) {
        // Column names, unique columns and primary-key columns, in this order, form the details
        // list that the TableOutput constructor takes, the same order getAllPossibleOutputs uses.
        List details = new ArrayList();
        details.add(toOut.getColumnNames());
        details.add(toOut.getUniqueColumns());
        details.add(toOut.getPkColumns());
        TableOutput newOut = new TableOutput(toOut.getTableName(), details);
        newOut.setRelatedTables(toOut.getRelatedTables());
        newOut.setFromIndex(toOut.getFromIndex());
        newOut.setTotal(toOut.getTotal());
        newOut.setQuery(toOut.getQuery());
        // Example: an original list [red] refined by 'car' gives [red, car]; copying before
        // appending leaves the original output's list untouched.
        List newWords = SearchUtil.splitWord(word);
        List searchWords = toOut.getSearchWords();
        if (searchWords != null) {
            searchWords = new ArrayList(searchWords);
            searchWords.addAll(newWords);
        } else {
            searchWords = newWords;
        }
        newOut.setSearchWords(searchWords);
        newOut.setSelectColumns(toOut.getSelectColumns());
        newOut.setGroupByColumn(toOut.getGroupByColumn());
        newOut.setGroupByCategory(toOut.getGroupByCategory());
        newOut.setWeights(toOut.getStaticWeight(), toOut.getDynamicWeight());
        return newOut;
    }

    /**
     * Returns the names of the query's tables in list order; searchWithInSearch compares criteria
     * column aliases against these names.
     */
    private List getTableNames(SelectQuery query) {
        List tableNames = new ArrayList();
        List tableList = query.getTableList();
        for(int k=0;k < tableList.size();k++){
            Table currTable = (Table)tableList.get(k);
            String tableName = currTable.getTableName();
            tableNames.add(tableName);
        }
        return tableNames;
    }

    /**
     * Narrows an earlier result by a new word. The new word is searched lazily, without row
     * counts, and each of its criteria gives a copy of every old output whose query's tables cover
     * the criteria's columns, with its own copy of the query and the criteria ANDed on. oldRes is
     * modified and returned. When the new word finds nothing, null is returned instead.
     */
    public HashMap searchWithInSearch(String word,boolean searchAll,String category,HashMap oldRes) throws SearchException,RemoteException{
        // lazyLoad is true, so the new word's outputs are never counted; only their criteria are
        // used below.
        HashMap newResult = getTablesContainingWord(word,searchAll,category,true);
        // Criteria from every application's outputs go into one list, so each old output is tested
        // against the new word's criteria from all applications, not only its own.
        List criterias = new ArrayList();
        if (newResult != null) {
            Iterator itr = newResult.keySet().iterator();
            while (itr.hasNext()) {
                String appName = (String) itr.next();
                List to_list = (List) newResult.get(appName);
                int count = to_list.size();
                for (int i = 0; i < count; i++) {
                    TableOutput to = (TableOutput) to_list.get(i);
                    SelectQuery query = to.getQuery();
                    Criteria crit = query.getCriteria();
                    criterias.add(crit);
                }
            }

            // Every application in oldRes gets its list replaced, and the list becomes empty when
            // no copy is made for it.
            Iterator oldItr = oldRes.keySet().iterator();
            while (oldItr.hasNext()) {
                String appName = (String) oldItr.next();
                List newToList = new ArrayList();
                List indexes = new ArrayList();
                List to_list = (List) oldRes.get(appName);
                int count = to_list.size();
                for (int i = 0; i < count; i++) {
                    TableOutput to = (TableOutput) to_list.get(i);
                    SelectQuery query = to.getQuery();
                    logger.log(Level.INFO, "The Select query formed is {0}", query);
                    Criteria origCrit = query.getCriteria();
                    // Tables of the old query; a new criteria fits only when the table alias of
                    // every leaf column is among them.
                    List tables = getTableNames(query);
                    for (int j = 0; j < criterias.size(); j++) {
                        Criteria crit = (Criteria) criterias.get(j);
                        ArrayList colList = new ArrayList();
                        colList = getColumns(crit, colList);
                        int k = 0;
                        for (k = 0; k < colList.size(); k++) {
                            Column col = (Column) colList.get(k);
                            String currTableName = col.getTableAlias();
                            // Aliases are compared with table names, so a column whose alias
                            // differs from the table names in the list counts as absent.
                            if (!tables.contains(currTableName)) {
                                logger.log(Level.INFO, "The table {0} is not found in the list {1}", new Object[]{currTableName, tables});
                                indexes.add(new Integer(i));
                                break;
                            }
                        }
                        // The inner loop stopped early, meaning a column's table is absent. This
                        // criteria then gives no copy, and the next one is tried.
                        if(k != colList.size()) {
                            continue;
                        }
                        // With no old criteria the new criteria stands alone, otherwise both must
                        // hold. Example: old NAME = 'red' plus new DESC = 'car' gives NAME = 'red'
                        // AND DESC = 'car'.
                        Criteria newCrit = origCrit == null ? crit : origCrit.and(crit);
                        // The query is cloned before its criteria is set, so the old output keeps
                        // its own query and each fitting criteria gets a separate copy.
                        SelectQuery newQuery = (SelectQuery)query.clone();
                        newQuery.setCriteria(newCrit);
                        // One old output can yield several copies, one for each fitting criteria,
                        // so the new list can be longer than the old one.
                        TableOutput newTo = cloneTableOutput(to, word);
                        newTo.setQuery(newQuery);
                        newToList.add(newTo);
                        logger.log(Level.INFO, "Adding to the newTo list {0}", newTo);
                    }
                }
                logger.log(Level.INFO, "The size of TO LIST IS {0} ", new Integer(to_list.size()));
                logger.log(Level.INFO, "The size of the new TO list is {0}", new Integer(newToList.size()));
                // put replaces the value of a key that is already present, which does not
                // structurally change the map being iterated.
                oldRes.put(appName, newToList);
            }
            return oldRes;
        }
        // newResult is null here, so null is returned and oldRes is left as it was.
        return newResult;
    }

    /**
     * Core search. It builds, for each application, a ranked list of TableOutputs for the tables
     * whose indexed columns hold the words, and returns application name to list, or null when
     * nothing matches. With lazyLoad false, outputs are counted and those without rows are
     * dropped. When there are two or more index words, each application's list is then trimmed by
     * getFilteredOutputs. A word with a colon that RefinedSearch recognizes as metadata is
     * searched through RefinedSearch instead.
     */
    public HashMap getTablesContainingWord(String word,boolean searchAll,String category,boolean lazyLoad) throws SearchException, RemoteException{
        try{
            long startTime = System.currentTimeMillis();
            // Stored for tableContainsAllWords and the exact-match update below; see the field.
            searchWord = word;
            HashMap toMap = new HashMap();
            List indexedWords = null;
            try{
                // Starts on the default data source; the finally block resets DBThreadLocal to the
                // index data source however the method exits.
                SearchUtil.setDefaultDS();
                boolean isMetadata = false;
                // Only words containing a colon are offered to RefinedSearch.isMetaData; every
                // other word takes the plain path without that check.
                int index = word.indexOf(":");
                RefinedSearch refinedSearch = new RefinedSearch(indexInfo);
                if(index > -1){
                    isMetadata = refinedSearch.isMetaData(word);
                }
                if(!isMetadata){
                    int len = word.length();
                    boolean exactMatch = false;
                    // The word must be non-empty, since its first character is read without a
                    // length check. A lone quote is no phrase.
                    if(len > 1 && word.charAt(0) == '"' && word.charAt(len - 1) == '"'){
                        exactMatch = true;
                        searchWord = searchWord.substring(1,len - 1);
                    }
                    // The word is split as given, quotes included; only searchWord has its quotes
                    // stripped.
                    List wordList = SearchUtil.splitWord(word);
                    HashMap delimiters = indexInfo.getAllDelimiters();
                    // splitIntoSegments gives application id to that application's word list plus
                    // a "UNIONLIST" entry holding the words for the index lookup. Removing that
                    // entry leaves only application keys, which getMatchingApps reads as Long ids.
                    HashMap appVsWords = SearchUtil.splitIntoSegments(wordList,delimiters);
                    indexedWords = (List)appVsWords.remove("UNIONLIST");
                    logger.log(Level.FINEST,"The split words are {0} and words to be searched from db is {1}",new Object[]{wordList,indexedWords});
                    TablePrioritizer tp = new TablePrioritizer(indexInfo);
                    // Any partial word turns all-words mode off for the rest of this search, so
                    // tables matching only some words are kept.
                    List partialWords = tp.getPartialWords(indexedWords);
                    if(partialWords.size() > 0){
                        searchAll = false;
                    }
                    // getTables also mutates indexedWords: wildcard words are replaced by their
                    // index matches and vocabulary words by their mapped forms, which changes the
                    // size test near the end of this method.
                    List matchingAppIds = getTables(tp,indexedWords,appVsWords,searchAll);
                    if(matchingAppIds.size() == 0){
                        return null;
                    }
                    List appKeys = tp.getApplicationIds();
                    if(appKeys == null || appKeys.size() == 0){
                        return null;
                    }
                    // Application ids from the prioritizer are strings here and are turned into
                    // Long for lookups in appVsWords, matchingAppIds and the index fetcher.
                    String[] keyArray = (String[])appKeys.toArray(new String[appKeys.size()]);
                    for(int j=0;j<keyArray.length;j++){
                        String appKey = keyArray[j];
                        Long appId = new Long(appKey);
                        // In all-words mode an application missing from the result of
                        // getMatchingApps is skipped.
                        if(searchAll && (!matchingAppIds.contains(appId))){
                            logger.log(Level.FINE,"The application {0} does not contain all the words so returning");
                        }
                        else{
                            List appWords = (List)appVsWords.get(appId);
                            Row r =	indexInfo.getAppDetails(appId);
                            String appName = (String)r.get("APPLICATIONNAME");
                            String appDsName = (String)r.get("APPDSNAME");
                            logger.log(Level.FINEST,"appName = {0} dsname = {1}",new Object[]{appName,appKey});
                            // Table name to a map of word to column names, as built in getTables
                            // and possibly narrowed by removeRelatedTables.
                            HashMap tableMap = tp.getTableMap(appKey);
                            List reqCate = null;
                            // A category string that names another application, or has a form
                            // getCategorizedTables does not recognize, gives a null list, and the
                            // continue below then skips this application.
                            if(category != null)
                                reqCate = getCategorizedTables(appId,appName,category);
                            List toProcess = tp.getTables(appKey);
                            if(reqCate != null){
                                // Keeps only the tables that belong to the requested category.
                                toProcess = SearchUtil.getTablesToProcess(toProcess,reqCate);
                                logger.log(Level.FINEST,"Modified table list is {0}",new Object[]{toProcess});
                            }
                            else if(category != null){
                                continue;
                            }
                            if(toProcess.size() == 0){
                                continue;
                            }
                            List tos = new ArrayList();
                            Criteria cr = null;
                            if(category != null){
                                // Group-by criteria for the category, passed to the finder below;
                                // it stays null without a category.
                                cr = indexInfo.getGroupByCriteria(appId,category);
                            }
                            HashMap tableDetMap = indexInfo.getTableDetails(appId,toProcess);
                            for(int i=0;i<toProcess.size();i++){
                                String tableName = (String)toProcess.get(i);
                                HashMap colMap = (HashMap)tableMap.get(tableName);
                                if(colMap != null){
                                    logger.log(Level.FINEST,"Table currently processed is {0}.{1} which has a column map {2}",new Object[]{appKey,tableName,colMap});
                                    TableOutput tOut = null;
                                    // Tables whose columns hold every word of this application get
                                    // an output first and leave toProcess; decrementing i keeps
                                    // the loop on the element that shifted into position i. In
                                    // exact mode this check also rewrites colMap to a single
                                    // phrase entry.
                                    if(tableContainsAllWords(colMap,appWords,exactMatch)){
                                        if(exactMatch){
                                            // Exact match only: the prioritizer's word occurrences
                                            // for this table are updated with the phrase.
                                            tp.modifyWordOccurrencesMap(appKey,tableName,searchWord);
                                        }
                                        tOut = constructTableOutput(tableName,wordList,(List)tableDetMap.get(tableName));
                                        toProcess.remove(i);
                                        i = i-1;
                                        tos.add(tOut);
                                    }
                                }
                            }
                            // Only in any-word, non-exact mode do the remaining tables, which hold
                            // some but not all of the words, also get outputs; in all-words or
                            // exact mode they are dropped here.
                            if(!searchAll && !exactMatch){
                                for(int t=0;t<toProcess.size();t++){
                                    String tableName = (String)toProcess.get(t);
                                    HashMap colMap = (HashMap)tableMap.get(tableName);
                                    if(colMap != null){
                                        logger.log(Level.FINEST,"Table processed in the second loop is {0}.{1} which has a column map {2}",new Object[]{appKey,tableName,colMap});
                                        TableOutput tOut = constructTableOutput(tableName,wordList,(List)tableDetMap.get(tableName));
                                        tos.add(tOut);
                                    }
                                }
                            }
                            // The finder gets everything it needs to build join queries for this
                            // application: table details, word counts, application id, data-source
                            // name, group-by criteria, sort details and the application's indexing
                            // delimiters.
                            RelatedDataFinder finder = new RelatedDataFinder(indexInfo);
                            finder.setTableDetails(tableDetMap);
                            finder.setWordOccurrences(tp.getWordOccurrences());
                            finder.setApplicationId(appId);
                            finder.setDSName(appDsName);
                            finder.setGroupByCriteria(cr);
                            DataObject sdDO = indexInfo.getSortDetails(appId,null);
                            finder.setSortDetails(sdDO);
                            String delimits = (String)r.get("INDEXINGDELIMITERS");
                            finder.setDelimiter(delimits);
                            // Returns outputs built from each base output's join queries, not the
                            // base outputs themselves.
                            List tempList = getAllPossibleOutputs(finder,appId, tos,tableMap,appWords,searchAll,exactMatch,reqCate);
                            logger.log(Level.FINEST,"DB Thread Local in DatabaseSearchBean queryAndUpdateTotal is {0}",DBThreadLocal.get());
                            logger.log(Level.FINEST," Outputs obtained before related searching are {0}",tempList);
                            // Related-data search runs only in all-words, non-exact mode, and any
                            // outputs it finds are added before ranking.
                            if(!exactMatch && searchAll){
                                List relatedTos = finder.searchRelatedData(tableMap,appWords,reqCate);
                                if(relatedTos != null && relatedTos.size() > 0){
                                    tempList.addAll(relatedTos);
                                }
                            }
                            logger.log(Level.FINEST,"DB Thread Local in DatabaseSearchBean searchRelatedData is {0}",DBThreadLocal.get());
                            // The ranked list is the one counted and stored below.
                            List topDsResults = tp.rankTableOutputs(appId,appKey,tempList);
                            if(!lazyLoad){
                                // queryAndUpdateTotal removes outputs with no rows from
                                // topDsResults in place and returns that same list, so
                                // topDsResults reflects the counts. With lazyLoad true nothing is
                                // counted here.
                                tempList = queryAndUpdateTotal(appDsName,topDsResults);
                            }
                            // Applications left with no outputs are not put into the map.
                            if(topDsResults.size() > 0){
                                toMap.put(appName,topDsResults);
                            }
                        }
                    }
                    SearchUtil.printTime("getTablesContainingWord",startTime);
                }
                else{
                    // The metadata path returns RefinedSearch's result map; the words are
                    // recomputed only so that indexedWords can drive the filtering below.
                    toMap = refinedSearch.searchForData(word,false,category);
                    List words = SearchUtil.splitWord(word);
                    List wordList = new ArrayList();
                    int wordSize = words.size();
                    for(int i=0;i<wordSize;i++){
                        String value = (String)words.get(i);
                        // Tokens ending in ':' are left out of the index words, so 'name: red', if
                        // split as [name:, red], keeps only [red].
                        if(value.charAt(value.length() - 1 ) != ':'){
                            wordList.add(value);
                        }
                    }
                    logger.log(Level.FINEST," filtered words fori input {0} is {1} ",new Object[]{words, wordList});   
                    HashMap delimiters = indexInfo.getAllDelimiters();
                    HashMap appVsWords = SearchUtil.splitIntoSegments(wordList,delimiters);
                    indexedWords = (List)appVsWords.remove("UNIONLIST");
                    logger.log(Level.FINEST," indexed words {0}",indexedWords);
                }

                // Single-word searches return the map as built. With two or more words, each
                // application's outputs are counted in order until five with rows are confirmed.
                if(indexedWords.size() < 2){
                    return toMap;
                }
                // Emptied applications are collected here and removed after the loop, because
                // removing keys while the key iterator is live would break the iteration.
                ArrayList toRemove = new ArrayList();
                if ((toMap != null) && (!toMap.isEmpty())) {
                    Iterator newItr = toMap.keySet().iterator();
                    while (newItr.hasNext()) {
                        String appName = (String) newItr.next();
                        List newTo = (List) toMap.get(appName);
                        // At most five outputs with rows are confirmed per application; outputs
                        // after the fifth are kept without being counted.
                        newTo = getFilteredOutputs(appName, newTo, 5);
                        if ((newTo == null) || (newTo.size() == 0)) {
                            toRemove.add(appName);
                        } else {
                            toMap.put(appName, newTo);
                        }
                    }
                    for (int i = 0; i < toRemove.size(); i++) {
                        String appName = (String) toRemove.get(i);
                        toMap.remove(appName);
                    }
                } else {
                    // An empty or null map becomes null, the same result as the no-match returns
                    // above.
                    toMap = null;
                }
            }

            catch(DataAccessException e){
                throw new SearchException("Exception in fetching tables containing the word",e);
            }
            catch(CustomViewException e1){
                throw new SearchException(e1.getMessage(),e1);
            }
            catch(MetaDataException e2){
                throw new SearchException("Exception in fetching tables containing the word",e2);
            }
            finally{
                logger.log(Level.FINEST,"DB Thread Local in DatabaseSearchBean finally is {0}",DBThreadLocal.get());
                logger.exiting(className,"getTablesContainingWord",toMap);
                // Runs on every exit, early returns and exceptions included: the thread's data
                // source is reset to the index data source named by INDEXDSNAME in the index row,
                // undoing any switch made by application queries.
                Row row = SearchUtil.getIndexRow();
		        String defaultDS = (String) row.get("INDEXDSNAME");
                DBThreadLocal.set(defaultDS);
            }
            return toMap;
        }catch(RemoteException ex){
            throw ex;
        }
    }
    /**
     * Walks tOutList in order, counting rows for outputs whose total is not yet positive, removing
     * those with none and storing the count on the rest. It stops once numRecords outputs with
     * positive totals have been seen, leaving later outputs uncounted. Example with numRecords 2:
     * [a total 4, b counted 0, c counted 7, d] becomes [a, c, d], with d untouched. The list is
     * changed in place and returned.
     */
    public List getFilteredOutputs(String appName,List tOutList,int numRecords) throws SearchException,RemoteException{
        long startTime = System.currentTimeMillis();
	    Row appRow = null;
	    try{
            // The application's APPDSNAME is the data source used for every count below.
            appRow = indexInfo.getAppDetails(appName);
        }catch(DataAccessException ex){
            throw new SearchException(ex.getMessage(),ex);
        }
        String dsName = (String)appRow.get("APPDSNAME");
        logger.entering(className,"getFilteredOutputs",new Object[]{dsName, new Integer(numRecords)});
        try{
            int count = 0;
            for(int i=0;i<tOutList.size();i++){
                TableOutput tOut = (TableOutput)tOutList.get(i);
                int total = tOut.getTotal();
                if(total > 0){
                    if(++count == numRecords){
                        break;
                    }
                }
                else{
                    logger.log(Level.FINEST,"TableOutput for which the count is found is {0}",tOut);
                    total = getNumRows(dsName,tOut);
                    logger.log(Level.FINE,"Count calculated for {0} and the total is {1}",new Object[]{tOut.getTableName(),new Integer(total)});
                    if(total == 0){
                        // Decrementing i after a removal re-reads the element that moved into slot
                        // i.
                        tOutList.remove(i);
                        i=i-1;
                    }
                    else{
                        tOut.setTotal(total);
                        if(++count == numRecords){
                            break;
                        }
                    }
                }
            }
        }
        catch(DataAccessException dae){
            throw new SearchException(dae.getMessage(),dae);
        }
        catch(CustomViewException dae){
            throw new SearchException(dae.getMessage(),dae);
        }
        SearchUtil.printTime("getFilteredOutputs",startTime);
        return tOutList;
    }
    /**
     * The data source switches back to the default and the connection is closed on every path.
     */
    public int getRowCount(String dsName,TableOutput indexedTableOutput) throws SearchException,RemoteException{
        logger.entering(className,"getRowCount",new Object[]{dsName,indexedTableOutput});
        int total = 0;
        Connection con = null;
        try{
            // getNumRows does the counting with dsName and returns 0 when the output has no query;
            // the connection opened here is closed in the finally block.
            con = SearchUtil.getConnection(dsName);
            total = getNumRows(dsName,indexedTableOutput);
        }
        catch(DataAccessException dae){
            throw new SearchException(dae.getMessage(),dae);
        }
        catch(CustomViewException dae){
            throw new SearchException(dae.getMessage(),dae);
        }
        finally{
            SearchUtil.setDefaultDS();
            safeClose(con);
            logger.exiting(className,"getRowCount",new Object[]{new Integer(total)});
        }
        return total;
    }
    /**
     * Fetches one page of the output's rows, plus joined related rows, from dsName, and returns
     * null when the output has no query. Each failure type is wrapped in a SearchException, and
     * the finally block restores the default data source and closes the connection.
     */
    public DataObject getDataFromTable(String dsName,TableOutput indexedTableOutput) throws SearchException,RemoteException{
        logger.entering(className,"getDataFromTable",new Object[] { dsName,indexedTableOutput });
	    DataObject dao = null;
	    Connection con = null;
        try{
            con = SearchUtil.getConnection(dsName);
            if(indexedTableOutput.getQuery() != null){
                dao = getOutput(con,indexedTableOutput);
            }
        }
        catch(DataAccessException e){
            throw new SearchException(e.getMessage(),e);
        }
        catch(MetaDataException e1){
            throw new SearchException(e1.getMessage(),e1);
        }
        catch(CustomViewException e2){
            throw new SearchException(e2.getMessage(),e2);
        }
        finally{
            SearchUtil.setDefaultDS();
            safeClose(con);
            logger.exiting(className,"getDataFromTable",dao);
        }
        return dao;
    }
    /**
     * Looks the table up by name in the metadata store; a lookup failure becomes a
     * SearchException.
     */
    public TableDefinition getTableDescription(String tableName) throws SearchException,RemoteException{
        try{
            return MetaDataUtil.getTableDefinitionByName(tableName);
        }catch(MetaDataException e){
            throw new SearchException(e.getMessage(),e);
        }
    }
    /**
     * Lists the distinct values of column categoryName in tableName, read through the
     * application's data source, in the order the view model returns them. Each value is cast to
     * String.
     */
    public List getCategories(String appName,String tableName,String categoryName) throws SearchException,RemoteException{
        logger.entering(className,"getCategories",new Object[]{appName,tableName,categoryName});
        List catList = new ArrayList();
        DataSet ds = null;
        try{
            Row appRow = indexInfo.getAppDetails(appName);
            String appDSName = (String)appRow.get("APPDSNAME");
            SelectQuery query = new SelectQueryImpl(new Table(tableName));
            query.addSelectColumn(new Column(tableName,categoryName).distinct());
            CustomViewRequest request = indexInfo.getCustomViewRequest(appDSName,query);
            ViewData vd = indexInfo.getCVManager().getData(request);
            CVTableModel cvModel = (CVTableModel) vd.getModel();
            int tot = cvModel.getRowCount();
            for(int i=0;i<tot;i++){
                catList.add( (String) cvModel.getValueAt(i,0) );
            }
        }
        catch(DataAccessException dae){
            throw new SearchException(dae.getMessage(), dae);
        }
        catch(CustomViewException e){
            throw new SearchException(e.getMessage(),e);
        }
        finally{
            safeClose(ds);
            logger.exiting(className,"getCategories",catList);
        }
        return catList;
    }
    /**
     * Parses a dot-separated category string whose first token must equal appName, otherwise null
     * is returned. Two tokens, as in 'App1.Cat1', give the tables of category Cat1 from the index.
     * Three or four tokens, as in 'App1.P.T1', give just the table named by the third token,
     * ignoring the second and any fourth. An empty string, a single token or more than four tokens
     * leave the result null, which makes the caller skip the application.
     */
    private List getCategorizedTables(Long appId,String appName,String category) throws DataAccessException,RemoteException{
        StringTokenizer str = new StringTokenizer(category,".");
        int count = str.countTokens();
        List tabs = null;
        if(count >= 1){
            String appStr = str.nextToken();
            if(!appName.equals(appStr)){
                return null;
            }
            else if((count == 3) || (count == 4)){
                tabs = new ArrayList();
                String purpose = str.nextToken();
                String tableName = str.nextToken();
                tabs.add(tableName);
            }
            else if(count == 2){
                String categ = str.nextToken();
                tabs = getTablesOfCategory(appId,categ);
                logger.log(Level.FINEST,"Tables in category {0} are {1}",new Object[]{categ,tabs});
            }
        }
        return tabs;
    }
    /**
     * Looks the search words up in the index and fills tp with column, count and word information
     * plus the "appId.table" to word-to-columns map. wordList is mutated in place by wildcard
     * expansion and vocabulary substitution. It returns the application ids to search: all of tp's
     * in any-word mode, otherwise those passing getMatchingApps.
     */
    private List getTables(TablePrioritizer tp,List wordList, HashMap appVsWords,boolean searchAll) throws DataAccessException,RemoteException{
        long startTime = System.currentTimeMillis();
        int size = wordList.size();
        // No words means no applications, which makes the caller return null.
        if(size == 0){
            return new ArrayList();
        }
        HashMap tableMap = new HashMap();
        // getHashCodes rewrites wordList, so its size is read again afterwards.
        List wordHash = getHashCodes(wordList);
        logger.log(Level.FINEST,"Modified wordList is {0}",wordList);
        size = wordList.size();
        HashMap appVsWordVocab = indexInfo.getVocabularyInfo();
        logger.log(Level.FINEST," Vocabulary info returned is {0} ",appVsWordVocab);
        // Rows are matched by hash code, not by text, so a word that shares a String.hashCode with
        // a search word also comes back.
        Criteria critCols = new Criteria(
                new Column("WordOccurrences","WORDHASHID"),
                wordHash.toArray(),
                8
        );
        DataObject dataincolsDao = SearchUtil.getPersistence().get("WordOccurrences",critCols);
        // Column metadata keyed by COLUMNID, used to find each occurrence's application, table,
        // column, type and total word count.
        HashMap column_map = getColumnInfo(dataincolsDao);
        logger.log(Level.FINER,"ColumnMap returned from getColumnInfo is {0}",column_map);
        Iterator it = dataincolsDao.getRows("WordOccurrences");
        List idList = new ArrayList();
        List matchingWords = new ArrayList();
        while (it.hasNext()) {
            Row dataRow = (Row) it.next();
            Long colId = (Long) dataRow.get("COLUMNID");
            Integer wordcount = (Integer) dataRow.get("WORDCOUNT");
            Row colRow = (Row)column_map.get(colId);
            Long applicationId = (Long) colRow.get("APPLICATIONID");
            String application_id = applicationId.toString();
            String tableName = (String) colRow.get("TABLENAME");
            String columnName = (String) colRow.get("COLUMNNAME");
            Integer columnType = (Integer) colRow.get("COLUMNTYPE");
            // Key of the form appId.table.column, such as "3.ORDERS.NAME", used by the prioritizer
            // and for the vocabulary lookup.
            String tabCol = new StringBuffer().append(application_id).append(".").append(tableName).append(".").append(columnName).toString();
            Integer totCount = (Integer) colRow.get("TOTALWORDS");
            tp.addColumnInfo(tabCol, columnType,colId, wordcount);
            tp.addTotalCount(colId, totCount);
            String key = new StringBuffer(application_id).append(".").append(tableName).toString();
            HashMap cMap = (HashMap) tableMap.get(key);
            if (cMap == null) {
                cMap = new HashMap();
            }
            Integer whashid = (Integer) dataRow.get("WORDHASHID");
            int wid = whashid.intValue();
            // Distinct hash ids found; the size of this list is compared with wordList, and
            // getMatchingApps checks words against it.
            if(!idList.contains(whashid)){
                idList.add(whashid);
            }
            String origWord = "";
            // Recovers the word from its hash by scanning wordList; the first word with that hash
            // wins, and origWord stays empty if no word has it.
            for(int wi=0;wi<size;wi++){
                String tempWord = (String)wordList.get(wi);
                if(tempWord.hashCode() == wid){
                    origWord = tempWord;
                    break;
                }
            }
            // Vocabulary for this column: when a key equals the word ignoring case, the word is
            // replaced by the mapped value in lower case, in both wordList and the application's
            // word list, and is recorded as a matching word so getMatchingApps accepts it.
            HashMap vocabMap = (HashMap)appVsWordVocab.get(tabCol);
            if(vocabMap != null){
                Iterator modItr = vocabMap.keySet().iterator();
                while(modItr.hasNext()){
                    String vocabWord = (String)modItr.next();
                    if(vocabWord.equalsIgnoreCase(origWord)){
                        int index = wordList.indexOf(origWord);
                        List appWordList = (List)appVsWords.get(applicationId);
                        int appWordIndex = appWordList.indexOf(origWord);
                        origWord = (String)vocabMap.get(vocabWord);
                        origWord = origWord.toLowerCase();
                        wordList.set(index,origWord);
                        if(appWordIndex != -1){
                            appWordList.set(appWordIndex,origWord);
	    		            matchingWords.add(origWord);
                        }
                        break;
                    }
                }
            }
            // The possibly substituted word is recorded with its count and added to this table's
            // word-to-columns map, with no duplicate column names.
            tp.addWordInfo(application_id,tableName,origWord,wordcount);
            List eList = (List) cMap.get(origWord);
            if (eList == null) {
                eList = new ArrayList();
            }
            if (!eList.contains(columnName)) {
                eList.add(columnName);
            }
            cMap.put(origWord, eList);
            tableMap.put(new StringBuffer().append(application_id).append(".").append(tableName).toString(), cMap);
        }
        logger.log(Level.FINER,"TableMap in getTables() is {0}",tableMap);
        // A single search word found in several tables is narrowed, per application, to the tables
        // findDominantTable returns.
        if((tableMap.size() > 1) && (wordList.size() == 1) ){
            tableMap = removeRelatedTables(tableMap);
        }
        logger.log(Level.FINER,"TableMap in getTables() AFTER is {0}",tableMap);
        SearchUtil.printTime("getTables",startTime);
        tp.setTableMap(tableMap);
        // In any-word mode every application with a hit is searched.
        if (!searchAll) {
            return tp.getApplicationIds();
        }
        if (appVsWords == null && idList.size() != wordList.size()) {
            logger.log(Level.FINE, "Returning because some of the search words are not available");
            return tp.getApplicationIds();
        }
        logger.log(Level.FINEST,"Delimited words at the end of getTables is {0}",appVsWords);
        // Otherwise an application qualifies only if each of its words was found.
        return getMatchingApps(idList,appVsWords,matchingWords);
    }
    /**
     * An application is kept when every one of its words either has its hash among the found ids
     * or is a vocabulary substitute. Example: with words [red, car], where only red's hash was
     * found and car was not substituted, the application is dropped.
     */
    private List getMatchingApps(List idList,HashMap appVsWords,List matchingWords){
        List appList = new ArrayList();
        Iterator appItr = appVsWords.keySet().iterator();
        while(appItr.hasNext()){
            Long appId = (Long)appItr.next();
            boolean apply = true;
            List appWords = (List)appVsWords.get(appId);
            logger.log(Level.FINEST,"Application {0} and delimited words {1}",new Object[]{appId,appWords});
            for(int i=0;i<appWords.size();i++){
               String appWord = (String)appWords.get(i);
               Integer h = new Integer(appWord.hashCode());
               if((!idList.contains(h)) && ( !matchingWords.contains(appWord) ) ){
    	           apply = false;
                   break;
               }
	        }
	        if(apply){
                appList.add(appId);
            }
        }
	    return appList;
    }
    /**
     * Groups the "appId.table" keys by application id and keeps, for each application, only the
     * tables findDominantTable returns for its list, copying their word maps into a new map. Each
     * key is split into its first two dot-separated tokens.
     */
    private HashMap removeRelatedTables(HashMap tableMap) throws DataAccessException, RemoteException {
        long startTime = System.currentTimeMillis();
        Iterator itr = tableMap.keySet().iterator();
        HashMap appVsTabs = new HashMap();
        HashMap tMap = new HashMap();
        List tabsList = null;
        while(itr.hasNext()){
            String appTabName = (String)itr.next();
            StringTokenizer str = new StringTokenizer(appTabName,".");
            String appKey = str.nextToken();
            String tabName = str.nextToken();
            Object tot = appVsTabs.get(appKey);
            if(tot == null){
                tabsList = new ArrayList();
            }
            else{
                tabsList = (List)appVsTabs.get(appKey);
            }
            tabsList.add(tabName);
            appVsTabs.put(appKey,tabsList);
        }
        itr = appVsTabs.keySet().iterator();
        while(itr.hasNext()){
            String appKey = (String)itr.next();
            List appTabs = (List)appVsTabs.get(appKey);
            List tList = SearchUtil.findDominantTable(appTabs,true);
            for(int i=0;i<tList.size();i++){
                String tab = new StringBuffer().append(appKey).append(".").append((String)tList.get(i)).toString();
                Object colMap = tableMap.get(tab);
                tMap.put(tab,colMap);
            }
        }
        SearchUtil.printTime("removeRelatedTables",startTime);
        return tMap;
    }
    /**
     * True if any word contains '*'; the scan runs from the last word to the first.
     */
    private boolean isPartialSearch(List wordList){
        int size = wordList.size();
        for(int i= size - 1;i>=0;i--){
            String tmp = (String)wordList.get(i);
            int index = tmp.indexOf("*");
            if(index != -1){
                return true;
            }
        }
        return false;
    }
    /**
     * Replaces wildcard words in wordList with the index words they match and returns the hash
     * codes of the resulting list, last word first.
     */
    private List getHashCodes(List wordList) throws DataAccessException, RemoteException {
        long startTime = System.currentTimeMillis();
        ArrayList hashList = new ArrayList();
        ArrayList wordsWithWildCard = new ArrayList();
        for(int i=0;i<wordList.size();i++){
            String word = (String)wordList.get(i);
            int ind = word.indexOf("*");
            // Wildcard words are taken out of wordList; decrementing i re-reads the element that
            // shifted into slot i.
            if(ind != -1){
                wordList.remove(i);
                i = i-1;
                wordsWithWildCard.add(word);
            }
        }
        int pSize = wordsWithWildCard.size();
        if( pSize > 0){
            SelectQuery wordQuery = new SelectQueryImpl(new Table("WordMap"));
            wordQuery.addSelectColumn(new Column("WordMap","*"));
            // One criteria per wildcard word on WordMap.WORD, ORed together, so a word matching
            // any of the patterns is returned.
            Criteria cr = new Criteria(
                new Column("WordMap","WORD"),
                (String)wordsWithWildCard.get(0),
                2
            );
            for(int i=1;i<pSize;i++){
                cr = cr.or(
                    new Criteria(
                        new Column("WordMap","WORD"),
                        (String)wordsWithWildCard.get(i),
                        2
                    )
                );
            }
            wordQuery.setCriteria(cr);
            logger.log(Level.FINEST,"Query for fetching partial words is {0}",wordQuery);
            DataObject pDo = SearchUtil.getPersistence().get(wordQuery);
            Iterator pItr = pDo.getRows("WordMap");
            boolean pExists = false;
            while(pItr.hasNext()){
		        pExists = true;
                Row currRow = (Row)pItr.next();
                String matchedWord = (String)currRow.get("WORD");
                // Matched words are appended unless already present, so a pattern and a plain word
                // that yield the same word add it only once.
                if(!wordList.contains(matchedWord)){
		            wordList.add(matchedWord);
	    	    }
            }
            // If no pattern matched any row, each pattern falls back to its text with '*' turned
            // into a space and outer spaces trimmed: 'comp*' becomes 'comp' and 'co*mp' becomes
            // 'co mp'.
            if(!pExists){
		        for(int i=0;i<pSize;i++){
                    String currWord = ((String)wordsWithWildCard.get(i)).replace('*',' ').trim();
                    wordList.add(currWord);
                }
            }
        }
        int wordSize = wordList.size();
        // These are String.hashCode values, the same ones getTables later matches back to words.
        for(int i=wordSize-1;i>=0;i--){
            String word = (String)wordList.get(i);
            int hashedVal = word.hashCode();
            hashList.add(new Integer(hashedVal));
        }
        SearchUtil.printTime("getHashCodes", startTime);
        return hashList;
    }
    /**
     * Collects the COLUMNID of every occurrence row, duplicates included, and asks the index
     * fetcher for the rows of those columns, keyed by id.
     */
    private HashMap getColumnInfo(DataObject wdo) throws DataAccessException,RemoteException{
        ArrayList columnList = new ArrayList();
        Iterator it = wdo.getRows("WordOccurrences");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            int columnId = ((Long) r.get("COLUMNID")).intValue();
            columnList.add(new Long(columnId));
        }
        return indexInfo.getColumnInfo((Long[])columnList.toArray(new Long[columnList.size()]));
    }

    /**
     * True when every word in wordList is a key of cValMap. In exact mode it also needs at least
     * one column common to all the words' column lists, and then replaces cValMap's entries with
     * one entry mapping searchWord to those common columns. cValMap is the prioritizer's own map,
     * so later steps see the change. Example: {red:[NAME,DESC], car:[NAME]} with phrase 'red car'
     * becomes {red car:[NAME]}.
     */
    private boolean tableContainsAllWords(HashMap cValMap,List wordList,boolean exactMatch){
        HashSet missingWords = new HashSet(wordList);
        Iterator cit = cValMap.keySet().iterator();
		String key = null;
        while(cit.hasNext()){
            key = (String)cit.next();
            if(missingWords.contains(key)){
                missingWords.remove(key);
            }
        }
       	if(missingWords.size() != 0){
	        return false;
    	}
	    if(exactMatch){
		    // Union of all columns that hold any word, without duplicates.
		    List cNameList = new ArrayList();
    		Iterator itr = cValMap.keySet().iterator();
	    	while(itr.hasNext()){
		    	key = (String)itr.next();
    			List tempList = (List)cValMap.get(key);
	    		for(int i=0;i<tempList.size();i++){
		    		String cName = (String)tempList.get(i);
			    	if(!cNameList.contains(cName)){
				    	cNameList.add(cName);
    				}
		    	}
		    }
        
            // Intersects the union with each word's column list; after a removal, i is decremented
            // so the shifted column is still checked.
            Iterator itr1 = cValMap.keySet().iterator();
             while(itr1.hasNext()){
                key = (String)itr1.next();
                List tempList = (List)cValMap.get(key);
                for(int i=0;i<cNameList.size();i++){
                    String value = (String)cNameList.get(i);
                    if(!tempList.contains(value)){
                        cNameList.remove(value);
                        i = i-1;
                    }
                }
            }
            if(cNameList.isEmpty()){
                return false;
            }
            else{
                cValMap.clear();
                cValMap.put(searchWord,cNameList);
                logger.log(Level.FINEST," cvMap inside tableContainsAllWords() is {0} ",cValMap);
            }
        }
        return true;
    }
    /**
     * Counts rows for each output through getNumRows, removes those with none and stores the count
     * on the rest, changing the list in place and returning it. Decrementing i after a removal
     * keeps the next output from being skipped.
     */
    private List queryAndUpdateTotal(String dsName,List totList) throws DataAccessException,RemoteException, CustomViewException{
        long startTime = System.currentTimeMillis();
        for(int i=0;i<totList.size();i++){
            TableOutput tOut = (TableOutput)totList.get(i);
            int total = getNumRows(dsName,tOut);
            logger.log(Level.FINEST,"Number of rows in {0} is {1}",new Object[]{tOut.getTableName(),new Integer(total)});
            if(total == 0){
                totList.remove(i);
                i = i-1;
            }
            else{
                tOut.setTotal(total);
                logger.log(Level.FINEST,"Inside for loop index {0}",new Integer(i));
            }
        }
        SearchUtil.printTime("queryAndUpdateTotal",startTime);
        return totList;
    }
    /**
     * Turns each base output into one output per join query that RelatedDataFinder builds for it.
     * The query joins the base table with its related end nodes, at most the first 25 and filtered
     * by reqCate, and fillCriteria adds the word criteria. Base outputs without a column map give
     * nothing, and the base outputs themselves are not in the returned list.
     */
    private List getAllPossibleOutputs(RelatedDataFinder finder,Long appId, List tos, HashMap map,List appWords,boolean searchAll,boolean exactMatch,List reqCate) throws DataAccessException,RemoteException, MetaDataException{
        long startTime = System.currentTimeMillis();
        // Shallow copy of the table map; the word-to-columns maps inside it are shared, not
        // copied.
        Iterator itr = map.keySet().iterator();
        HashMap tableMap = new HashMap();
        while(itr.hasNext()){
            String tKey = (String)itr.next();
            Object tot = map.get(tKey);
            tableMap.put(tKey,tot);
        }
        List tList = new ArrayList();
        for(int i=0;i<tos.size();i++){
            TableOutput tOut = (TableOutput)tos.get(i);
            String tableName = tOut.getTableName();
            HashMap cMap = (HashMap)tableMap.get(tableName);
            if(cMap != null){
                logger.log(Level.FINEST,"Column Value Map in getAllPossibleOutputs is {0} for table {1}",new Object[]{cMap,tableName});
                logger.log(Level.FINEST,"Search words are {0}",appWords);
                List endNodes = new ArrayList();
    		    // findRelationships fills endNodes as a side effect, alongside the relationship
    		    // map it returns.
    		    HashMap relHashMap = indexInfo.findRelationships(tableName,appId,endNodes);
                logger.log(Level.FINEST,"Origin tables map in DatabaseSearch Bean is {0} ",relHashMap);
                List orgVsRel = new ArrayList();
                List newTables = null;
                // Only the first 25 end nodes are used; the subList is copied, so the removal
                // below does not change endNodes.
                if(endNodes.size() > 25){
                    newTables = new ArrayList(endNodes.subList(0,25));                
                }
                else{
                    newTables = endNodes;
                }
                newTables = SearchUtil.getTablesToProcess(newTables,reqCate);
                HashMap originMap = new HashMap();
                originMap.put(tableName,cMap);
                List joinList = finder.getJoinQuery(relHashMap,orgVsRel,originMap,newTables);
                joinList = finder.fillCriteria(originMap,joinList,searchAll,exactMatch);
                for(int k=0;k<joinList.size();k++){
                    List details = new ArrayList();
                    details.add(tOut.getColumnNames());
                    details.add(tOut.getUniqueColumns());
                    details.add(tOut.getPkColumns());
                    // The new output gets the base output's column details, but no search words
                    // are set on it here; getOutput ranks rows only for outputs that carry words.
                    TableOutput relatedTo = new TableOutput(tableName,details);
                    SelectQuery query = (SelectQuery)joinList.get(k);
                    // The base table is removed from the related list; the same list object is
                    // shared by every output made from this base.
                    newTables.remove(tableName);
		            relatedTo.setRelatedTables(newTables);
                    logger.log(Level.FINEST,"Query formed for {0} is {1}",new Object[]{tOut.getTableName(),query});
                    relatedTo.setQuery(query);
                    tList.add(relatedTo);
                }
            }
        }
        SearchUtil.printTime("getAllPossibleOutputs",startTime);
        return tList;
    }
    /**
     * Counts rows by running a clone of the output's query through the custom-view manager on
     * dsName, with all columns selected, a Range(0,1) and its sort columns removed, and returns
     * the view model's row count. An output without a query gives 0, and the stored query is never
     * changed.
     */
    private int getNumRows(String dsName,TableOutput to) throws DataAccessException,RemoteException,CustomViewException{
        long startTime = System.currentTimeMillis();
        SelectQuery query = to.getQuery();
        SelectQuery newQuery = query == null ? null : (SelectQuery)query.clone();
        if(newQuery == null){
            return 0;
        }
        newQuery.addSelectColumn(new Column(null,"*"));
        newQuery.setRange(new Range(0,1));
        List sortCols = newQuery.getSortColumns();
        if((sortCols != null) && (sortCols.size() > 0)){
            for(int j=0;j<sortCols.size();j++){
                // Each pass removes the first sort column, so ordering plays no part in the count.
                newQuery.removeSortColumn(0);
            }
        }
        CustomViewRequest request = indexInfo.getCustomViewRequest(dsName,newQuery);
        ViewData vd = indexInfo.getCVManager().getData(request);
        CVTableModel cvModel = (CVTableModel) vd.getModel();
        int total = cvModel.getRowCount();
        logger.log(Level.FINEST,"Number of results for {0} is {1} ",new Object[]{to, new Integer(total)});
        SearchUtil.printTime("getNumRows",startTime);
        return total;

    }

    private TableOutput constructTableOutput(String tableName,List wordList,List colDetails )throws DataAccessException, RemoteException {
        return constructTableOutput(tableName,wordList,colDetails,null,null);      
    }
    /**
     * Group-by column and category are set only when cName is given; otherwise categ is ignored.
     */
    private TableOutput constructTableOutput(String tableName,List wordList,List colDetails,String cName,String categ )throws DataAccessException, RemoteException {
        TableOutput tOut = new TableOutput(tableName,colDetails);
        tOut.setSearchWords(wordList);
        if(cName != null){
            tOut.setGroupByColumn(cName);
            tOut.setGroupByCategory(categ);
        }
        return tOut;
    }
    private List getTablesOfCategory(Long appId,String category) throws DataAccessException,RemoteException{
        return indexInfo.getTablesOfCategory(appId,category);
    }
    /**
     * Fills one page of the output's query, read from its fromIndex with a range size of 1000,
     * into a new DataObject. Result columns are read by position: first the main table's columns,
     * then each related table's columns in relatedTables order. Main rows are deduplicated and,
     * when search words exist, ranked by rankData. Related rows with at least one non-null value
     * are deduplicated and added after all main rows. Every value is stored as a string.
     */
    private DataObject getOutput(Connection dCon,TableOutput to ) throws DataAccessException,MetaDataException, CustomViewException, RemoteException  {
        SelectQuery query = to.getQuery();
        String tableName = to.getTableName();
        List relatedTables = to.getRelatedTables();
        List relTds = null;
        // Related table definitions are kept in the same order as relatedTables, which the column
        // positions below rely on.
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if(relatedTables != null){
            relTds = new ArrayList();
            for(int i=0;i<relatedTables.size();i++){
                String tName = (String)relatedTables.get(i);
                TableDefinition relTd = MetaDataUtil.getTableDefinitionByName(tName);
                relTds.add(i,relTd);
            }
        }
        List queryColumns = query.getSelectColumns();
        List colNames = null;
        List priKeys = null;
        int count = 0;
        // A query that already selects columns is run as it is, and count stays 0, so those
        // columns are left in place afterwards.
        if((queryColumns != null) && (queryColumns.size() != 0) ){
        }
        else{
            colNames = to.getSelectColumns();
            if((colNames != null) && (colNames.size() > 0)){
                for(int i=0;i<colNames.size();i++){
                    String cName = (String)colNames.get(i);
                    Column col = new Column(tableName,cName);
                    query.addSelectColumn(col);
                }
                // The main table's primary-key columns are appended after the chosen columns so
                // that rankData can read them.
                PrimaryKeyDefinition pkDef = td.getPrimaryKey();
                priKeys = pkDef.getColumnList();
                if(priKeys != null){
                    for(int i=0;i<priKeys.size();i++){
                        String cName = (String)priKeys.get(i);
                        query.addSelectColumn(new Column(tableName,cName));
                    }
                }
                count = query.getSelectColumns().size();
            }
            else{
                count = addSelectColumns(query,td,relTds);
            }
        }
        int fromIndex = to.getFromIndex();
        query.setRange(new Range(fromIndex,1000));
        CustomViewRequest request = indexInfo.getCustomViewRequest(null,query);
        ViewData vd = indexInfo.getCVManager().getData(request);
        CVTableModel cvModel = (CVTableModel) vd.getModel();
        DataObject dao = DataAccess.constructDataObject();
        List uniqueRows = new ArrayList();
        List uniqueRelatedRows = new ArrayList();
        List colNamesList = new ArrayList();
        // Names to read back: the chosen columns then the primary keys, as added above, or else
        // every column of the main table in definition order.
        if((colNames != null) && (colNames.size() > 0)){
            colNamesList.addAll(colNames);
            if(priKeys != null){
                colNamesList.addAll(priKeys);
            }
        }
        else{
            colNamesList = td.getColumnNames();
        }
        int colIndex = 0;
        int total = cvModel.getRowCount();
        // colIndex runs across the result columns of row i; for example, with 3 main columns and
        // one related table of 2, positions 0 to 2 fill the main row and 3 to 4 the related row.
        for(int i=0;i<total;i++){
            colIndex = 0;
            Row mainRow = new Row(tableName);
            if(colNamesList.size() > 0){
                for(int j=0;j<colNamesList.size();j++){
                    colIndex = colIndex+1;
                    String cName = (String)colNamesList.get(j);
                    Object value = cvModel.getValueAt(i,colIndex - 1);
                    // A null value leaves the column unset instead of storing a string.
                    if(value != null){
                        mainRow.set(cName,value.toString());
                    }
                }
            }
            // Rows with equal contents appear once, in the order of first appearance.
            if(!uniqueRows.contains(mainRow)){
                uniqueRows.add(mainRow);
            }
            if(relatedTables != null){
                for(int k=0;k<relatedTables.size();k++){
                    TableDefinition relTd = (TableDefinition)relTds.get(k);
                    String relTableName = relTd.getTableName();
                    Row r = new Row(relTableName);
                    List relCols = relTd.getColumnNames();
                    boolean rowAdded = false;
                    for(int f=0;f<relCols.size();f++){
                        colIndex = colIndex+1;
                        String relColName = (String)relCols.get(f);
                        Object value = cvModel.getValueAt(i,colIndex - 1);
                        if(value != null){
                            r.set(relColName,value.toString());
                            rowAdded = true;
                        }
                    }
                    // A related row whose columns are all null, as from a join with no match, is
                    // not kept.
                    if(rowAdded){
                        if(!uniqueRelatedRows.contains(r)){
                            uniqueRelatedRows.add(r);
                        }
                    }
                }
            }
        }
        List words = to.getSearchWords();
        if(words != null){
            // Ranking happens only when the output carries search words.
            uniqueRows = rankData(to.getPkColumns(),to.getUniqueColumns(),uniqueRows,words);
        }
        for(int i=0;i<uniqueRows.size();i++){
            Row r = (Row)uniqueRows.get(i);
            dao.addRow(r);
        }
        for(int i=0;i<uniqueRelatedRows.size();i++){
            Row r = (Row)uniqueRelatedRows.get(i);
            dao.addRow(r);
        }
        // Columns added here, from the output's select columns or the table definitions, are
        // removed again, so the stored query goes back to having no select columns and the next
        // page adds them afresh.
        if(count != 0){
            removeSelectColumns(query);
        }
        return dao;
    }
    /**
     * Adds every column of the main table, then of each related table, in definition order, and
     * returns how many were added; getOutput's reading order depends on this order.
     */
    private int addSelectColumns(SelectQuery query,TableDefinition td,List relTds){
        List colNames = td.getColumnNames();
        String tName = td.getTableName();
        int count = 0;
        for(int i=0;i<colNames.size();i++){
            String colName = (String)colNames.get(i);
            Column col = new Column(tName,colName);
            query.addSelectColumn(col);
            count++;
        }
        if(relTds != null){
            for(int j=0;j<relTds.size();j++){
                TableDefinition relTd = (TableDefinition)relTds.get(j);
                String relTname = relTd.getTableName();
                List relCols = relTd.getColumnNames();
                for(int k=0;k<relCols.size();k++){
                    String colName = (String)relCols.get(k);
                    Column col = new Column(relTname,colName);
                    query.addSelectColumn(col);
                    count++;
                }
            }
            return count;
        }
        return count;
    }
    /**
     * Removes all select columns by always removing index 0: after each removal both i and size
     * drop by one, so with three columns index 0 is removed three times.
     */
    private void removeSelectColumns(SelectQuery query){
        List scs = query.getSelectColumns();
        int size = scs.size();
        for(int i=0;i<size;i++){
            query.removeSelectColumn(i);
            i=i-1;size=size-1;
        }
    }
    /**
     * Orders rows into four tiers, keeping input order within each tier. Tier one holds rows whose
     * key values contain every word, tier two rows whose unique-column values contain every word,
     * and tier three rows containing some of them; all others, and every non-key match when ucCols
     * is null, go last. Values must equal words exactly. Example with words [red, car]: unique
     * values [red, car] give tier two, and [red, x] tier three. An empty word list puts every row
     * in tier one, and a null keyCols returns rows unchanged.
     */
    private List rankData(List keyCols,List ucCols, List rows,List words){
        List rank1List = new ArrayList();
        List rank2List = new ArrayList();
        List rank3List = new ArrayList();
        List rank4List = new ArrayList();
        if(keyCols == null){
            return rows;
        }
        for(int i=0;i<rows.size();i++){
            Row row = (Row)rows.get(i);
            List keyValues = getValues(keyCols,row);
            List ucValues = null;
            if(ucCols != null){
                ucValues = getValues(ucCols,row);
            }
            if(keyValues.containsAll(words)){
                rank1List.add(row);
            }
            else if(ucValues != null){
                int size = words.size();
                int count = 0;
                for(int j=0;j<size;j++){
                   String value = (String)words.get(j);
                   if(ucValues.contains(value)){
                       count = count + 1; 
                   }
                }
                if(count == size){
                    rank2List.add(row);
                }
                else if(count > 0){
                    rank3List.add(row);
                }
                else{
                    rank4List.add(row);
                }
            }
            else{
                rank4List.add(row);
            }
        }
        rank1List.addAll(rank2List);
        rank1List.addAll(rank3List);
        rank1List.addAll(rank4List);
        return rank1List;
    }
    /**
     * Values of the given columns in order, with "" for a missing one, so the list length always
     * equals the column count.
     */
    private List getValues(List colList,Row r){
        List newList = new ArrayList();
        for(int i=0;i<colList.size();i++){
            String colName = (String)colList.get(i);
            Object val = r.get(colName);
            if(val != null){
                newList.add(val);
            }
            else{
                newList.add("");
            }
        }
        return newList;
    }
    /**
     * Closes a non-null connection and ignores any SQLException, so cleanup in a finally block
     * cannot replace an earlier exception.
     */
    private void safeClose(Connection con){
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException sqle) {}
    }
    /**
     * Same as the connection version, for a DataSet.
     */
    private void safeClose(DataSet ds) {
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (SQLException sqle) {}
    }
    
    /**
     * Groups the result tables by category. It loads the TableInCategory rows for those table
     * names, joined with AppCategories on CATEGORYID, maps each category id to its name and then
     * each name to its tables. The grouping is written to the log and not returned.
     */
    private void clusterResults(List finalResults) throws DataAccessException, RemoteException{
        int size = finalResults.size();
        List tableNames = new ArrayList();
        for(int i=0;i<size;i++){
            TableOutput tOut = (TableOutput)finalResults.get(i);
            String tName = tOut.getTableName();
            tableNames.add(tName);
        }
        logger.log(Level.FINEST,"The table names in the result are {0}",tableNames);
        SelectQuery sq = new SelectQueryImpl(new Table("TableInCategory"));
        String[] joinColumns = new String[]{"CATEGORYID"};
        Join join = new Join("TableInCategory","AppCategories",joinColumns,joinColumns,2);
        sq.addJoin(join);
        sq.addSelectColumn(new Column(null,"*"));
        Criteria cr = new Criteria(new Column("TableInCategory","TABLENAME"),tableNames.toArray(),8,false);
        sq.setCriteria(cr);
        DataObject resultDO = SearchUtil.getPersistence().get(sq);
        logger.log(Level.FINEST,"The result DO is {0}",resultDO);
        Iterator appCateg = resultDO.getRows("AppCategories");
        HashMap idVsName = new HashMap();
        while(appCateg.hasNext()){
            Row currRow = (Row)appCateg.next();
            Object categId = currRow.get("CATEGORYID");
            String category = (String)currRow.get("CATEGORY");
            idVsName.put(categId,category);
        }
        logger.log(Level.FINEST,"The id vs name mapping is {0}",idVsName);
        Iterator tablesToCateg = resultDO.getRows("TableInCategory");
        HashMap categToTables = new HashMap();
        while(tablesToCateg.hasNext()){
            Row currRow = (Row)tablesToCateg.next();
            Object id = currRow.get("CATEGORYID");
            String categName = (String)idVsName.get(id);
            String tableName = (String)currRow.get("TABLENAME");
            logger.log(Level.FINEST,"The categ name is {0} and the table name is {1}",new Object[] {categName,tableName});
            List names = (List)categToTables.get(categName);
            if(names == null){
                names = new ArrayList();
            }
            names.add(tableName);
            categToTables.put(categName,names);
        }
        logger.log(Level.INFO,"The category to tables are {0}",categToTables);
    }

}
