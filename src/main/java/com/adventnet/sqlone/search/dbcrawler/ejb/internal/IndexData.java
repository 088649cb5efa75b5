/*
 * Builds a word index for database columns: values are split into tokens, each token's String hash
 * code becomes a WORDHASHID, and occurrence counts are summed into rows of the configured index
 * table keyed by WORDHASHID and COLUMNID. Both processData overloads collect tokens into batch
 * buffers and hand them to updateWordOccurrences. That method fetches the rows already stored for
 * those hashes, raises their counts in a pending update object, and gathers unseen hashes with
 * their counts. updateDatabase then inserts the new rows, writes the updates and resets those
 * caches; when partial search is on, literal tokens not yet in WordMap are inserted there too.
 * setIndexTable must be called before processing, since every index query and row uses that table
 * name.
 */
package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

class IndexData{


	private static String className = IndexData.class.getName();

	private static Logger logger = Logger.getLogger(className);

	/**
	 * Supplies the index settings map (delimiters, word size limit, application id), stop-word
	 * checks, column ids and the persistence handles used for every read and write.
	 */
	private CrawlerUtility util=null;

	/**
	 * Hash ids whose index rows for the current column were fetched by fillCaches since the last
	 * write; a token found here is counted onto its stored row instead of being inserted. Keys are
	 * hashes only, so the set must be empty before another column is processed, which the forced
	 * write at the end of each processData call ensures on success.
	 */
	private HashSet wordHashIdList = new HashSet();

	/**
	 * Hash id to summed count for tokens with no stored row yet; each entry becomes one inserted
	 * row in updateDatabase.
	 */
	private HashMap newwordHashIdMap = new HashMap();

	/**
	 * Tokens that fillWords found missing from WordMap; updateDatabase writes them to WordMap and
	 * then empties the set.
	 */
	private HashSet words = new HashSet();

	private String indexTable = null;

	/**
	 * Pending changes: holds the fetched stored rows, whose WORDCOUNT values are raised in place
	 * and written by updateDatabase, which then replaces this object with an empty one.
	 */
	private DataObject updateDo = null;

	/**
	 * Set once updateDatabase has inserted rows; from then on existing index rows are fetched for
	 * every batch, since a numeric token may already have a row.
	 */
	private boolean written = false;

	/**
	 * Batch buffers: indexVector and wordCountList are aligned by position, so entry n of one
	 * holds a hash and entry n of the other its count; wordList holds the distinct literal tokens
	 * of the batch and is filled only for partial search.
	 */
	private ArrayList indexVector = new ArrayList(100);
	private ArrayList wordCountList = new ArrayList(100);

	private ArrayList wordList = new ArrayList(100);

	IndexData(CrawlerUtility util) throws DataAccessException{
		logger.entering(className,"IndexData");
		this.util = util;
		updateDo = DataAccess.constructDataObject();
	}

	void setIndexTable(String table){
		indexTable = table;
		logger.log(Level.FINEST,"Index Table set in IndexData is {0}",indexTable);
	}

	/**
	 * Indexes one page of a column. The query returns each distinct value with the number of rows
	 * holding it, sorted ascending and limited by Range(lLimit, increment), so a value stored in 5
	 * rows is read once and that count of 5 is credited to each of its tokens.
	 */
	void processData(String tableName,String colName,int lLimit,int increment,ColumnDetails cd)
		throws DataAccessException,CustomViewException, RemoteException{

		long startTime = System.currentTimeMillis();
		logger.entering(className,"processData",new Object[]{tableName,colName});

		SelectQuery query =  new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(new Column(tableName,colName));
		query.addSelectColumn(new Column(tableName,colName).count());
		query.addGroupByColumn(new Column(tableName,colName));
		query.addSortColumn(new SortColumn(tableName,colName,true));
		query.setRange(new Range(lLimit,increment));

		// The query runs through the custom-view manager against the data source named by
		// APPDSNAME; model column 0 is the value and column 1 its count.
		CustomViewRequest request = util.getCustomViewRequest(query,(String)util.getIndexInfo().get("APPDSNAME"));
		ViewData viewData = util.getCVManager().getData(request);
                CVTableModel model = (CVTableModel)viewData.getModel();
		int total = model.getRowCount();
		startTime             = util.printTime("fetchData"+colName,startTime);

		long columnIndex = util.getColumnIndex(tableName,colName);
		boolean fillCache = false;

		// The crawl flag is checked only after the page was fetched; when false the method returns
		// without touching the buffers or the database.
		if (util.crawl==false){
			return;
		}

		int maxWordSize = ((Integer)util.getIndexInfo().get("MAXWORDSIZE")).intValue();
		HashMap vocMap = util.getVocabularyInfo(tableName,colName);
		logger.log(Level.FINEST," vocabulary map returned for {0} . {1} is {2}",new Object[]{tableName,colName,vocMap});
		for(int i=0;i<total;i++){
			Object obj = model.getValueAt(i,0);
			String word = null;
			if (obj != null){
				word = obj.toString();
				int wordCount = ((Integer)model.getValueAt(i,1)).intValue();
				if (word != null && word.length() > 0){
					// Lowercasing and trimming come first, then apostrophes become spaces, and
					// only then is the word dropped if any character lies outside 32..127.
					word = word.toLowerCase().trim();
					word = removeApos(word);
					if (!isAscii(word)) continue;

					// A vocabulary entry maps a key to a stored value; a word equal to the value
					// ignoring case is replaced by the lowercased key. The scan goes on with the
					// replaced word, so a later entry can match and replace it again.
					if(vocMap != null){
						Iterator iterator = vocMap.keySet().iterator();
						while(iterator.hasNext()){
							String orgValue = (String)iterator.next();
							String dbValue = (String)vocMap.get(orgValue);
							if (dbValue.equalsIgnoreCase(word)){
								logger.log(Level.FINEST," VOCABULARY  word: {0} has got a mapping of {1} ",new Object[]{dbValue,orgValue});
								word = orgValue.toLowerCase();
							}
						}
					}
					boolean isNumeric = isWordNumeric(word);
					StringTokenizer tokenizer = null;
					// An empty delimiter set keeps a numeric word as a single token, e.g. "12-34"
					// stays whole. Once any non-numeric word is seen, fillCache stays true for the
					// rest of this call; before that no existing index rows are fetched unless this
					// indexer has already written some.
					if ( isNumeric == true ) {
						tokenizer = new StringTokenizer(word,"");
					}
					else {
						tokenizer = new StringTokenizer(word,(String)util.getIndexInfo().get("INDEXINGDELIMITERS"));
						fillCache = true;
					}
					while(tokenizer.hasMoreTokens()){

						String token = tokenizer.nextToken();
						int hashCode = token.hashCode();
						// Stop words (checked by hash) and tokens longer than MAXWORDSIZE are
						// dropped without being counted.
						if ( util.isStopWord(hashCode) ||  token.length() > maxWordSize) continue;
						Integer hashid = new Integer(hashCode);

						// Within a batch each hash is kept once and a repeat adds to its slot:
						// "red car" with count 2 and "red bus" with count 3 leave one entry for
						// "red" with count 5. Distinct tokens with equal hash codes share one
						// entry as well.
						int index = indexVector.indexOf(hashid);
						if ( index == -1){
							indexVector.add(hashid);

							if (util.partialSearch){
								if (wordList.contains(token) == false)
									wordList.add(token);
							}
							wordCountList.add(new Integer(wordCount));
						}
						else {
							Integer tempWc = (Integer)wordCountList.get(index);
							wordCountList.set(index,new Integer(wordCount+tempWc.intValue()));
						}
					
						// A full batch of 100 distinct hashes is flushed without forcing a write;
						// the database is written then only if the pending caches exceed 2000
						// entries.
						if (indexVector.size() >= 100){
							logger.log(Level.FINER ,"100 tokens added in indexVector and numRowsProcessed is {0}", new Integer(i+1));
							updateWordOccurrences(indexVector, wordList, wordCountList, columnIndex, false, fillCache);
							wordList.clear();
							indexVector.clear();
							wordCountList.clear();
						}
					}
				}//if !null && !=""
			}//if obj ! null
			if ( i != 0 && (i%1000) == 0 ) {
				logger.log(Level.FINEST, "1000 rows processed for {0} in {1}", new Object[]{colName, tableName});
			}
		}

		// The final flush forces updateDatabase, so on success every count of this call is stored
		// and the hash-only caches are empty before another column is processed.
		updateWordOccurrences(indexVector, wordList, wordCountList, columnIndex, true, fillCache);
		indexVector.clear();
		wordList.clear();
		wordCountList.clear();
		logger.log(Level.FINEST,"Processed {0} rows of data for {1} in table {2} ",new Object[]{new Integer(lLimit+increment),colName,tableName});
	}

	/**
	 * Indexes caller-supplied values, where wCount.get(i) is the count for values.get(i), so
	 * wCount must be at least as long as values. Unlike the paged overload it neither lowercases
	 * nor maps vocabulary, checks ASCII before replacing apostrophes, drops tokens of 200 or more
	 * characters instead of using MAXWORDSIZE, and splits numeric words like any other.
	 */
	void processData(String tableName,String colName,List values, List wCount,ColumnDetails cd)
		throws DataAccessException,RemoteException{
		logger.entering(className,"processData",new Object[]{tableName,colName,values});
		long columnIndex = util.getColumnIndex(tableName,colName);

		for(int i=0;i<values.size();i++){
			String word = (String)values.get(i);
			int wordCount = ((Integer)wCount.get(i)).intValue();
			word = word.trim();
			if (isAscii(word)){
				word = removeApos(word);
				StringTokenizer tokenizer = new StringTokenizer(word,(String)util.getIndexInfo().get("INDEXINGDELIMITERS"));

				while(tokenizer.hasMoreTokens()){

					String token = tokenizer.nextToken();
                                        int hashCode = token.hashCode();
					if (util.isStopWord(hashCode) ||  token.length() >= 200) continue;
					Integer hashid = new Integer(hashCode);
					// Hashes are appended without merging repeats and all values form one batch;
					// updateWordOccurrences handles repeats by adding each occurrence's count in
					// turn.
					indexVector.add(hashid);
					if (util.partialSearch){
						if (wordList.contains(token) == false)
							wordList.add(token);
					}
					wordCountList.add(new Integer(wordCount));
				}
                        }
		}
		// Stored rows are always fetched here and the write is always forced.
		updateWordOccurrences(indexVector, wordList, wordCountList, columnIndex, true, true);
		indexVector.clear();
		wordCountList.clear();
		wordList.clear();
	}


	/**
	 * Accepts only characters 32 through 127, so a tab, a newline or an accented letter rejects
	 * the whole word; an empty string passes.
	 */
	private boolean isAscii(String word) {
		int length = word.length();
		char aChar;
		for(int i = 0; i < length; i++){
			aChar = word.charAt(i);
			if ((aChar < 32) || (aChar > 127)){
				return false;
			}
		}
		return true;
	}

	// A word is numeric when it holds a digit and no letter of any case or script.
	private boolean isWordNumeric(String input ) {
		// "1234" and "12-34" are numeric; "a12" and "--" are not.
		boolean isNumeric = true;
		boolean hasDigit = false;
		char currChar;
		int type;
		// The loop stops at the first letter. Only DECIMAL_DIGIT_NUMBER sets hasDigit, so an empty
		// string or one made only of punctuation and spaces is not numeric.
		for ( int i = 0; i < input.length() && isNumeric == true ; i++ ) {
			currChar = input.charAt(i);
			type = Character.getType(currChar);

			String typeStr = "";

			switch (type ) {
				case Character.UNASSIGNED:
					typeStr = "UNASSIGNED";
					break;
				case Character.UPPERCASE_LETTER:
					typeStr = "UPPERCASE LETTER";
					isNumeric = false;
					break;
				case Character.LOWERCASE_LETTER:
					typeStr = "LOWERCASE LETTER";
					isNumeric = false;
					break;
				case Character.TITLECASE_LETTER:
					typeStr = "TITLECASE LETTER";
					isNumeric = false;
					break;
				case Character.MODIFIER_LETTER:
					typeStr = "MODIFIER LETTER";
					isNumeric = false;
					break;
				case Character.OTHER_LETTER:
					typeStr = "OTHER LETTER";
					isNumeric = false;
					break;
				case Character.NON_SPACING_MARK:
					typeStr = "NON SPACING MARK";
					break;
				case Character.ENCLOSING_MARK:
					typeStr = "ENCLOSING MARK";
					break;
				case Character.COMBINING_SPACING_MARK:
					typeStr = "COMBINING SPACING MARK";
					break;
				case Character.DECIMAL_DIGIT_NUMBER:
					typeStr = "DECIMAL DIGIT NUMBER";
					hasDigit = true;
					break;
				case Character.LETTER_NUMBER:
					typeStr = "LETTER NUMBER";
					break;
				case Character.OTHER_NUMBER:
					typeStr = "OTHER NUMBER";
					break;
				case Character.SPACE_SEPARATOR:
					typeStr = "SPACE SEPARATOR";
					break;
				case Character.LINE_SEPARATOR:
					typeStr = "LINE SEPARATOR";
					break;
				case Character.PARAGRAPH_SEPARATOR:
					typeStr = "PARAGRAPH SEPARATOR";
					break;
				case Character.CONTROL:
					typeStr = "CONTROL";
					break;
				case Character.FORMAT:
					typeStr = "FORMAT";
					break;
				case Character.PRIVATE_USE:
					typeStr = "PRIVATE USE";
					break;
				case Character.SURROGATE:
					typeStr = "SURROGATE";
					break;
				case Character.DASH_PUNCTUATION:
					typeStr = "DASH PUNCTUATION";
					break;
				case Character.END_PUNCTUATION:
					typeStr = "END_PUNCTUATION";
					break;
				case Character.CONNECTOR_PUNCTUATION:
					typeStr = "CONNECTOR PUNCTUATION";
					break;
				case Character.OTHER_PUNCTUATION:
					typeStr = "OTHER PUNCTUATION";
					break;
				case Character.MATH_SYMBOL:
					typeStr = "MATH_SYMBOL";
					break;
				case Character.CURRENCY_SYMBOL:
					typeStr = "CURRENCY SYMBOL";
					break;
				case Character.MODIFIER_SYMBOL:
					typeStr = "MODIFIER SYMBOL";
					break;
				case Character.OTHER_SYMBOL:
					typeStr = "OTHER SYMBOL";
					break;
				case Character.INITIAL_QUOTE_PUNCTUATION:
					typeStr = "INITIAL_QUOTE_PUNCTUATION";
					break;
				case Character.FINAL_QUOTE_PUNCTUATION:
					typeStr = "FINAL_QUOTE_PUNCTUATION";
					break;
			}
		}	
		return isNumeric && hasDigit;
	}


	/**
	 * Queries WordMap for this application's entries among the batch words and removes each word
	 * found from the list passed in, so the caller's buffer is changed; the rest are queued in
	 * words. For ["red","car"] with "red" already stored, only "car" is queued.
	 */
	private void fillWords(List wordList) throws DataAccessException , RemoteException
	{
		int size = wordList.size();
		if (size == 0) return;

		SelectQuery query = new SelectQueryImpl(new Table("WordMap"));
		query.addSelectColumn(new Column("WordMap","*"));
		Long appId = (Long)util.getIndexInfo().get("APPLICATIONID");
		Criteria criteria = new Criteria(new Column("WordMap", "WORD"),wordList.toArray(new String[size]), 8);
              	criteria = criteria.and(new Criteria(new Column("WordMap", "APPLICATIONID"),appId,0));
		query.setCriteria(criteria);
		DataObject existingWordsDo = util.getPersistence().get(query);
		Iterator it = existingWordsDo.getRows("WordMap");
		while(it.hasNext()){
			Row ir = (Row)it.next();
			String word = (String)ir.get("WORD");
			wordList.remove(word);	
		}
		words.addAll(wordList);
	}



	/**
	 * Fetches this column's index rows whose WORDHASHID is in the batch, records their hashes in
	 * wordHashIdList and returns them for merging into updateDo; an empty batch returns null
	 * without a query.
	 */
	private DataObject fillCaches(List indexVector,long columnIndex) throws DataAccessException,RemoteException{
		int size = indexVector.size();
		if (size == 0) return null;

		SelectQuery query = new SelectQueryImpl(new Table(indexTable));
		query.addSelectColumn(new Column(indexTable,"*"));
		Criteria criteria = new Criteria(new Column(indexTable,"WORDHASHID"),indexVector.toArray(new Integer[size]), 8);
               	criteria = criteria.and(new Criteria(new Column(indexTable,"COLUMNID"),new Long(columnIndex),0));
		query.setCriteria(criteria);
		DataObject existingRowsDo = util.getPersistence().get(query);
		Iterator it = existingRowsDo.getRows(indexTable);
		while(it.hasNext()){
			Row ir = (Row)it.next();
			Integer hashId = (Integer)ir.get("WORDHASHID");
			wordHashIdList.add(hashId);
		}
		return existingRowsDo;
	}

	/**
	 * Each apostrophe becomes a space instead of being deleted, so the parts around it split into
	 * separate tokens when space is among the delimiters.
	 */
	private String removeApos(String word){
		char quote = '\'';
		char space = ' ';

		return word.replace(quote,space); 
	}

	/**
	 * Routes each batch hash either to its stored row or to the new-hash map. With fillCache false
	 * and nothing written yet, no stored rows are fetched, so every hash is treated as new.
	 */
	private void updateWordOccurrences(ArrayList indexVector,ArrayList wordList,
			ArrayList wordCountList,long columnIndex,boolean updateDB,boolean fillCache) 
		throws DataAccessException,RemoteException{
		long startTime = System.currentTimeMillis();
		if (util.partialSearch) fillWords(wordList);

		if (fillCache || written){
			DataObject existingRowsDo = fillCaches(indexVector,columnIndex);
			if ( existingRowsDo != null ){
				updateDo.merge(existingRowsDo);
			}
			logger.log(Level.FINER,"The size of WordHashIDs is {0} ",new Integer(wordHashIdList.size()));
			startTime             = util.printTime("fillCaches",startTime);
		}

		// A fetched row with WORDCOUNT 10 and a batch count of 3 becomes 13 in updateDo; a new
		// hash seen with 2 in one batch and 5 in a later one is held as 7 and inserted once with
		// WORDCOUNT 7.
		for(int l=0;l<indexVector.size();l++){
			Integer thash = (Integer)indexVector.get(l);
			if (wordHashIdList.contains(thash)){
				Row uRow   =    new Row(indexTable);
				uRow.set("WORDHASHID",thash);
				uRow.set("COLUMNID",new Long(columnIndex));
				// The row is found by WORDHASHID and COLUMNID; it is present because a hash enters
				// wordHashIdList only through fillCaches, whose rows were merged into updateDo.
				uRow       =    updateDo.getFirstRow(indexTable, uRow);
				int wc = ((Integer)uRow.get("WORDCOUNT")).intValue();
				wc     += ((Integer)wordCountList.get(l)).intValue();
				uRow.set("WORDCOUNT",new Integer(wc));
				logger.log(Level.FINER,"Row updated is {0}",uRow);
				updateDo.updateRow(uRow);
			}
			else {
				Integer tempWc = (Integer)newwordHashIdMap.get(thash);
				if (tempWc != null ){
					tempWc = new Integer(tempWc.intValue()+((Integer)wordCountList.get(l)).intValue());
				}
				else {
					tempWc = (Integer)wordCountList.get(l);
				}
				newwordHashIdMap.put(thash,tempWc);

			}//end of if-else
		}//end for
		logger.log(Level.FINER,"Number of new tokens is {0}",new Integer(newwordHashIdMap.size()));
		startTime             = util.printTime("DAO:Updation",startTime);
		// The threshold counts pending hashes, stored plus new: 1500 stored and 501 new give 2001
		// and trigger a write before the page ends.
		int size = wordHashIdList.size() + newwordHashIdMap.size();
		if ( size > 2000 || updateDB){
			updateDatabase(columnIndex);
		}
	}

	/**
	 * Inserts one row per new hash, sets written so later batches fetch the rows just inserted
	 * instead of inserting them again, writes the raised counts held in updateDo, then empties the
	 * caches and starts a fresh updateDo.
	 */
	private void updateDatabase(long columnIndex) throws DataAccessException,RemoteException{

		long startTime = System.currentTimeMillis();
		Iterator addIt = newwordHashIdMap.keySet().iterator();
		logger.log(Level.FINER,"New HASHID is {0}", newwordHashIdMap);
		DataObject addDo = DataAccess.constructDataObject();
		while(addIt.hasNext()){
			Integer hashid = (Integer)addIt.next();
			Integer count = (Integer)newwordHashIdMap.get(hashid);
			Row row = new Row(indexTable);
			row.set("WORDHASHID",hashid);
			row.set("WORDCOUNT",count);
			row.set("COLUMNID",new Long(columnIndex));
			addDo.addRow(row);
		}

		startTime             = util.printTime("ADD and UPDATE DO construction ",startTime);

		// A failed insert is logged and thrown on, before the update and the cache reset below, so
		// the caller does not go on as if the data were indexed.
		try{

			util.getPurePersistence().add(addDo);
			written = true;
		}
		catch(DataAccessException dae)
		{
			logger.log(Level.SEVERE,"Data not indexed properly");
			throw dae;
		}
		startTime             = util.printTime("Database:Addition",startTime);
		logger.log(Level.FINER,"DataObject to be updated is {0} ",updateDo);
		util.getPurePersistence().update(updateDo);

		startTime             = util.printTime("Database:Updation",startTime);

		// wordHashIdList is emptied together with replacing updateDo, since a hash left in the set
		// would be looked up in the new, empty updateDo.
		wordHashIdList.clear();

		newwordHashIdMap.clear();
		updateDo = DataAccess.constructDataObject();

		// WordMap rows go through getPersistence after the index writes; if that add throws, words
		// keeps its contents.
		if (util.partialSearch){
			logger.log(Level.FINEST,"Words to be added to WordMap are {0}",words);
			DataObject wordDo = DataAccess.constructDataObject();
			ArrayList wordsToAdd = new ArrayList(words);
			int wSize = wordsToAdd.size();
			Long appId = (Long)util.getIndexInfo().get("APPLICATIONID");
			for(int i=wSize-1;i>=0;i--){
				String word = (String)wordsToAdd.get(i);
				Row wordMapRow = new Row("WordMap");
				wordMapRow.set("APPLICATIONID",appId);
				wordMapRow.set("WORD",word);
				wordDo.addRow(wordMapRow);
			}
			util.getPersistence().add(wordDo);
			
			words.clear();
		}
	}
}  // end of class IndexData
