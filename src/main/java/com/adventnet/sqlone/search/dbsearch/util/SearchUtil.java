package com.adventnet.sqlone.search.dbsearch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.persistence.ejb.PersistenceRemoteHome;
import com.adventnet.sqlone.search.dbsearch.SearchException;
import com.adventnet.sqlone.search.util.StopWords;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class contains operations related to search such as split and tokenization.
 *
 */
public class SearchUtil {

	private static StopWords stopWords = null;
	private static Row indexRow = null;
	private static String[] logicalOps = null;
	private static String[] relOps = null;
	private static String[] sqlOps = null;
	private static PersistenceRemote persistence = null;
	private static String className = SearchUtil.class.getName();
	private static Logger logger = Logger.getLogger(className);
	
	static {
		stopWords = new StopWords();
		long startTime = System.currentTimeMillis();
		// The operators are filled before anything else, so isOperator works even if the
		// persistence lookup fails.
		fillOperators();
		startTime = printTime ("fillOperators", startTime);
		lookUpPersistence();
		startTime = printTime ("lookUpPersistence", startTime);
		try {
			// Only the first SearchIndexInfo row is kept; getIndexRow and setDefaultDS read from
			// it. When the persistence lookup failed, indexRow stays null and getIndexConnection
			// reports that.
			if (persistence != null) {
				DataObject searchDao = persistence.get("SearchIndexInfo", (Row) null);
				indexRow = searchDao.getFirstRow("SearchIndexInfo");
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception in fetching SearchIndexInfo", e);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in fetching SearchIndexInfo", e);
		}
		printTime ("SearchIndexInfo Fetch", startTime);
	}
	
	/**
	 * Failures are only logged, so persistence stays null and getPersistence returns null.
	 */
	private static void lookUpPersistence() {
		try {
			InitialContext context = new InitialContext();
			PersistenceRemoteHome prHome = (PersistenceRemoteHome)context.lookup("Persistence");
			persistence = prHome.create();
		} catch (NamingException e) {
			logger.throwing(className, "lookUpPersistence", e);
		} catch (RemoteException e) {
			logger.throwing(className, "lookUpPersistence", e);
		} catch (CreateException e) {
			logger.throwing(className, "lookUpPersistence", e);
		}
	}

	/**
	 * Method to check whether the string contains double Quotes and split the word in accordance.
	 * @param word string to be splitted.
	 * @return List keyWords list of words after splitting.
	 */
	public static List splitWord(String word){
		if(word == null){
			return null;
		}
		int index = word.indexOf("\"");
		List words = new ArrayList();
		if(index != -1){
			if(index > 0){
				String keyWord = word.substring(0, index).trim();
				// A segment that is empty after trimming adds nothing, because getKeyWords yields
				// no tokens for it.
				if(!keyWord.equals(" ")){
					words.addAll(getKeyWords(keyWord));
				}
			}
			int nextIndex = 0;
			// Each pass reads one quoted phrase and then any plain text up to the next opening
			// quote. For the input foo "Bar Baz" qux the result is [foo, bar baz, qux]: the quoted
			// phrase is lowercased but kept whole, with no stop-word split.
			while(index != -1){
				nextIndex = word.indexOf("\"", index+1);
				// A quote with no closing partner runs to the end of the text.
				if(nextIndex == -1){
					nextIndex = word.length();
				}
				String keyWord = word.substring(index + 1, nextIndex);
				words.add(keyWord.toLowerCase());
				index = word.indexOf("\"", nextIndex + 1);
				// diff is negative when no further quote exists, so the loop's last trailing text
				// is left to the check after the loop.
				int diff = index - nextIndex;
				if(diff > 1){
					keyWord = word.substring(nextIndex + 1, index).trim();
					if(!keyWord.equals(" ")){
						words.addAll(getKeyWords(keyWord));
					}
				}
			}
			// nextIndex is the last closing quote (or the end of the text) here, so this takes
			// whatever text follows it.
			if(nextIndex + 1 < word.length()){
				String keyWord = word.substring(nextIndex + 1, word.length()).trim();
				if(!keyWord.equals(" ")){
					words.addAll(getKeyWords(keyWord));
				}
			}
		}else{
			words.addAll(getKeyWords(word));
		}
		return words;
	}

	/**
	 * Method to split list of words into segments using a delimiter.
	 * Numeric words are added as they are; other words are tokenized and a token is added to the list <appWords>
	 * if it contains a "*" or if it is not a stop word.
	 *
	 * @param words the list of words.
	 * @param delimiter the word delimiter.
	 * @return appWords
	 */
	public static List splitIntoSegments(List words, String delimiter) {
		// Numeric words are added whole even when they are repeated; other tokens are added at
		// most once.
		List appWords = new ArrayList();
		for(int i = 0;i < words.size();i++){
			String word = ((String)words.get(i));
			if(isWordNumeric(word)){
				appWords.add(word);
			}else{
				splitUsingDelimiters(word, delimiter, appWords);
			}
		}
		logger.log(Level.FINEST, "New words formed after applying delimiter {0} is {1}", new Object[] { delimiter, appWords });
		return appWords;
	}

	/**
	 * This method splits a list of words into segments based on the delimiters within them.
	 *
	 * @param words list of words to be split into segments.
	 * @param delimiters map of application id to delimiter.
	 * @return the split words for each application id, along with their union under "UNIONLIST".
	 */
	public static HashMap splitIntoSegments(List words, HashMap delimiters) {
		logger.log(Level.FINER, "Delimiters are {0}", delimiters);
		HashSet unionWords = new HashSet();
		HashMap splitMap = new HashMap();
		for (Iterator it = delimiters.keySet().iterator(); it.hasNext();) {
			Long appId = ((Long) it.next());
			List appWords = new ArrayList();
			String delimiter = ((String) delimiters.get(appId));
			for (int i = 0; i < words.size(); i++) {
				String word = (String) words.get(i);
				if(isWordNumeric(word)){
					appWords.add(word);
				}else{
					splitUsingDelimiters(word, delimiter, appWords);
				}
			}
			logger.log(Level.FINEST, "New words formed after applying delimiter {0} is {1}", new Object[] { delimiter, appWords });
			// The union drops duplicates across applications, and its order is not defined.
			unionWords.addAll(appWords);
			splitMap.put(appId, appWords);
		}
		// The key "UNIONLIST" sits in the same map as the Long application ids.
		splitMap.put("UNIONLIST", new ArrayList(unionWords));
		logger.log(Level.FINEST, "Final set of split words are {0}", splitMap);
		return splitMap;
	}

	/**
	 * StringTokenizer treats each character of delimiter as a separate delimiter. A token already
	 * in appWords is skipped, including one added from an earlier word. A token holding "*" is
	 * kept even if it is a stop word.
	 */
	private static void splitUsingDelimiters(String word, String delimiter, List appWords) {
		StringTokenizer tokenizer = new StringTokenizer(word, delimiter);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (!appWords.contains(token)) {
				if (token.indexOf("*") > -1) {
					appWords.add(token);
				} else if (!stopWords.isStopWord(token.hashCode())) {
					appWords.add(token);
				}
			}
		}
	}

	/**
	 * A word is numeric when it holds a digit and no letter of any case or script. For example
	 * "123" and "12-34" return true; "ABC", "abc1", "," and an empty string return false.
	 */
	static boolean isWordNumeric(String input) {
		boolean isNumeric = true;
		boolean hasDigit = false;
		// The loop stops at the first character that clears the flag; the typeStr labels do not
		// affect the result.
		for (int i = 0; i < input.length() && isNumeric; i++) {
			char currChar = input.charAt(i);
			int type = Character.getType(currChar);
			String typeStr = "";
			switch (type) {
			case Character.COMBINING_SPACING_MARK:
				typeStr = "COMBINING SPACING MARK";
				break;

			case Character.CONNECTOR_PUNCTUATION:
				typeStr = "CONNECTOR PUNCTUATION";
				break;

			case Character.CONTROL:
				typeStr = "CONTROL";
				break;

			case Character.CURRENCY_SYMBOL:
				typeStr = "CURRENCY SYMBOL";
				break;

			case Character.DASH_PUNCTUATION:
				typeStr = "DASH PUNCTUATION";
				break;

			case Character.DECIMAL_DIGIT_NUMBER:
				typeStr = "DECIMAL DIGIT NUMBER";
				hasDigit = true;
				break;

			case Character.NON_SPACING_MARK:
				typeStr = "NON SPACING MARK";
				break;

			case Character.ENCLOSING_MARK:
				typeStr = "ENCLOSING MARK";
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

			case Character.UNASSIGNED:
				typeStr = "UNASSIGNED";
				break;

			case Character.PARAGRAPH_SEPARATOR:
				typeStr = "PARAGRAPH SEPARATOR";
				break;

			case Character.LINE_SEPARATOR:
				typeStr = "LINE SEPARATOR";
				break;

			case Character.LETTER_NUMBER:
				typeStr = "LETTER NUMBER";
				break;

			case Character.PRIVATE_USE:
				typeStr = "PRIVATE USE";
				break;

			case Character.UPPERCASE_LETTER:
				typeStr = "UPPERCASE LETTER";
				isNumeric = false;
				break;

			case Character.LOWERCASE_LETTER:
				typeStr = "LOWERCASE LETTER";
				isNumeric = false;
				break;

			case Character.FORMAT:
				typeStr = "FORMAT";
				break;

			case Character.OTHER_NUMBER:
				typeStr = "OTHER NUMBER";
				break;

			case Character.SPACE_SEPARATOR:
				typeStr = "SPACE SEPARATOR";
				break;

			case Character.END_PUNCTUATION:
				typeStr = "END_PUNCTUATION";
				break;

			case Character.FINAL_QUOTE_PUNCTUATION:
				typeStr = "FINAL_QUOTE_PUNCTUATION";
				break;

			case Character.INITIAL_QUOTE_PUNCTUATION:
				typeStr = "INITIAL_QUOTE_PUNCTUATION";
				break;

			case Character.MATH_SYMBOL:
				typeStr = "MATH_SYMBOL";
				break;

			case Character.MODIFIER_SYMBOL:
				typeStr = "MODIFIER SYMBOL";
				break;

			case Character.OTHER_PUNCTUATION:
				typeStr = "OTHER PUNCTUATION";
				break;

			case Character.OTHER_SYMBOL:
				typeStr = "OTHER SYMBOL";
				break;

			case Character.SURROGATE:
				typeStr = "SURROGATE";
				break;
			}
		}
		return isNumeric && hasDigit;
	}

	/**
	 * Method to group list of words.
	 * @param cvMap Map containing words as key and List of columns as value.
	 * @param words List of words to be grouped.
	 * @return HashMap containing grouped words as key and list of columns as value.
	 */
	public static HashMap groupWords(HashMap cvMap, List words, String delimiter) {
		HashMap map = new HashMap();
		for (int i = 0; i < words.size(); i++) {
			String word = (String) words.get(i);
			List newCols = null;
			StringTokenizer tokenizer = null;
			if(isWordNumeric(word)){
				// An empty delimiter set keeps a numeric word as a single token.
				tokenizer = new StringTokenizer(word, "");// NO I18N
			}else{	
				tokenizer = new StringTokenizer(word, delimiter);
			}	
			int numTokens = tokenizer.countTokens();
			int existCount = 0;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (!stopWords.isStopWord(token.hashCode())) {
					List cols = (List) cvMap.get(token);
					if (cols != null) {
						existCount++;
						if (newCols == null) {
							newCols = new ArrayList(cols);
						} else {
							for (int j = 0; j < newCols.size(); j++) {
								String colName = (String) newCols.get(j);
								if (!cols.contains(colName)) {
									// Stepping j back offsets the shift left caused by the
									// removal, so no column is skipped.
									newCols.remove(j);
									j--;
								}
							}
						}
					}
				} else {
					existCount++;
				}
			}
			if (numTokens == existCount && newCols != null && newCols.size() != 0) {
				map.put(word, newCols);
			}
		}
		return map;
	}

	/**
	 * Method to find out tables which can be processed with respect to the given inputs.
	 * @param ptables List of tables which can be processed.
	 * @param tabs List of input tables.
	 * @return List of tables which are resultant after the given input.
	 */
	public static List getTablesToProcess(List ptables, List tabs) {
		if(ptables == null){
			return null;
		}
		if(tabs == null){
			return ptables;
		}
		List newList = new ArrayList();
		for (int i = 0; i < ptables.size(); i++) {
			String tableName = (String) ptables.get(i);
			for (int j = 0; j < tabs.size(); j++) {
				String inputTable = (String) tabs.get(j);
				if (inputTable.equalsIgnoreCase(tableName)) {
					newList.add(tableName);
					break;
				} else if (inputTable.startsWith(tableName + ".")) { 
					newList.add(tableName);
					break;
				}
			}
		}
		return newList;
	}

	/**
	 * This method computes the dominant tables given any list of tables.
	 *
	 * @param inputTables the list of input tables.
	 * @param fkNeeded boolean value that determines whether the dominant foreign key tables needs to be added to the list.
	 * @return the list of dominant tables.
	 * @throws DataAccessException 
	 * @throws RemoteException 
	 */
	public static List findDominantTable(List inputTables, boolean fkNeeded) throws DataAccessException, RemoteException {
		logger.log(Level.FINER, "The input for findDominantTable is {0}", inputTables);
		SelectQuery sq = new SelectQueryImpl(new Table("RelationshipInfo"));
		String[] tableArray = new String[inputTables.size()];
		Criteria cr = new Criteria(new Column("RelationshipInfo", "ORIGINTABLENAME"), inputTables.toArray(tableArray), 8);
		cr = cr.and(new Criteria(new Column("RelationshipInfo", "DESTTABLENAME"), inputTables.toArray(tableArray), 8));
		sq.setCriteria(cr);
		sq.addSelectColumn(new Column("RelationshipInfo", "*"));
		DataObject resDO = getPersistence().get(sq);
		List originTables = new ArrayList();
		List fkTables = new ArrayList();
		logger.log(Level.FINEST, "The tables in the result DO are {0}", resDO.getTableNames());
		for (Iterator it = resDO.getRows("RelationshipInfo"); it.hasNext();) {
			Row currRow = (Row) it.next();
			// Column 4 is read as the origin table name and column 9 as an Integer key type. Rows
			// with key type 1 go to fkTables.
			String originTable = (String) currRow.get(4);
			int keyType = ((Integer) currRow.get(9)).intValue();
			if (!originTables.contains(originTable)) {
				originTables.add(originTable);
			}
			if (keyType == 1) {
				fkTables.add(originTable);
			}
		}
		logger.log(Level.FINEST, "The origin and fk tables are {0} and {1}", new Object[] { originTables, fkTables });
		List dominantList = new ArrayList();
		dominantList.addAll(inputTables);
		// A dominant table is an input table that is never the origin of a relationship whose two
		// ends are both input tables.
		for (int i = 0; i < originTables.size(); i++) {
			String table = (String) originTables.get(i);
			dominantList.remove(table);
		}
		if (fkNeeded) {
			for (int j = 0; j < fkTables.size(); j++) {
				String table = (String) fkTables.get(j);
				if (!dominantList.contains(table)) {
					dominantList.add(table);
				}
			}
		}
		logger.log(Level.FINER, "The list of dominant tables are {0}", dominantList);
		return dominantList;
	}

	private static List getKeyWords(String word) {
		List keyWords = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(word);
		while (tokenizer.hasMoreTokens()) {
			String keyWord = tokenizer.nextToken();
			keyWords.add(keyWord.toLowerCase());
		}
		return keyWords;
	}

	public static void setDBThreadLocal(String dsName) {
		DBThreadLocal.set(dsName);
	}

	/**
	 * Method to get connection for DSNAME.
	 * @param dsName String DBNAME for which connection to be obtained.
	 * @return Connection connection for dsName.
	 * @throws DataAccessException exception during connection fetch.
	 * @throws SearchException exception during connection fetch.
	 */
	public static Connection getConnection(String dsName) throws DataAccessException, SearchException {
		long startTime =  System.currentTimeMillis();
 		// The data source stays set on this thread after the call, so later calls to
 		// getConnection() also use it.
 		setDBThreadLocal(dsName);
		RelationalAPI relApi = RelationalAPI.getInstance();
		Connection con = null;
		try {
			con = relApi.getConnection();
		} catch (SQLException e) {
			throw new SearchException(e.getMessage(), e);
		}
	        printTime("getConnectionForDS", startTime);
		return con;
	}

	/**
	 * Method to get connection for INDEXDSNAME.
	 * @return Connection connection for indexName.
	 * @throws SearchException exception during connection fetch.
	 */
	public static Connection getIndexConnection() throws SearchException {
		long startTime = System.currentTimeMillis();
		if (indexRow == null) {
			throw new SearchException("SearchIndexInfo could not be read");
		}
		setDefaultDS();
		RelationalAPI relApi = RelationalAPI.getInstance();
		Connection con = null;
		try {
			con = relApi.getConnection();
		} catch (SQLException e) {
			throw new SearchException(e.getMessage(), e);
		}
	        printTime("getIndexConnection", startTime);
		return con;
	}

	/**
	 * This method sets the default indexed data source for the related thread.
	 *
	 */
	public static void setDefaultDS() {
		// indexRow stays null if the SearchIndexInfo fetch in the static block failed; the search
		// bean then fails at creation, in getIndexConnection, before any call gets here.
		setDBThreadLocal((String)indexRow.get("INDEXDSNAME"));
	}

	/**
	 * Method to get connection for defaultDBName.
	 * @return Connection connection for defaultName.
	 * @throws SearchException exception during connection fetch.
	 */
	public static Connection getConnection() throws SearchException {
		long startTime = System.currentTimeMillis();
		RelationalAPI relApi = RelationalAPI.getInstance();
		Connection conn = null;
		try {
			conn = relApi.getConnection();
		} catch (SQLException e) {
			throw new SearchException(e.getMessage(), e);
		}
	        printTime("getConnection", startTime);
		return conn;
	}

	/**
	 * This method finds the position of the first occurrence of an operator in the list.
	 *
	 * @param subList the list in which the position is to be determined.
	 * @return the position of the operator.
	 */
	public static int getOperatorPosition(List subList) {
		for (int i = 0; i < subList.size(); i++) {
			String word = ((String) subList.get(i)).toLowerCase();
			if (isOperator(word)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each array must stay sorted, because isOperator finds entries with Arrays.binarySearch.
	 */
	public static void fillOperators() {
		logicalOps = new String[] { "and", "or" };
		Arrays.sort(logicalOps);

		relOps = new String[] { "<", ">", "=", ">=", "<=", "!=" };
		Arrays.sort(relOps);

		// Two-word operators match only when one list entry holds the whole phrase, such as "not
		// in".
		sqlOps = new String[] { "in", "like", "between", "not in", "not like" };
		Arrays.sort(sqlOps);

	}

	/**
	 * This method checks whether a word is an operator.
	 *
	 * @param checkWord the word to be checked.
	 * @return boolean value that is <code>true</code> if the word is an operator.
	 */
	public static boolean isOperator(String checkWord) {

		if (Arrays.binarySearch(relOps, checkWord) >= 0) {
			return true;
		} else if (Arrays.binarySearch(sqlOps, checkWord) >= 0) {
			return true;
		} else if (Arrays.binarySearch(logicalOps, checkWord) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Method to sort tables with respect to ranks given in non-increasing order.
	 * @param tables List of tables.
	 * @param ranks List of ranks given in double format for each table.
	 * @return List of sorted tables.
	 */
	public static List sortDouble(List tables, List ranks) {
		int size = ranks.size();
		double[] ranksArray = new double[size];
		for (int i = 0; i < size; i++) {
			ranksArray[i] = ((Double) ranks.get(i)).doubleValue();
		}
		Arrays.sort(ranksArray);
		List sortedRanks = new ArrayList();
		for (int j = size - 1; j >= 0; j--) {
			sortedRanks.add(new Double(ranksArray[j]));
		}
		List sortedTables = new ArrayList();
		for (int k = 0; k < sortedRanks.size(); k++) {
			Double d = ((Double) sortedRanks.get(k));
			int index = ranks.indexOf(d);
			String tableName = ((String) tables.get(index));
			sortedTables.add(tableName);
			tables.remove(index);
			ranks.remove(index);
		}
		return sortedTables;
	}

	/**
	 * Method to sort tables with respect to ranks given in non-decreasing order.
	 * @param tables List of tables.
	 * @param ranks List of ranks given in integer format for each table.
	 * @return List of sorted tables.
	 */
	public static List sortInteger(List tables, List ranks) {
		int size = ranks.size();
		int[] ranksArray = new int[size];
		for (int i = 0; i < size; i++) {
			ranksArray[i] = ((Integer) ranks.get(i)).intValue();
		}
		Arrays.sort(ranksArray);
		List sortedRanks = new ArrayList();
		for (int j = 0; j < ranksArray.length; j++) {
			sortedRanks.add(new Integer(ranksArray[j]));
		}
		List sortedTables = new ArrayList();
		for (int k = 0; k < sortedRanks.size(); k++) {
			Integer d = (Integer) sortedRanks.get(k);
			int index = ranks.indexOf(d);
			String tableName = (String) tables.get(index);
			sortedTables.add(tableName);
			tables.remove(index);
			ranks.remove(index);
		}
		return sortedTables;
	}

	public static PersistenceRemote getPersistence() {
		return persistence;
	}

	/**
	 * This returns the end time so that a caller can time consecutive steps by passing it back in.
	 */
	public static long printTime(String method, long time) {
		long endTime = System.currentTimeMillis();
		logger.log(Level.CONFIG, "Time Taken : {0} : Time {1} ms",new Object[]{ method, new Long(endTime-time)});
		return endTime;
	}

	public static Row getIndexRow() {
		return indexRow;
	}
}
